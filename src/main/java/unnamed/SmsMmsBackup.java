/*
 * Exports one SMS/MMS conversation from the Android telephony provider as XML, and restores
 * messages from such a file. Export reads the thread row, then its SMS and MMS rows, into a
 * MailBox. buildXmlStream serializes it as XML 1.1 in UTF-16 and then saveUniqueName writes a
 * collision-free file name and the byte size to the Realm record and to nameTracker. Restore
 * parses the file with MailParser and inserts each SMS directly. Each MMS goes into a thread
 * obtained by inserting and later deleting a temporary SMS. The export methods read backupItem, so
 * they need the three-argument constructor; restoreFromFile needs only the context.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Base64;

import com.aldedor.android.KeepitApplication;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class SmsMmsBackup {
    private Context context;
    /**
     * The Realm record being exported; the last segment of its uri is the thread id, and its path,
     * MIME type and uri scope the name-collision check.
     */
    private BackupItem backupItem;
    /**
     * Receives the final unique file name chosen by saveUniqueName.
     */
    private AbstractUploadItem nameTracker;

    public SmsMmsBackup(Context context, BackupItem backupItem, AbstractUploadItem nameTracker) {
        this.context = context;
        this.backupItem = backupItem;
        this.nameTracker = nameTracker;
    }

    public SmsMmsBackup(Context context) {
        this.context = context;
    }

    /**
     * Writes one MMS as an mms element with three kinds of children: address_mms entries (label as
     * phone, value as type), a parameters block of its columns, and one mms_part per part. Column
     * names become element names and a null value becomes the text "null", which insertMmsPart
     * later skips.
     */
    private void appendMms(Document doc, Element thread, ItemList message) {
        Element mailItem = doc.createElement("mms");

        thread.appendChild(mailItem);

        Element addresses = doc.createElement("addresses");
        mailItem.appendChild(addresses);


        for (FieldEntry entry : message.getAddresses()) {
            Element address = doc.createElement("address_mms");
            addresses.appendChild(address);

            Element phone = doc.createElement("phone");
            phone.appendChild(
                    doc.createTextNode(entry.getLabel())
            );
            address.appendChild(phone);

            Element addressType = doc.createElement("type");
            addressType.appendChild(
                    doc.createTextNode(entry.getValue())
            );
            address.appendChild(addressType);

        }

        Element parameters = doc.createElement("parameters");
        mailItem.appendChild(parameters);


        // Both keys are dropped from the message's own map, which is changed in place. On restore
        // insertMms sets thread_id first and then copies every property, so an exported thread_id
        // would overwrite the new thread id.
        message.getProperties().remove("_id");
        message.getProperties().remove("thread_id");

        for (Map.Entry<String, String> entry : message.getProperties().entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            Element param = doc.createElement(paramName);
            param.appendChild(doc.createTextNode(paramValue == null ? "null" : paramValue));
            parameters.appendChild(param);
        }

        for (MultipartParams mpart : message.getItems()) {
            Element mailPart = doc.createElement("mms_part");
            mailItem.appendChild(mailPart);
            // The device-local _data column is not exported; a part's content travels
            // Base64-encoded in its "part" entry instead.
            mpart.getParams().remove("_data");

            for (Map.Entry<String, String> entry : mpart.getParams().entrySet()) {
                String tagName = entry.getKey();
                String partValue = entry.getValue();
                Element partParam = doc.createElement(tagName);

                partParam.appendChild(
                        doc.createTextNode(partValue == null ? "null" : partValue)
                );

                mailPart.appendChild(partParam);
            }
        }
    }

    /**
     * Writes one SMS as an sms element whose children are its columns. Only _id is removed because
     * loadSmsMessages never reads thread_id.
     */
    private void appendSms(Document doc, Element thread, FolderItem message) {
        Element mailItem = doc.createElement("sms");

        thread.appendChild(mailItem);

        message.getProperties().remove("_id");

        for (Map.Entry<String, String> entry : message.getProperties().entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            Element param = doc.createElement(paramName);

            param.appendChild(doc.createTextNode(paramValue == null ? "null" : paramValue));
            mailItem.appendChild(param);
        }
    }

    /**
     * Tries the given name first and then "base (1).ext" up to "base (99).ext". A name counts as
     * taken when another record with the same path and MIME type but a different uri already uses
     * it. For example, if "Bob.xml" is taken and "Bob (1).xml" is free, the record and nameTracker
     * get "Bob (1).xml". If all 100 candidates are taken, nothing is saved.
     */
    private void saveUniqueName(String name, int size) {
        try (Realm realm = Realm.getInstance(BackupConfig.getRealmConfiguration())) {

            String baseName = FilenameUtils.getBaseName(name);
            String ext = FilenameUtils.getExtension(name);

            for (int i = 0; i < 100; i++) {
                String finalName = i == 0 ? name : baseName + " (" + i + ")" + "." + ext;

                BackupItem item = realm
                        .where(BackupItem.class)
                        .equalTo("path", backupItem.realmGet$path())
                        .equalTo("mimeType", backupItem.realmGet$mimeType())
                        .notEqualTo("uri", backupItem.realmGet$uri())
                        .equalTo("name", finalName)
                        .findFirst();

                if (item == null) {
                    if (i != 0) {
                        name = baseName + " (" + i + ")" + "." + ext;
                    }
                    nameTracker.setName(name);

                    // name is reassigned above, so the lambda captures this effectively final
                    // copy.
                    String newName = name;
                    realm.executeTransaction(r -> updateFileRecord(newName, size, r));

                    break;
                }
            }
        }
    }

    /**
     * Inserts a plain SMS to the conversation's other party so that the provider produces a thread
     * for it. msg_box is required and must parse as an integer.
     */
    private Uri createDummySms(ItemList message) throws BackupException {
        String msgBox = message.getProperties().get("msg_box");

        if (msgBox == null) {
            throw new BackupException("Couldn't create dummy sms");
        }
        int dir = Integer.valueOf(msgBox);

        String address = "";

        // 137 and 151 are the PDU header codes of the sender and recipient addresses
        for (FieldEntry entry : message.getAddresses()) {
            // An inbox message stops at the first 137 entry; any other box keeps looking, and a
            // 151 entry wins. For an outgoing MMS with [137 self, 151 other] the address becomes
            // "other". With neither code present the address stays "".
            if (entry.getValue().equals("137")) {
                address = entry.getLabel();
                if (dir == Telephony.Mms.MESSAGE_BOX_INBOX) {
                    break;
                }
            } else if (entry.getValue().equals("151")) {
                address = entry.getLabel();
                break;
            }
        }

        ContentValues vals = new ContentValues();
        vals.put("body", "Dummy SMS body.");
        vals.put("address", address);

        Uri dummySms = getContext().
                getContentResolver().
                insert(Telephony.Sms.CONTENT_URI, vals);

        if (dummySms == null) {
            throw new BackupException("Couldn't create dummy sms.");
        }
        return dummySms;
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * Maps a missing default SMS app to "" so callers can compare without a null check.
     */
    public static String getDefaultSmsPackage() {
        String packageName = Telephony.Sms.getDefaultSmsPackage(KeepitApplication.getAppContext());
        return packageName == null ? "" : packageName;
    }

    /**
     * Builds the whole XML document in memory and then names the backup after it. Side effect:
     * saveUniqueName runs here, so building the stream also renames the Realm record and updates
     * nameTracker.
     */
    private InputStream buildXmlStream(MailBox mailBox) {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        String name = "";
        BackupMessage firstMessage = null;

        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("thread");
        doc.appendChild(rootElement);

        Element parameters = doc.createElement("parameters");
        rootElement.appendChild(parameters);

        // The thread row's columns, including _id, go into a parameters element under the root
        // thread element.
        for (Map.Entry<String, String> entry : mailBox.getProperties().entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            Element param = doc.createElement(paramName);

            param.appendChild(doc.createTextNode(paramValue == null ? "null" : paramValue));
            parameters.appendChild(param);
        }

        // Messages are written in MailBox order, which exportThreadXml fills with every SMS before
        // every MMS.
        for (BackupMessage item : mailBox.getMails()) {
            if (item.isSms()) {
                appendSms(doc, rootElement, (FolderItem) item);
            } else {
                appendMms(doc, rootElement, (ItemList) item);
            }
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        DOMSource domSource = new DOMSource(doc);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(stream);

        try {
            transformer.setOutputProperty(OutputKeys.VERSION, "1.1");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
            transformer.transform(domSource, result);
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        // The name comes from the first message only: an SMS gives its address, and an MMS joins
        // all its address labels with "_". For labels "+111" and "+222" the name is "+111_+222".
        firstMessage = mailBox.getMails().size() > 0 ? mailBox.getMails().get(0) : null;
        if (firstMessage != null) {
            if (firstMessage.isSms()) {
                name = firstMessage.getProperties().get("address");
                name = name == null ? "" : name;
            } else {
                StringBuilder builder = new StringBuilder(name);

                for (int i = 0; i < firstMessage.getAddresses().size(); i++) {
                    builder.append(firstMessage.getAddresses().get(i).getLabel());

                    if (i < firstMessage.getAddresses().size() - 1) {
                        builder.append("_");
                    }
                }
                name = builder.toString();
            }
        }
        // An empty result, whether from no messages or no address, falls back to "unknown number".
        if (name.length() == 0) {
            name = "unknown number";
        }

        // Runs of + | \ / " ' - are removed before ".xml" is added, so "+111_+222" becomes
        // "111_222.xml". The size is the serialized byte count.
        saveUniqueName(name.replaceAll("[+|\\\\/\"'-]+", "") + ".xml", stream.size());

        return new ByteArrayInputStream(stream.toByteArray());
    }

    /**
     * Reads back the thread_id that the provider gave the dummy SMS. A null cursor, no row or a
     * null value all throw BackupException.
     */
    private String queryThreadId(String dummySmsId) throws BackupException {
        Cursor query = getContext().
                getContentResolver().
                query(
                        Uri.parse(
                                Telephony.Sms.CONTENT_URI.toString() + "/" + dummySmsId
                        ), new String[]{
                                "thread_id"
                        },
                        null, null, null);

        if (query == null) {
            throw new BackupException("Couldn't query dummy SMS. Dummy sms id: " + dummySmsId);
        }

        String threadId = null;

        if (query.moveToFirst()) {
            threadId = query.getString(0);
        }

        query.close();

        if (threadId == null) {
            throw new BackupException("Thread ID is NULL. Dummy SMS id: " + dummySmsId);
        }

        return threadId;
    }

    /**
     * Must run inside a Realm transaction; it finds the record by this backup's uri and sets its
     * name and size.
     */
    private void updateFileRecord(String newFileName, int size, Realm realm) {
        BackupItem item = realm.where(BackupItem.class)
                .equalTo("uri", backupItem.realmGet$uri())
                .findFirst();
        item.realmSet$name(newFileName);
        item.realmSet$size(size);
    }

    /**
     * Copies each SMS of the thread into a FolderItem as column name to string value, using only
     * the fixed projection and the provider's default sort order.
     */
    private void loadSmsMessages(ContentResolver cResolver, MailBox mailBoxModel, String thId) {
        Cursor msgCursor = cResolver.query(Telephony.Sms.CONTENT_URI,

                new String[]{
                        "address",
                        "date",
                        "date_sent",
                        "protocol",
                        "read",
                        "status",
                        "type",
                        "reply_path_present",
                        "body",
                        "error_code",
                        "seen"
                },

                "(thread_id=?)",
                new String[]{thId}, Telephony.Sms.DEFAULT_SORT_ORDER
        );


        // moveToNext starts before the first row, so every row is visited; a null cursor skips the
        // loop and the close.
        while (msgCursor != null && msgCursor.getCount() > 0 && msgCursor.moveToNext()) {
            BackupMessage smsItem = new FolderItem();
            for (int i = 0; i < msgCursor.getColumnCount(); i++) {
                String columnName = msgCursor.getColumnName(i);
                String columnValue = msgCursor.getString(i);
                smsItem.getProperties().put(columnName, columnValue);
            }
            mailBoxModel.getMails().add(smsItem);

        }

        if (msgCursor != null) {
            msgCursor.close();
        }
    }

    /**
     * Adds each MMS of the thread with its addresses and parts. A part's content goes into its
     * "part" entry as Base64, where insertMmsPart reads it back; a part without content (text)
     * keeps only its columns.
     */
    private void loadMmsMessages(ContentResolver cResolver, MailBox mailBoxModel, String thId) {
        try (Cursor mmsCursor = cResolver.query(Telephony.Mms.CONTENT_URI, null, "thread_id=?", new String[]{thId},
                Telephony.Mms.DEFAULT_SORT_ORDER)) {
            while (mmsCursor != null && mmsCursor.moveToNext()) {
                ItemList mms = new ItemList();
                copyColumns(mmsCursor, mms.getProperties());
                // The MMS _id opens its addr and part sub-tables; the id is removed later, in
                // appendMms.
                Uri mmsUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, mms.getProperties().get("_id"));
                try (Cursor addr = cResolver.query(Uri.withAppendedPath(mmsUri, "addr"),
                        new String[]{"address", "type"}, null, null, null)) {
                    while (addr != null && addr.moveToNext()) {
                        FieldEntry entry = new FieldEntry();
                        entry.setLabel(addr.getString(0));
                        entry.setValue(addr.getString(1));
                        mms.getAddresses().add(entry);
                    }
                }
                try (Cursor parts = cResolver.query(Uri.withAppendedPath(mmsUri, "part"), null, null, null, null)) {
                    while (parts != null && parts.moveToNext()) {
                        MultipartParams part = new MultipartParams();
                        copyColumns(parts, part.getParams());
                        // _id is used only to open the part's content, and mid is dropped because
                        // insertMmsPart sets mid to the new MMS id.
                        String partId = part.getParams().remove("_id");
                        part.getParams().remove("mid");
                        if (part.getParams().get("_data") != null) {
                            try (InputStream in = cResolver.openInputStream(Uri.parse("content://mms/part/" + partId))) {
                                part.getParams().put("part", Base64.encodeToString(IOUtils.toByteArray(in), Base64.NO_WRAP));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        mms.getItems().add(part);
                    }
                }
                mailBoxModel.getMails().add(mms);
            }
        }
    }

    /**
     * Every column is read through getString, so all values reach the model as strings or null.
     */
    private static void copyColumns(Cursor cursor, Map<String, String> target) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            target.put(cursor.getColumnName(i), cursor.getString(i));
        }
    }

    /**
     * Looks up the thread whose _id is the last uri segment and copies its first row into a new
     * MailBox. Returns null when the cursor is null or empty, which exportThreadXml reports as a
     * missing thread.
     */
    private MailBox queryThread(ContentResolver cResolver) {
        MailBox mailBoxModel = null;

        String selection = "_id=?";
        String cId = Uri.parse(backupItem.realmGet$uri()).getLastPathSegment();
        Uri uri = Uri.parse(Telephony.Threads.CONTENT_URI.toString() + "?simple=true");
        Cursor thCursor = cResolver.query(uri,
                new String[]{
                        "_id",
                        "date",
                        "read",
                        "type",
                }, selection, new String[]{cId}, null);

        if (thCursor != null && thCursor.getCount() > 0) {

            thCursor.moveToFirst();
            mailBoxModel = new MailBox();

            for (int i = 0; i < thCursor.getColumnCount(); i++) {
                String columnName = thCursor.getColumnName(i);
                String columnValue = thCursor.getString(i);
                mailBoxModel.getProperties().put(columnName, columnValue);
            }
        }

        if (thCursor != null) {
            thCursor.close();
        }

        return mailBoxModel;
    }

    /**
     * Inserts each address under the new MMS, label as address and value as type, with a fixed
     * charset. The first failed insert throws, and addresses inserted before it stay.
     */
    private void insertMmsAddresses(List<FieldEntry> items, String mmsId) throws BackupException {
        for (FieldEntry item : items) {
            ContentValues values = new ContentValues();
            values.put("address", item.getLabel());
            values.put(Telephony.Mms.Addr.TYPE, item.getValue());
            values.put(Telephony.Mms.Addr.CHARSET, "106");

            Uri addressUri = getContext().
                    getContentResolver().
                    insert(
                            Uri.parse(Telephony.Mms.CONTENT_URI.toString() + "/" + mmsId + "/addr"),
                            values
                    );

            if (addressUri == null) {
                throw new BackupException("Couldn't save address for mms. MMS id: " + mmsId);
            }
        }
    }

    /**
     * thread_id is put before the copied properties, so it survives only because exported
     * properties no longer hold a thread_id. Returns the new MMS id, the trimmed last segment of
     * the inserted uri.
     */
    private String insertMms(ItemList model, String threadId) throws BackupException {

        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);

        for (Map.Entry<String, String> entry : model.getProperties().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        Uri mmsUri = getContext().
                getContentResolver().
                insert(Telephony.Mms.CONTENT_URI, values);

        if (mmsUri == null) {
            throw new BackupException("Couldn't create MMS. Thread ID: " + threadId);
        }

        return mmsUri.getLastPathSegment().trim();
    }

    /**
     * Order is dummy SMS, thread id, MMS row, addresses, then parts. The dummy SMS is deleted on
     * both the success and failure paths, and only after the MMS is in the thread. Rows inserted
     * before a failure are not removed here.
     */
    private void restoreMms(ItemList model) throws BackupException {
        Uri dummySmsUri = null;
        try {

            // a temporary SMS is inserted to obtain a thread id for the restored MMS
            dummySmsUri = createDummySms(model);
            String mmsId = insertMms(model, queryThreadId(dummySmsUri.getLastPathSegment().trim()));
            insertMmsAddresses(model.getAddresses(), mmsId);
            insertMmsParts(model.getItems(), mmsId);

        } catch (Throwable t) {
            if (dummySmsUri != null) {
                getContext().getContentResolver().delete(dummySmsUri, null, null);
            }
            // Rethrowing the Throwable compiles under BackupException because only that checked
            // type can reach it.
            throw t;
        }

        getContext().getContentResolver().delete(dummySmsUri, null, null);
    }


    /**
     * Inserts the part's columns under the new MMS id and then writes its content. The "part" key,
     * compared case-insensitively, is left out of the columns because it holds the Base64 content,
     * not a provider column.
     */
    private void insertMmsPart(MultipartParams partModel, String mmsId) throws BackupException {
        ContentValues values = new ContentValues();
        values.put("mid", mmsId);

        for (Map.Entry<String, String> entry : partModel.getParams().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key.equalsIgnoreCase("part")) {
                continue;
            }

            values.put(key, value);
        }

        Uri partUri = getContext().
                getContentResolver().
                insert(
                        Uri.parse(Telephony.Mms.CONTENT_URI.toString() + "/" + mmsId + "/part"),
                        values
                );

        if (partUri == null) {
            throw new BackupException("Couldn't save mms part (main properties). MMS id: " + mmsId);
        }

        String value = partModel.getPart();
        // Skips both a missing entry and the text "null", which appendMms writes for null values.
        if (value != null && !value.equalsIgnoreCase("null")) {
            writeMmsPartData(value, partUri);
        }
    }

    /**
     * Decodes the Base64 text and copies it to the part's provider stream in 2048-byte chunks.
     * IOException becomes a BackupException that carries the part uri.
     */
    private void writeMmsPartData(
            String value,
            Uri partUri
    ) throws BackupException {
        try {
            OutputStream outStream = getContext().getContentResolver().openOutputStream(partUri);


            byte[] partData = Base64.decode(value, Base64.NO_WRAP);

            InputStream inStream = new ByteArrayInputStream(partData);

            byte[] buffer = new byte[2048];
            int length = 0;
            while ((length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }

            if (outStream != null) {
                outStream.close();
            }

            inStream.close();


        } catch (IOException e) {
            throw new BackupException(
                    "Couldn't save part for mms. Part uri: " + partUri, e
            );
        }
    }

    /**
     * Parts are inserted in list order; the first failure stops the rest.
     */
    private void insertMmsParts(List<MultipartParams> items, String mmsId) throws BackupException {
        for (MultipartParams item : items) {
            insertMmsPart(item, mmsId);
        }
    }

    /**
     * Copies every exported column into a new SMS row as it stands; a null uri from the provider
     * throws.
     */
    private void restoreSms(FolderItem model) throws BackupException {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : model.getProperties().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        Uri smsUri = getContext().
                getContentResolver().
                insert(Telephony.Sms.CONTENT_URI, values);

        if (smsUri == null) {
            throw new BackupException("Couldn't create SMS.");
        }
    }

    /**
     * The same uri segment serves both as the thread _id and as the thread_id filter for its
     * messages. A thread deleted since it was indexed is missing as a deleted file is.
     */
    public InputStream exportThreadXml() throws AppException {
        ContentResolver cResolver = getContext().getContentResolver();
        // A null MailBox means the thread row was not found, which is reported as an AppException
        // wrapping FileNotFoundException.
        MailBox mbox = queryThread(cResolver);

        if (mbox != null) {
            String thLastId = Uri.parse(backupItem.realmGet$uri()).getLastPathSegment();
            if (thLastId != null) {
                // All SMS are loaded before all MMS, so the XML is grouped by kind rather than
                // interleaved by date.
                loadSmsMessages(cResolver, mbox, thLastId);
                loadMmsMessages(cResolver, mbox, thLastId);
            }
        } else {
            throw new AppException("Couldn't find SMS thread: " + backupItem.realmGet$uri(),
                    new FileNotFoundException(backupItem.realmGet$uri()));
        }
        return buildXmlStream(mbox);
    }

    /**
     * Restores the messages in file order, skipping items that are neither SMS nor MMS. The first
     * checked failure is printed and stops the loop, and messages restored before it remain.
     */
    public void restoreFromFile(File file) {
        MailBox mailStore;
        InputStream inputStream = null;
        MailParser parser = new MailParser();
        try {
            inputStream = new FileInputStream(file);
            mailStore = parser.parse(inputStream);
            for (BackupMessage item : mailStore.getMails()) {
                if (item.isSms()) {
                    restoreSms((FolderItem) item);
                } else if (item.isMms()) {
                    restoreMms((ItemList) item);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BackupException e) {
            e.printStackTrace();
        } finally {
            try {
                // The file is deleted only when it was opened; if it could not be opened, it stays
                // on disk.
                if (inputStream != null) {
                    inputStream.close();
                    FileUtils.forceDelete(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records a file name and a size of zero without producing any XML. The name comes from the
     * thread's first SMS address; when the thread is missing or has no SMS, it falls back to
     * "unknown number.xml".
     */
    public void exportAddressXml() {
        ContentResolver cResolver = getContext().getContentResolver();
        String address = "";
        MailBox mbox = queryThread(cResolver);

        if (mbox != null) {
            String thLastId = Uri.parse(backupItem.realmGet$uri()).getLastPathSegment();
            if (thLastId != null) {
                Cursor query = cResolver.query(Telephony.Sms.CONTENT_URI, new String[]{
                        "address",
                }, "(thread_id=?)",
                        new String[]{thLastId}, Telephony.Sms.DEFAULT_SORT_ORDER);

                if (query != null && query.getCount() > 0) {
                    if (query.moveToFirst()) {
                        address = query.getString(0);
                        address = address == null ? "" : address;
                    }
                }

                if (query != null)
                    query.close();

            }
        }
        // Uses the same character stripping and uniqueness search as buildXmlStream.
        saveUniqueName((address.length() == 0 ? "unknown number" : address).replaceAll("[+|\\\\/\"'-]+", "") + ".xml", 0);
    }
}
