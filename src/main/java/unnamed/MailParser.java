/*
 * Reads one XML document describing a message thread into a MailBox. parse creates a pull parser
 * with namespaces off, moves to the root <thread> and calls parseThread. Each parseX method starts
 * on its element's start tag and consumes everything up to its matching end tag. The thread's
 * <parameters> become thread properties, while each <sms> or <mms> becomes one entry in
 * getMails(); an <mms> also carries its own <parameters>, an <addresses> list and its <mms_part>
 * entries. Most leaf element names become map keys and their text becomes the values, with the
 * text "null" stored as null. Some id keys are stripped after parsing, and unknown elements are
 * skipped whole.
 */
package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MailParser {
    // We don't use namespaces
    private final String namespace = null;

    // Parser helper methods
    // Helper to detect null as a string and return null instead
    private String nullStringToNull(String s) {
        // The match ignores case, so "NULL" and "Null" also become null; an empty string stays "".
        return s.equalsIgnoreCase("null") ? null : s;
    }

    // Helper to strip keys needed to be hidden from the field list
    private void stripMmsKeys(ItemList el) {
        // Remove unusable or duplicate keys
        HashMap<String, String> mp = el.getProperties();
        // Runs after the whole <mms> has been parsed, so these keys are dropped wherever they
        // appeared in its parameters.
        mp.remove("_id");
        mp.remove("thread_id");
    }

    // Helper to strip keys needed to be hidden from the field list
    private void stripPartKeys(MultipartParams mmsPart) {
        // Remove unusable or duplicate keys
        HashMap<String, String> mp = mmsPart.getParams();
        mp.remove("_id");
        mp.remove("mid");
    }

    // Helper to strip keys needed to be hidden from the field list
    private void stripSmsKeys(FolderItem el) {
        // Remove unusable or duplicate keys
        HashMap<String, String> mp = el.getProperties();
        mp.remove("_id");
    }

    // Parsers for distinct xml tags
    private FieldEntry parseAddress(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require throws XmlPullParserException unless the parser sits on an <address_mms> start
        // tag; every parse method here has the same precondition.
        parser.require(XmlPullParser.START_TAG, namespace, "address_mms");

        FieldEntry address = new FieldEntry();

        // Each child handler consumes up to its own end tag, so the first END_TAG this loop sees
        // is the element's own. Text and whitespace events are passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            switch (name) {
                // The XML names do not match the setters: marker goes to extra, phone to label,
                // and type to value.
                case "marker":

                    address.setExtra(readText(parser));
                    break;

                case "phone":

                    address.setLabel(readText(parser));
                    break;

                case "type":

                    address.setValue(readText(parser));
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return address;
    }

    private List parseAddresses(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "addresses");

        List addresses = new ArrayList<FieldEntry>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if ("address_mms".equals(name)) {
                addresses.add(parseAddress(parser));
            } else {
                skipElement(parser);
            }
        }

        return addresses;
    }

    private MailBox parseThread(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "thread");

        MailBox thread = new MailBox();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // el is reset for each child. <parameters> fills the thread properties and adds nothing to
            // the mails.
            AbstractItemList el = null;

            // The casts below rely on parseMms returning an ItemList and parseSms returning a
            // FolderItem.
            switch (name) {
                case "mms":

                    el = parseMms(parser);
                    stripMmsKeys((ItemList) el);
                    break;

                case "parameters":

                    parseThreadParameters(parser, thread);
                    break;
                case "sms":

                    el = parseSms(parser);
                    stripSmsKeys((FolderItem) el);
                    break;

                default:
                    skipElement(parser);
                    break;
            }

            if (el != null) {
                // Mails keep their document order, with sms and mms entries interleaved.
                thread.getMails().add(el);
            }
        }

        return thread;
    }

    private ItemList parseMms(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "mms");

        ItemList el = new ItemList();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            switch (name) {
                case "addresses":

                    // If more than one <addresses> element appears, the last one replaces the
                    // earlier ones.
                    el.setAddresses(parseAddresses(parser));
                    break;

                case "mms_part":

                    MultipartParams mp = parseMmsPart(parser);
                    stripPartKeys(mp);
                    el.getItems().add(mp);
                    break;

                case "parameters":

                    parseMmsParameters(parser, el);
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return el;
    }

    private void parseMmsParameters(XmlPullParser parser, ItemList mms) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "parameters");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key = parser.getName();
            String value = nullStringToNull(readText(parser));

            // A repeated child name overwrites the earlier value, so the last occurrence wins.
            mms.getProperties().put(key, value);
        }
    }

    private MultipartParams parseMmsPart(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "mms_part");

        MultipartParams mp = new MultipartParams();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key = parser.getName();
            String value = nullStringToNull(readText(parser));

            mp.getParams().put(key, value);
        }

        return mp;
    }

    private FolderItem parseSms(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "sms");

        FolderItem el = new FolderItem();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key = parser.getName();
            String value = nullStringToNull(readText(parser));

            el.getProperties().put(key, value);
        }

        return el;
    }

    // Helper methods for basic unpacking
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For <a>x</a>, next() lands on TEXT and nextTag() moves on to </a>, giving "x". For <a/>
        // or <a></a>, next() is already on the end tag, so the result is "" and the parser is left
        // on that end tag either way.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void parseThreadParameters(XmlPullParser parser, MailBox mboxThread) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "parameters");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key = parser.getName();
            String value = nullStringToNull(readText(parser));

            mboxThread.getProperties().put(key, value);
        }
    }

    // For the tags which we don't really need to parse for the moment
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called while the parser sits on the start tag of the element to be skipped.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Example: for <x><y/></x>, <y> raises the depth to 2, </y> lowers it to 1 and </x> lowers
        // it to 0. That leaves the parser on </x>, as the calling loop expects.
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

    // Public parser entry
    public MailBox parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, the null namespace passed to each require call matches any tag.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the input.
            parser.setInput(in, null);
            // Position on <thread> element
            parser.nextTag();
            return parseThread(parser);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
