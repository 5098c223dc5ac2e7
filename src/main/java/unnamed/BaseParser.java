/*
 * Subclasses implement parse(XmlPullParser) and start at the root start tag. The public
 * parse(InputStream) sets up a platform pull parser, moves it to that tag and closes the stream
 * even when parsing throws. readText and skip are the helpers a subclass uses while it walks the
 * elements.
 */
package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser base of the server's XML answers. Namespaces are not processed, so prefixed names
 * such as "kng:meta" arrive as they are written.
 */
public abstract class BaseParser<T> {
    protected static final String namespace = null;
    /**
     * Both fields are null; a null namespace given to XmlPullParser.require matches any namespace.
     */
    protected static final String ns = null;

    /**
     * Reads the document from its root element and closes the stream.
     */
    public T parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser find the encoding itself, from the XML declaration
            // or the byte order mark.
            parser.setInput(in, null);
            // nextTag passes over whitespace and stops on the root start tag; other content there
            // throws XmlPullParserException.
            parser.nextTag();
            return parse(parser);
        } finally {
            in.close();
        }
    }

    abstract T parse(XmlPullParser parser) throws IOException, XmlPullParserException;

    /**
     * Text of the current element, "" when it has none. Leaves the parser on its end tag.
     */
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For <a/> or <a></a>, next() returns END_TAG at once, so the result stays "" and the
        // parser doesn't move again.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element with all its children.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Start tags count up and end tags count down, and other events leave the depth alone. For
        // <a><b/></a> the depth goes 1, 2, 1, 0, so the parser stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
