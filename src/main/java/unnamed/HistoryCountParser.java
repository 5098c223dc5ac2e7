/*
 * Requires the parser to be on a count start tag in the inherited namespace, then reads that
 * element's text, trims it and parses it as a Long.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the number of snapshots in a range from a count element.
 */
public class HistoryCountParser extends BaseParser<Long> {
    @Override
    Long parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "count");
        String text = readText(parser).trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("count is not a number: " + text);
        }
    }
}
