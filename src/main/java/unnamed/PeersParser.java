/*
 * Builds one RemoteItem per peer child of a peers element, in document order, with a pull parser.
 * parse walks the children of peers and hands each peer to parsePeer, and children with other
 * names are skipped. Both loops stop at the first END_TAG they meet, so they rely on readText,
 * skip and parsePeer leaving the parser on the closing tag of the element they consumed.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a peers element into one RemoteItem per peer child: its account id, and whether that
 * account owns the device.
 */
public class PeersParser extends BaseParser<List<RemoteItem>> {
    @Override
    List<RemoteItem> parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "peers");
        List<RemoteItem> peers = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("peer")) {
                peers.add(parsePeer(parser));
            } else {
                skip(parser);
            }
        }
        return peers;
    }

    private RemoteItem parsePeer(XmlPullParser parser) throws IOException, XmlPullParserException {
        String account = null;
        boolean owner = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "account":
                    account = readText(parser);
                    break;
                case "owner":
                    // Boolean.parseBoolean ignores case, so " TRUE " gives true after the trim.
                    // Text such as "1" or "yes", or a missing owner child, leaves it false.
                    owner = Boolean.parseBoolean(readText(parser).trim());
                    break;
                default:
                    skip(parser);
            }
        }
        return new RemoteItem(account, owner);
    }
}
