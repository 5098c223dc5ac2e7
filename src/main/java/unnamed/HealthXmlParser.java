/*
 * Reads a devhealth XML element and returns the text of its health child, using the helpers of
 * BaseParser. The parser must already be on the devhealth start tag. Any other child element is
 * skipped. The result is null when no health element appears, and if health appears more than once
 * the last value wins.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthXmlParser extends BaseParser<String> {
    private String parseDevHealth(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "devhealth");

        String health = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "health":
                    health = readText(parser);
                    break;
                default:
                    skip(parser);
            }
        }

        return health;
    }

    @Override
    String parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parseDevHealth(parser);
    }
}
