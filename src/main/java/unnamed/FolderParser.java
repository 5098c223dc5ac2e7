/*
 * Hands the feed parsing to AtomFeedParser and then overwrites three fields on each returned
 * MailItem with the values given to the constructor. One instance therefore stamps every item it
 * parses the same way and keeps no other state between calls.
 */
package unnamed;

import io.realm.RealmList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads one folder listing of a snapshot (the same feed as a search) and stamps every entry with
 * the device, the snapshot hash and the listed path as its parent path, the keys the folder cache
 * is stored and replaced under.
 */
public class FolderParser extends BaseParser<RealmList<MailItem>> {
    private final String path;
    private final String deviceId;
    private final String snapshotHash;

    public FolderParser(String path, String deviceId, String snapshotHash) {
        this.path = path;
        this.deviceId = deviceId;
        this.snapshotHash = snapshotHash;
    }

    @Override
    RealmList<MailItem> parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        RealmList<MailItem> items = new AtomFeedParser(null).parse(parser);
        // Any device, snapshot hash or parent path the feed parser set is replaced; an empty list
        // is returned as it is.
        for (MailItem item : items) {
            item.setDeviceId(deviceId);
            item.setSnapshotHash(snapshotHash);
            item.setParentPath(path);
        }
        return items;
    }
}
