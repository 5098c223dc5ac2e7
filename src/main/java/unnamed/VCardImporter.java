/*
 * Reads every vCard in a file with ez-vcard and writes each card to the Android contacts provider
 * as a new raw contact. For each card, importCard collects ContentProviderOperations in a fixed
 * order. The raw contact insert comes first, then the name, organization and birthday rows, then
 * one row per phone, email, address, note, URL, recognised extended property and photo. Every data
 * row refers back to operation index 0, so the raw contact must stay first in the list. Each card
 * is applied in its own applyBatch call, and the source file is deleted afterwards whether parsing
 * succeeded or not.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.aldedor.android.KeepitApplication;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public abstract class VCardImporter {

    /**
     * Only applyOperations uses this, to reach the content resolver.
     */
    private static Context getContext() {
        return KeepitApplication.getAppContext();
    }

    /**
     * Returns two ints. Slot 0 holds the email type, or -1 when the value names no type. Slot 1 is
     * 1 only for PREF. Matching ignores case, so "work" gives [TYPE_WORK, 0], "pref" gives [-1, 1]
     * and "other" gives [-1, 0].
     */
    private static int[] parseTypeFlags(final String type) {
        int preferred = 0;
        byte emailType = -1;
        switch (type.toUpperCase()) {
            case "WORK":
                emailType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                break;
            case "HOME":
                emailType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                break;
            case "PREF":
                emailType = -1;
                preferred = 1;
                break;
            default:
                break;
        }

        int[] flags = new int[2];
        flags[0] = emailType;
        flags[1] = preferred;

        return flags;
    }

    /**
     * Cards are imported one at a time, each in its own batch, so if a later card fails, the
     * earlier cards stay in the contacts database. A parse IOException is wrapped in
     * BackupException.
     */
    public static void importVCardFile(final File file) throws BackupException {
        try {
            for (VCard card : Ezvcard.parse(file).all()) {
                importCard(card);
            }
        } catch (IOException ex) {
            throw new BackupException("Couldn't parse contacts from file", ex);
        } finally {
            // The finally block removes the file after success and after failure alike; a failed
            // delete is only printed, so it never replaces the exception being thrown.
            if (file.exists()) {
                try {
                    FileUtils.forceDelete(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The name, organization and birthday rows are always added, even when the card lacks those
     * fields, and then they hold empty strings.
     */
    private static void importCard(ezvcard.VCard vcard) throws BackupException {
        final ArrayList list = new ArrayList();
        // Must stay at index 0, because every later builder uses
        // withValueBackReference("raw_contact_id", 0) to take this insert's new id.
        ContentProviderOperation operation = VCardImporter.buildRawContactOperation();
        list.add(operation);
        operation = VCardImporter.buildNameOperation(vcard);
        list.add(operation);
        operation = VCardImporter.buildOrganizationOperation(vcard);
        list.add(operation);
        operation = VCardImporter.buildBirthdayOperation(vcard);
        list.add(operation);
        // Each add method appends zero or more rows and does nothing when ez-vcard returns a null
        // list.
        VCardImporter.addTelephones(vcard, list);
        VCardImporter.addEmails(vcard, list);
        VCardImporter.addAddresses(vcard, list);
        VCardImporter.addNotes(vcard, list);
        VCardImporter.addUrls(vcard, list);
        VCardImporter.addExtendedProperties(vcard, list);
        VCardImporter.addPhotos(vcard, list);
        VCardImporter.applyOperations(list);
    }

    /**
     * Starts as a HOME address that is not primary, then runs each TYPE value through
     * parseTypeFlags. A later recognised type replaces an earlier one, and PREF anywhere marks the
     * row primary. For example, TYPE=WORK,PREF gives data2 TYPE_WORK and is_primary true, and no
     * TYPE values at all gives HOME.
     */
    private static ContentProviderOperation buildEmailOperation(Email email) {
        final String emailString = email.getValue();
        final List<String> types = email.getParameters("TYPE");
        int preferred = 0;
        int type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        for (String s : types) {
            int[] flags = parseTypeFlags(s);
            if (flags[0] >= 0) {
                type = flags[0];
            }
            if (flags[1] > 0) {
                preferred = 1;
            }
        }
        ContentProviderOperation.Builder emailBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/email_v2")
                .withValue("data1", emailString)
                .withValue("data2", type);
        // is_primary is only set when PREF appeared; otherwise the provider's default applies.
        if(preferred != 0) {
            emailBuilder.withValue("is_primary", true);
        }

        return emailBuilder.build();
    }

    private static void addAddresses(ezvcard.VCard vcard, List<ContentProviderOperation> operations) {
        List<Address> addresses = vcard.getAddresses();
        if (addresses == null) return;
        for (Address address : addresses) {
            operations.add(buildAddressOperation(address));
        }
    }

    private static void addPhotos(ezvcard.VCard vcard, List<ContentProviderOperation> operations) {
        List<Photo> photos = vcard.getPhotos();
        if (photos == null) return;
        for (Photo photo : photos) {
            operations.add(buildPhotoOperation(photo));
        }
    }

    /**
     * Only the street part of the address is stored, in data1. The first TYPE value picks WORK
     * when it is "work" in any case, and HOME for anything else or when the value is missing.
     */
    private static ContentProviderOperation buildAddressOperation(ezvcard.property.Address address) {
        String addressString = address.getStreetAddress();
        int type;
        final String t = address.getParameter("TYPE");
        if(t!=null) {
            switch (t.toLowerCase()) {
                case "work":
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                    break;
                case "home":
                default:
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                    break;
            }
        } else {
            type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        }
        // A null street stays null instead of failing; otherwise every ";" is removed, so "1 Main
        // St;Apt 2" becomes "1 Main StApt 2".
        if (addressString != null) addressString = addressString.replace(";","");

        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/postal-address_v2")
                .withValue("data1", addressString)
                .withValue("data2", type).build();
    }

    /**
     * Stores the photo's bytes from getData in data15 under the photo mimetype.
     */
    private static ContentProviderOperation buildPhotoOperation(ezvcard.property.Photo photo) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/photo")
                .withValue("data15", photo.getData()).build();
    }

    private static void addTelephones(final ezvcard.VCard vcard, final List<ContentProviderOperation> operations) {
        final List<Telephone> telephoneNumbers = vcard.getTelephoneNumbers();
        if (telephoneNumbers == null) {
            return;
        }
        for (Telephone telephone : telephoneNumbers) {
            operations.add(buildPhoneOperation(telephone));
        }
    }

    private static void addEmails(final ezvcard.VCard vcard, final List<ContentProviderOperation> operations) {
        final List<Email> emails = vcard.getEmails();
        if (emails == null) {
            return;
        }
        for (Email email : emails) {
            operations.add(buildEmailOperation(email));
        }
    }

    /**
     * Properties with names that buildSipOperation does not recognise come back as null and are
     * skipped, so a card can add fewer rows than it has extended properties.
     */
    private static void addExtendedProperties(final ezvcard.VCard vcard, final List<ContentProviderOperation> operations) {
        final List<RawProperty> extendedProperties = vcard.getExtendedProperties();
        if (extendedProperties == null) {
            return;
        }
        for (RawProperty property : extendedProperties) {
            final ContentProviderOperation sipOperation = buildSipOperation(property);
            if (sipOperation == null) {
                continue;
            }
            operations.add(sipOperation);
        }
    }

    private static void addUrls(final ezvcard.VCard vcard, final List<ContentProviderOperation> operations) {
        final List<Url> urls = vcard.getUrls();
        if (urls == null) {
            return;
        }
        for (Url url : urls) {
            operations.add(buildUrlOperation(url));
        }
    }

    /**
     * The URL text goes into data1 as given.
     */
    private static ContentProviderOperation buildUrlOperation(final Url url) {
        final String urlString = url.getValue();

        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/website")
                .withValue("data1", urlString).build();
    }

    private static void addNotes(final ezvcard.VCard vcard, final List<ContentProviderOperation> operations) {
        final List<Note> notes = vcard.getNotes();
        if (notes == null) {
            return;
        }
        for (Note note : notes) {
            operations.add(buildNoteOperation(note));
        }
    }

    /**
     * Each NOTE property becomes its own note row.
     */
    private static ContentProviderOperation buildNoteOperation(final ezvcard.property.Note note) {
        final String noteString = note.getValue();

        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/note")
                .withValue("data1", noteString).build();
    }

    /**
     * The cast holds because importCard always builds an ArrayList. Both provider failures are
     * turned into the same BackupException.
     */
    private static void applyOperations(final List<ContentProviderOperation> operations) throws BackupException {
        try {
            VCardImporter.getContext()
                    .getContentResolver()
                    .applyBatch("com.android.contacts", (ArrayList<ContentProviderOperation>) operations);
        } catch (RemoteException ex) {
            throw new BackupException("Couldn't insert contact to device database", ex);
        } catch (OperationApplicationException ex) {
            throw new BackupException("Couldn't insert contact to device database", ex);
        }
    }

    /**
     * The property name, matched without regard to case, picks a protocol number, and 0 means no
     * row. X-AIM, unknown names and a null name all end at 0 and return null. X-SIP sets -1, which
     * writes the row without data5. Each other listed name writes its protocol constant into
     * data5. For example, X-SKYPE-USERNAME:user1 gives data1 "user1" and data5 PROTOCOL_SKYPE.
     */
    private static ContentProviderOperation buildSipOperation(final RawProperty property) {
        int protocol = 0;
        final String name = property.getPropertyName();
        final String sipString = property.getValue();

        if(name!=null) {
            switch (name.toUpperCase()) {
                case "X-MSN":
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
                    break;
                case "X-YAHOO":
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                    break;
                case "X-SKYPE-USERNAME":
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                    break;
                case "X-GOOGLE-TALK":
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                    break;
                case "X-ICQ":
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                    break;
                case "X-JABBER":
                    protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                    break;
                case "X-SIP":
                    protocol = -1;
                    break;
                case "X-AIM":
                default:
                    protocol = 0;
                    break;
            }
        }
        if (protocol == 0) {
            return null;
        }

        // Every accepted property is written under the sip_address mimetype, with its value in
        // data1.
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/sip_address")
                .withValue("data1", sipString);
        if (protocol != -1) {
            builder.withValue("data5", protocol);
        }
        return builder.build();
    }

    /**
     * Only the first TYPE value counts, compared in lowercase: home, work and cell map to HOME,
     * WORK and MOBILE. Anything else, or no TYPE, gives OTHER, so "CELL" becomes TYPE_MOBILE and
     * "fax" becomes TYPE_OTHER.
     */
    private static ContentProviderOperation buildPhoneOperation(Telephone telephone) {
        int phoneType;
        final String phoneString = telephone.getText();

        final String type = telephone.getParameter("TYPE");
        if (type != null) {
            switch (type.toLowerCase()) {
                case "home":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    break;
                case "work":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                    break;
                case "cell":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    break;
                default:
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            }
        } else {
            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }

        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                .withValue("data1", phoneString)
                .withValue("data2", phoneType)
                .build();
    }

    /**
     * Only the first ORG value, the company name, is used. The title is read only when that value
     * exists, so a card with TITLE but no ORG gets empty strings for both. For example, ORG values
     * [A, B] with TITLE "Lead" give data1 "A" and data4 "Lead".
     */
    private static ContentProviderOperation buildOrganizationOperation(ezvcard.VCard vcard) {
        String organization = "";
        String post = "";
        Organization o = vcard.getOrganization();
        if(o!=null && vcard.getOrganization().getValues()!=null && vcard.getOrganization().getValues().size() > 0) {
            organization = vcard.getOrganization().getValues().get(0);
            if(vcard.getTitles()!=null && vcard.getTitles().size() > 0) {
                post = vcard.getTitles().get(0).getValue();
            }
        }
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/organization")
                .withValue("data1", organization)
                .withValue("data2", ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .withValue("data4", post)
                .withValue("data2", ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .build();
    }

    /**
     * Null account type and name create a raw contact that belongs to no account on the device.
     */
    private static ContentProviderOperation buildRawContactOperation() {
        return ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_type", null)
                .withValue("account_name", null)
                .build();
    }

    /**
     * All parts start as empty strings. If a structured name exists, family and given replace
     * them, possibly with null. An exception inside the try keeps whatever parts were assigned
     * before it.
     */
    private static ContentProviderOperation buildNameOperation(ezvcard.VCard vcard) {

        String familyName = "";
        String middleName = familyName;
        String suffix = familyName;
        String prefix = familyName;
        String firstName = familyName;
        if(vcard.getStructuredName()!=null) {
            // A missing prefix, suffix or middle name stays empty; several are joined with ",", as
            // the card writes them
            try {
                familyName = vcard.getStructuredName().getFamily();
                firstName = vcard.getStructuredName().getGiven();
                prefix = TextUtils.join(",", vcard.getStructuredName().getPrefixes());
                suffix = TextUtils.join(",", vcard.getStructuredName().getSuffixes());
                middleName = TextUtils.join(",", vcard.getStructuredName().getAdditionalNames());
            } catch (Exception e) {
            }
        }

        // Column mapping: data2 given, data3 family, data4 prefix, data5 middle, data6 suffix.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name")
                .withValue("data2", firstName)
                .withValue("data3", familyName)
                .withValue("data4", prefix)
                .withValue("data6", suffix)
                .withValue("data5", middleName).
                build();
    }

    // Date format: yyyy-MM-dd
    // To be updated in DB: Contact ID and Contact event type
    private static ContentProviderOperation buildBirthdayOperation(ezvcard.VCard vcard) {

        // Without a birthday date the string stays empty, yet the event row is still inserted. A
        // date is formatted in the device's default time zone, so 3 March 1990 becomes
        // "1990-03-03".
        String birthday = "";
        if(vcard.getBirthday()!=null && vcard.getBirthday().getDate()!=null) {
            final Date birthdate = vcard.getBirthday().getDate();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            birthday = dateFormat.format(birthdate);
        }

        // data2 marks the event as a birthday so the provider does not treat it as another event
        // type.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/contact_event")
                .withValue("data1", birthday)
                .withValue("data2", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                .build();
    }
}
