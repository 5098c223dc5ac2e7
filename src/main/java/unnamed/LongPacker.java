/*
 * Packs two 32-bit ints into one long, low half in bits 0 to 31 and high half in bits 32 to 63,
 * and reads them back.
 */
package unnamed;

abstract class LongPacker {
    public static long pack(int low, int high) {
        // Masking with 0xFFFFFFFFL stops sign extension: without it, low = -1 would also fill the
        // high 32 bits.
        return (high & 0x0FFFFFFFFL) << 32 | (low & 0x0FFFFFFFFL);
    }

    public static long extendNegative(int x) {
        return (long) x & 0xFFFFFFFF | 0xFFFFFFFF00000000L;
    }

    public static int getLow(long value) {
        return (int) (0x0FFFFFFFFL & value);
    }

    public static int getHigh(long value) {
        return (int) (0x0FFFFFFFFL & (value >>> 32));
    }
}
