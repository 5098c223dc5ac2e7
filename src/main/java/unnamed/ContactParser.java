/*
 * Parses one contact element from an XML pull parser into the FilterState returned by
 * FilterState.getInstance(). The fullname, email, phone and language children are read as text,
 * and any other child element is skipped.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactParser extends BaseParser<FilterState> {
    @Override
    FilterState parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parseContact(parser);
    }

    /**
     * Reads one "contact" element and its known children into the object from
     * FilterState.getInstance(); fields whose tag is absent keep whatever that object already
     * held.
     */
    private FilterState parseContact(XmlPullParser parser) throws IOException, XmlPullParserException {
        FilterState contactInfo = FilterState.getInstance();
        // Throws XmlPullParserException unless the parser is positioned on the start tag of a
        // contact element.
        parser.require(XmlPullParser.START_TAG, namespace, "contact");
        // The loop stops at the next END_TAG it meets. Each child must therefore be consumed
        // through its own end tag by readText or skip, or that end tag would close the contact
        // early.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and any other events between child elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "fullname":
                    contactInfo.fullName = readText(parser);
                    break;
                case "email":
                    contactInfo.email = readText(parser);
                    break;
                case "phone":
                    contactInfo.phone = readText(parser);
                    break;
                case "language":
                    contactInfo.language = readText(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return contactInfo;
    }
}
