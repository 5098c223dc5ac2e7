/*
 * Serialises a DOM document built for a request body into a string through an identity
 * Transformer, which writes the XML declaration by default.
 */
package unnamed;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Turns the request bodies built as DOM documents into their text.
 */
public class XmlUtils {

    /**
     * The document as UTF-8 XML text with its declaration, or null if it can't be written.
     */
    public static String documentToString(Document doc) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The StringWriter receives characters, not bytes, so this only sets the encoding that
            // the declaration names.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // Failures are printed and turned into null, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }
}
