/*
 * mask applies NFC normalization and maskName is the same call under another name. For example,
 * "e" followed by a combining acute accent, two chars, becomes the single char "é".
 */
package unnamed;

import java.text.Normalizer;

/**
 * Brings names and paths to the one form the server stores and compares them in (Unicode NFC),
 * whether they were typed, read from the phone or read from a listing. Slashes are kept, so a
 * whole path can be masked at once.
 */
public class NameMasker {

    public static String mask(String name) {
        // A null name returns null instead of throwing.
        return name == null ? null : Normalizer.normalize(name, Normalizer.Form.NFC);
    }

    public static String maskName(String name) {
        return mask(name);
    }
}
