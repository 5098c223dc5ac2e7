/*
 * Wraps a Signature in a FingerprintManager.CryptoObject so it can accompany fingerprint
 * authentication.
 */
package unnamed;

import android.hardware.fingerprint.FingerprintManager;

import java.security.Signature;

public abstract class FingerprintCrypto {
    public static FingerprintManager.CryptoObject createCryptoObject(Signature signature){
        return new FingerprintManager.CryptoObject(signature);
    }
}
