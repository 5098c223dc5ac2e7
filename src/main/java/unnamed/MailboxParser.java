/*
 * Parses a <mailbox> element into a list of ShareItemInfo, one per <mail> child, and then sorts
 * that list. parse is the hook that BaseParser calls, and readText, skip and namespace come from
 * BaseParser. Unknown child elements are skipped at both levels.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MailboxParser extends BaseParser<List> {
    private Comparator<ShareItemInfo> mailComparator = (o1, o2) -> compareReversed(o1, o2);

    /**
     * Compares two items in reversed order, ignoring case
     */
    private static int compareReversed(ShareItemInfo o1, ShareItemInfo o2) {
        // The arguments are swapped, so names sort in descending order, ignoring case. Example:
        // "b", "A" and "c" come out as c, b, A.
        return o2.getPackageName().compareToIgnoreCase(o1.getPackageName());
    }

    private ShareItemInfo parseMail(XmlPullParser parser) throws IOException, XmlPullParserException {
        ShareItemInfo shareItemInfo = new ShareItemInfo();

        parser.require(XmlPullParser.START_TAG, namespace, "mail");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            switch (name) {
                case "guid":

                    // The XML names map onto other fields: guid goes to label, subject to
                    // description, and delivered to className.
                    shareItemInfo.setLabel(readText(parser));
                    break;

                case "subject":

                    shareItemInfo.setDescription(readText(parser));
                    break;

                case "delivered":

                    shareItemInfo.setClassName(readText(parser));
                    break;

                default:
                    skip(parser);
                    break;
            }
        }
        return shareItemInfo;
    }

    private List parseMailbox(XmlPullParser parser) throws IOException, XmlPullParserException {
        List mails = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, namespace, "mailbox");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "mail":
                    mails.add(parseMail(parser));
                    break;

                default:
                    skip(parser);
                    break;
            }
        }

        // The sort runs once, after every mail has been read. Collections.sort is stable, so mails
        // whose compared names are equal keep their document order.
        Collections.sort(mails, mailComparator);

        return mails;
    }

    @Override
    List parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parseMailbox(parser);
    }
}
