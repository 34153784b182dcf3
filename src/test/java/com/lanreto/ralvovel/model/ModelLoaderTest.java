package com.lanreto.ralvovel.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.traker.TrackerTennis;
import com.lanreto.ralvovel.utils.SecretKeyUtil;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import stubserver.Crypto;
import tennis.tracking.TfliteModelHolder;

/**
 * J1: the tracking model comes from the backend (device key upload, encrypted download) into the
 * holder; then the rules it rests on: the AES key wrapped (RSA-OAEP, SHA-1) for the device key is
 * unwrapped, the package (IV 12 bytes || AES-GCM ciphertext || tag) decrypted, tampering refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {
    private final SecureRandom random = new SecureRandom();
    private final byte[] aesKey = new byte[32];
    private Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        random.nextBytes(aesKey);
    }

    /** What the server does (stubs/server's Crypto): wrap the AES key with the uploaded public key and encrypt the model. */
    private String wrapForDevice() throws Exception {
        SecretKeyUtil.initKeyName(context);
        return Crypto.wrap(aesKey, SecretKeyUtil.getOrCreateKey().getPublicKey());
    }

    private byte[] encrypt(byte[] model) throws Exception {
        return Base64.getDecoder().decode(Crypto.encryptModel(model, aesKey));
    }

    @Test
    public void trackerModelLoadsFromTheBackend() throws Exception {
        TestServer.start();
        TestServer.signIn("13900000011");

        TrackerTennis.init(context, false, "gpu", true);
        TfliteModelHolder holder = TrackerTennis.getInstance().getDetector();
        for (int i = 0; i < 100 && holder.interpreter == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(holder.interpreter);
        assertTrue(new java.io.File(context.getCacheDir(), "tf_model_tracknet_v3.tflite").exists()); // kept encrypted
    }

    @Test
    public void unwrappedKeyDecryptsTheModel() throws Exception {
        byte[] model = "input=float32[5,12,288,512]\n".getBytes(StandardCharsets.UTF_8);
        byte[] key = SecretKeyUtil.decryptAesKey(wrapForDevice());
        assertArrayEquals(aesKey, key);
        assertArrayEquals(model, ModelLoader.decryptModelUnchecked(encrypt(model), key));
    }

    @Test
    public void alteredCiphertextFailsTheGcmTag() throws Exception {
        byte[] data = encrypt("model".getBytes(StandardCharsets.UTF_8));
        data[20] ^= 1;
        try {
            ModelLoader.decryptModelUnchecked(data, aesKey);
            throw new AssertionError("decrypted a tampered model");
        } catch (Exception e) {
            assertTrue(e instanceof AEADBadTagException);
        }
    }
}
