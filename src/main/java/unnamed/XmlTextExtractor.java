/*
 * Parses a short XML answer into a DOM and returns the first text found by a depth-first walk from
 * the root element. Whitespace between tags is passed over, comments and attributes are not read,
 * and any failure ends in null.
 */
package unnamed;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Pulls the value out of a one-value answer such as {@code <user><id>abc</id></user>}.
 */
public class XmlTextExtractor {

    /**
     * Returns the first non-blank text in document order, trimmed, or null when the XML holds
     * none or does not parse.
     */
    public String extractText(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            return firstText(doc.getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstText(Node node) {
        // Children are visited in order, and an element is searched fully before its next sibling.
        // In "<user>\n <id>abc</id></user>", the newline text trims to empty and is passed over,
        // then the id element yields "abc".
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = child.getNodeValue().trim();
                if (!text.isEmpty()) {
                    return text;
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                String text = firstText(child);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
