/*
 * Fills a fresh resources object from the children of a resources element read with a pull parser.
 * Quota must parse as a whole number of bytes or the whole read fails. Each flag is true only for
 * the text "true" in any case, after trimming. Children that never appear leave the new object's
 * fields as its constructor set them.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a resources element: quota in bytes, and the search, publiclinks, onlinedrives and
 * sharepassword flags ("true" turns one on). Other children are skipped.
 */
public class ResourcesParser extends BaseParser<KeepitResources> {
    @Override
    KeepitResources parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "resources");
        KeepitResources resources = new KeepitResources();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "quota":
                    // Trimmed first, so " 1073741824 " becomes 1073741824. Text such as "10GB", or
                    // an empty element, fails Long.valueOf and is rethrown as a parse error that
                    // names the text.
                    String quota = readText(parser).trim();
                    try {
                        resources.quota = Long.valueOf(quota);
                    } catch (NumberFormatException e) {
                        throw new XmlPullParserException("quota is not a number: " + quota);
                    }
                    break;
                case "search":
                    resources.searchEnabled = readFlag(parser);
                    break;
                case "publiclinks":
                    resources.publicLinksEnabled = readFlag(parser);
                    break;
                case "onlinedrives":
                    resources.onlineDrivesEnabled = readFlag(parser);
                    break;
                case "sharepassword":
                    // The sharepassword flag is stored in the field named visible.
                    resources.visible = readFlag(parser);
                    break;
                default:
                    skip(parser);
            }
        }
        return resources;
    }

    private boolean readFlag(XmlPullParser parser) throws IOException, XmlPullParserException {
        return Boolean.parseBoolean(readText(parser).trim());
    }
}
