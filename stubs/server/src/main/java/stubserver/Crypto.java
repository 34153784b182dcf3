// Stand-in for the app's backend (stubs/server): its key service. Keeps a random AES key per device key name,
// wraps it with the device's RSA public key (RSA-OAEP, SHA-1 and MGF1-SHA-1, as SecretKeyUtil.decryptAesKey
// expects) and encrypts model files as Base64(IV 12 bytes || AES-GCM ciphertext || 128-bit tag), the format that
// ModelLoader.decryptModel reads.
package stubserver;

import java.security.*;
import java.security.spec.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;

public final class Crypto {
    static final SecureRandom RND = new SecureRandom();

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    static String hex(int bytes) { return HexFormat.of().formatHex(random(bytes)); }

    /** A PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo) or its bare Base64. */
    static PublicKey publicKey(String pem) throws Exception {
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /** Base64 of RSA-OAEP(SHA-1, MGF1-SHA-1) of the AES key. */
    public static String wrap(byte[] aesKey, String publicKeyPem) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, publicKey(publicKeyPem),
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(c.doFinal(aesKey));
    }

    /** Base64(IV || ciphertext || tag) with AES-GCM and a fresh 12-byte IV. */
    public static String encryptModel(byte[] model, byte[] aesKey) throws Exception {
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(model);
        byte[] out = new byte[12 + ct.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
