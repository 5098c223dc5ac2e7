/*
 * Parses an Atom feed from an XmlPullParser into a RealmList of MailItem, one item per entry
 * element. parse hands off to parseFeed, which loops over the feed's children and delegates each
 * entry to parseEntry; parseEntry calls a small reader for each known child and skips unknown
 * ones. Each reader must leave the parser on its element's end tag, because the loops advance with
 * next() and stop at the first END_TAG. Entries flagged both deleted and system are counted
 * instead of kept, and the listener, if present, receives the total-results value and that count.
 */
package unnamed;

import android.util.Pair;

import io.realm.RealmList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.DeviceSyncClient.FolderCallback;

/**
 * XML parser for atom feeds
 */
public class AtomFeedParser extends BaseParser<RealmList<MailItem>> {
    /**
     * May be null, which disables both the progress and the count callbacks.
     */
    private FolderCallback listener;
    /**
     * Reset at the start of each feed, so the reported count covers only the latest parse.
     */
    private int deletedCount;

    public AtomFeedParser(FolderCallback listener){
        this.listener = listener;
        this.deletedCount = 0;
    }

    @Override
    RealmList parse( XmlPullParser parser ) throws IOException, XmlPullParserException {
        return parseFeed(parser);
    }

    private void parseContent(MailItem item, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "media:content");
        if (parser.getName().equals("media:content")) {
            // Only the type and url attributes are read, and type sets the folder flag only when
            // it equals folder.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attribute = parser.getAttributeName(i);
                switch (attribute){
                    case "type":
                        String type = parser.getAttributeValue(i);
                        if(type.equals("folder")){
                            item.setFolder(true);
                        }
                        break;
                    case "url":
                        item.setUrl(parser.getAttributeValue(i));
                        break;
                }
            }
            // The element is expected to be empty, so one nextTag moves to its end tag, which the
            // final require checks.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, "media:content");
    }

    // TODO: Creation of a final class would make code more easier to read. #type of tuple = type of entity + set of values
    private Pair<String,String> parseId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "id");
        // For example, the id a/b/dev1/docs/report.pdf splits into a, b, dev1, docs and
        // report.pdf; segment 2 becomes the device id, and segments from 3 on give the path
        // /docs/report.pdf/ with a trailing slash.
        String id = readText(parser);
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/");

        String[] path = id.split("/");
        for (int i = 3; i < path.length; i++) {
            pathBuilder.append(path[i]);
            pathBuilder.append("/");
        }

        // An id with fewer than three slash-separated segments throws
        // ArrayIndexOutOfBoundsException here.
        String deviceId = id.split("/")[2];
        parser.require(XmlPullParser.END_TAG, namespace, "id");

        return new Pair<>(deviceId, pathBuilder.toString());
    }

    private MailItem parseEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "entry");
        MailItem mailItem = new MailItem();

        // Loops until the entry's own end tag; text and other non-start events between children
        // are skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            String path;

            switch (name) {
                case "title":
                    mailItem.setTitle(parseTitle(parser));
                    break;
                case "kng:name":
                    mailItem.setName(parseName(parser));
                    break;
                case "id":
                    Pair<String, String> meta = parseId(parser);
                    mailItem.setDeviceId(meta.first);
                    path = meta.second;

                    mailItem.setPath(path);
                    break;
                case "updated":
                    mailItem.setUpdated(parseUpdated(parser));
                    break;
                case "media:content":
                    parseContent(mailItem, parser);

                    // If entry is a file remove trailing slash
                    // Else entry is folder
                    if (!mailItem.isFolder()) {
                        // Trims the path already set from the id, so id must come before
                        // media:content in the entry; /docs/report.pdf/ becomes /docs/report.pdf.
                        path = mailItem.getPath();

                        int nonSlash = path.length() - 1;
                        path = path.substring(0, nonSlash);

                        mailItem.setPath(path);
                    }
                    break;
                case "snaphash":
                    mailItem.setSnapshotHash(parseSnapshotHash(parser));
                    break;
                case "kng:meta":
                    parseMeta(mailItem, parser);
                    break;
                case "rtbf":
                    // rtbf only sets a flag, and nextTag assumes the element has no content.
                    mailItem.setRtbf(true);
                    parser.nextTag();
                    break;
                default:
                    skip(parser);
            }
        }

        return mailItem;
    }

    private RealmList parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
        RealmList entries = new RealmList();
        deletedCount = 0;
        parser.require(XmlPullParser.START_TAG, namespace, "feed");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name){
                case "entry":
                    MailItem mailItem = parseEntry(parser);
                    // Both flags are set by parseMeta while the entry is read; such entries are
                    // counted and left out of the result.
                    if(mailItem.deleted && mailItem.system){
                        deletedCount++;
                    } else {
                        entries.add(mailItem);
                    }
                    break;
                case "opensearch:totalResults":
                    // Read with or without a listener, so the entries after it are still reached.
                    String totalResults = parseTotalResults(parser);
                    if (listener != null) {
                        // Integer.valueOf throws NumberFormatException for non-numeric text.
                        listener.onProgress(Integer.valueOf(totalResults));
                    }
                    break;
                default:
                    skip(parser);
            }
        }

        // Reported once, after the whole feed, with the number of entries that were left out.
        if (listener != null)
            listener.onLoadCount(deletedCount);
        return entries;
    }

    private String parseTotalResults(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "opensearch:totalResults");
        String totalResults = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "opensearch:totalResults");

        return totalResults;
    }

    private void parseMeta(MailItem item, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "kng:meta");
        String name = parser.getName();
        // The key attribute decides how the element is read.
        String key = parser.getAttributeValue(null, "key");

        if (name.equals("kng:meta")) {
            switch (key){
                case "mime-type":
                    String mimeType = readText(parser);
                    // Convert mimetype text/vcard to text/x-vcard
                    if (mimeType.equals("text/vcard")){
                        mimeType = "text/x-vcard";
                    }
                    item.setMimeType(mimeType);
                    break;
                case "size":
                    // The size text is parsed as a long, and non-numeric text throws
                    // NumberFormatException.
                    item.setSize((Long.valueOf(readText(parser))));
                    break;
                case "sys":
                    // sys and deleted are flags carried by empty elements, so the element's
                    // presence alone sets them.
                    item.system = true;
                    parser.nextTag();
                    break;
                case "deleted":
                    item.deleted = true;
                    parser.nextTag();
                    break;
                default:
                    skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "kng:meta");
    }

    private String parseName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "kng:name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "kng:name");

        return name;
    }

    private String parseTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "title");

        return title;
    }

    private String parseUpdated(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "updated");
        String updated = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "updated");

        return updated;
    }

    private String parseSnapshotHash(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "snaphash");
        String snapshotHash = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "snaphash");

        return snapshotHash;
    }

}
