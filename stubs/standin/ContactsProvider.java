// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks:
// holds the contacts, raw_contacts and data rows it is given, makes a contact (with a lookup key) for a
// new raw contact as aggregation would, and serves contacts/as_vcard/{lookup key} as a vCard built from
// the contact's data rows (name, phones, emails). Registered on the Robolectric host by a test.
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Gives each new raw contact its own contact and serves vCards with only name, phones and emails,
 * whereas the phone's provider aggregates matching raw contacts into one contact and exports many
 * more fields.
 */
public class ContactsProvider extends TableProvider {

    @Override
    protected void beforeInsert(String table, ContentValues row) {
        if (table.equals("raw_contacts") && row.get("contact_id") == null) {
            ContentValues contact = new ContentValues();
            // The lookup key is a random UUID, not one derived from the raw contacts' accounts and
            // source ids as on a phone.
            contact.put("lookup", UUID.randomUUID().toString());
            row.put("contact_id", Long.parseLong(insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment()));
        }
        if (table.equals("data") && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
            ensure("contacts", "display_name");
            ensure("raw_contacts", "contact_id");
            // Only a structured name row sets display_name, taken as its data1; the phone's
            // provider also falls back to other data, such as a nickname, organization, email or
            // phone, when there is no name.
            db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                    new Object[]{row.getAsString("data1"), row.getAsString("raw_contact_id")});
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(1).matches("as_(multi_)?vcard")) throw new FileNotFoundException(uri.toString());
        List<VCard> cards = new ArrayList<>();
        for (String key : segments.get(2).split(":")) cards.add(vcard(key));
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Ezvcard.write(cards).version(VCardVersion.V3_0).go().getBytes(StandardCharsets.UTF_8));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private VCard vcard(String lookupKey) throws FileNotFoundException {
        ensure("contacts", "lookup");
        ensure("raw_contacts", "contact_id");
        ensure("data", "raw_contact_id", "mimetype", "data1", "data2", "data3", "data4", "data5", "data6");
        VCard card = new VCard();
        try (Cursor c = db.rawQuery("SELECT d.mimetype, d.data1, d.data2, d.data3, d.data4, d.data5, d.data6 FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id"
                + " WHERE c.lookup = ? ORDER BY d._id", new String[]{lookupKey})) {
            if (!c.moveToFirst()) throw new FileNotFoundException(lookupKey);
            do {
                String mimetype = c.getString(0), data1 = c.getString(1);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    card.setFormattedName(data1);
                    ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
                    name.setGiven(c.getString(2));
                    name.setFamily(c.getString(3));
                    if (c.getString(4) != null) name.getPrefixes().add(c.getString(4));
                    if (c.getString(5) != null) name.getAdditionalNames().add(c.getString(5));
                    if (c.getString(6) != null) name.getSuffixes().add(c.getString(6));
                    card.setStructuredName(name);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    card.addTelephoneNumber(data1).getParameters()
                            .setType(typeName(c.getInt(2), "home", "cell", "work", "fax", "fax", "pager", "voice"));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    card.addEmail(data1).getParameters().setType(typeName(c.getInt(2), "home", "work", null, "cell"));
                }
            } while (c.moveToNext());
        }
        return card;
    }

    /** The vCard TYPE of a data row's type number (names[0] for 1), or none for other numbers. */
    private static String typeName(int type, String... names) {
        return type > 0 && type <= names.length ? names[type - 1] : null;
    }
}
