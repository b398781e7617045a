/*
 * Checks that a message was signed with the private key matching the embedded RSA public key. The
 * constructor decodes that key once and leaves one SHA1withRSA Signature ready to verify. verify
 * then feeds it the message bytes and compares the Base64-decoded signature. If the key cannot be
 * loaded, the Signature stays null and every verify returns false; a missing algorithm throws
 * during construction instead.
 */
package com.seldara.android.internal.data;

import android.util.Base64;

import androidx.annotation.MainThread;

import com.seldara.android.SeldaRaConfigurationException;
import com.seldara.android.internal.RealGem;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class MessageVerifier {

    private static final String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCb0kDNo34HMobS+mH1epdLFO95\n"
            + "1EhX5RUEJ9+7ZEjiJHnRHVCWtXkbcKMOYhHflMhkHDw1xTIQSelrbAaAOVbnhZ+5\n"
            + "EFvBCwl2NMTtu/wq1dgDWZSbid4hystLo0f2fSLJKCxpt151erkR+eWBSvaL8H3F\n"
            + "jose1UW71VxQ99uLJwIDAQAB";

    /**
     * One stateful Signature shared by all calls, so verify must not run on two threads at once;
     * null means the key could not be loaded.
     */
    private final Signature mSignature;

    public MessageVerifier() {
        Signature signature;
        try {
            signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, 0))));
        } catch (NoSuchAlgorithmException e) {
            throw new SeldaRaConfigurationException("SHA1 algorithm not found", e);
        } catch (InvalidKeySpecException | InvalidKeyException e) {
            RealGem.logError("Invalid key configuration!", e);
            signature = null;
        }
        mSignature = signature;
    }

    @MainThread
    public boolean verify(String message, String signature) {
        // An unsigned message is never verified.
        boolean verified = mSignature != null && signature != null;
        if (verified) {
            try {
                // getBytes uses the platform default charset, so signer and verifier must agree on
                // how the message text is encoded.
                mSignature.update(message.getBytes());
            } catch (SignatureException e) {
                RealGem.logError("Could not verify signature", e);
                verified = false;
            }
            if (verified) {
                try {
                    // Signature.verify also resets the object to its just-initialised state, ready
                    // for the next message.
                    verified = mSignature.verify(Base64.decode(signature, 0));
                } catch (SignatureException e) {
                    verified = false;
                    RealGem.logError("Could not verify signature", e);
                }
            }
        }
        return verified;
    }
}
