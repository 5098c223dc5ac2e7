/*
 * Parses an XML history element into a RealmList of BackupRecord objects, one for each backup
 * child element, and stamps every record with the device id given to the constructor. parse hands
 * off to parseHistory, which walks the child start tags, passes each backup element to parseBackup
 * and hands any other tag to skip. parseBackup copies the text of the known child tags into the
 * record and skips the rest. Both loops stop at the first end tag that next() returns.
 */
package unnamed;

import io.realm.RealmList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupHistoryParser extends BaseParser<RealmList<BackupRecord>> {

    /**
     * Not read from the XML; it is copied into every record that parseBackup creates.
     */
    private String deviceId;

    public BackupHistoryParser(String deviceId)
    {
        this.deviceId = deviceId;
    }

    private BackupRecord parseBackup(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Throws XmlPullParserException unless the parser is positioned on a start tag named
        // backup in the parser's namespace.
        parser.require(XmlPullParser.START_TAG, namespace, "backup");
        BackupRecord record = new BackupRecord();
        record.setDeviceId(deviceId);
        for (;;)
        {
            int type = parser.next();
            // Any end tag ends the record; text and other non-start events fall through the check
            // below and are ignored.
            if (type == XmlPullParser.END_TAG) break;
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                switch (parser.getName())
                {
                    case "account":
                        record.setAccount(readText(parser));
                        break;
                    case "root":
                        record.setHash(readText(parser));
                        break;
                    case "tstamp":
                        record.setDate(readText(parser));
                        break;
                    case "type":
                        record.setType(readText(parser));
                        break;
                    case "size":
                        // Long.parseLong throws NumberFormatException if the size text is not a
                        // whole number, and nothing here catches it.
                        record.setSize(Long.parseLong(readText(parser)));
                        break;
                    // Unknown tags are skipped, so new elements in the feed don't stop parsing.
                    default: skip(parser);
                }
            }
        }
        return record;
    }

    private RealmList parseHistory(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        RealmList list = new RealmList();
        // The list is created before require, but require still throws if the current tag is not
        // history.
        parser.require(XmlPullParser.START_TAG, namespace, "history");
        for (;;)
        {
            int next = parser.next();
            if (next == XmlPullParser.END_TAG) break;
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG)
            {
                switch (parser.getName())
                {
                    case "backup":
                        list.add(parseBackup(parser));
                        break;
                    default: skip(parser);
                }
            }
        }
        return list;
    }

    @Override
    RealmList parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        return parseHistory(parser);
    }
}
