/*
 * Builds random strings of a fixed length from 62 letters and digits, with one SecureRandom shared
 * by every instance.
 */
package unnamed;

import java.security.SecureRandom;

/**
 * Makes random letters-and-digits strings, used as generated credentials.
 */
public class RandomStringGenerator {
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final int length;

    public RandomStringGenerator(int length) {
        this.length = length;
    }

    public String generate() {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) yields 0 to 61, so each symbol is equally likely. A length of 0 gives an
            // empty string.
            builder.append(SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length())));
        }
        return builder.toString();
    }
}
