/*
 * Builds a MediaCodec CryptoInfo.Pattern from counts of encrypted and skipped blocks.
 */
package unnamed;

import android.media.MediaCodec;

public abstract class PatternFactory {
    public static MediaCodec.CryptoInfo.Pattern createPattern(int blocksToEncrypt, int blocksToSkip) {
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }
}
