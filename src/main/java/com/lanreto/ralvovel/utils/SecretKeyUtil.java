/*
 * Manages an RSA key pair kept in the Android keystore under a per-install alias. It hands out the
 * public key in PEM form inside a UserKeyReq and uses the private key to unwrap an AES key
 * encrypted with RSA-OAEP. initKeyName must run first, because it builds the alias from a fixed
 * prefix, the package's last update time and a device identifier, and every other method reads
 * that alias from the shared static field. getOrCreateKey generates the pair on first use and
 * reports whether it is new, and decryptAesKey later looks up the private key by the same alias.
 * Because the update time is part of the alias, a process started after an app update computes a
 * different alias, and getOrCreateKey then creates a fresh pair.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.lanreto.ralvovel.api.req.UserKeyReq;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class SecretKeyUtil {
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    public static final String ALIAS_PRIVATE_KEY = "tennis_private_key";
    private static final String KEYNAME_META_FILE_NAME = "public_key_name.txt";
    private static final String TAG = "SecretKeyUtil";
    
    /**
     * KeyStore的keyName
     *
     * 拼接的内容：别名前缀，安装更新时间，设备id
     *
     */
    private static String keyName;

    /**
     * Returns null if initKeyName has not been called yet in this process.
     */
    public static String getKeyName() {
        return keyName;
    }

    /**
     * Returns the raw AES key bytes, or null when no private key is found under keyName; any
     * failure in lookup, Base64 decoding or decryption is logged and rethrown as a
     * RuntimeException.
     */
    public static byte[] decryptAesKey(String encryptedKey) {
        try {
            PrivateKey privateKey = getUserPrivateKey();
            if (privateKey != null) {
                byte[] encryptedKeyBytes =  Base64.decode(encryptedKey, Base64.DEFAULT);

                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                // The OAEP parameters name SHA-1 for both the digest and MGF1, matching the SHA-1
                // digest the key was generated with; the sender must encrypt with the same
                // parameters or doFinal fails.
                OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
                cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
                return cipher.doFinal(encryptedKeyBytes);            
            }   
        } catch (Exception e) {
            Logger.e(TAG, "decryptAesKey error", e);
            throw new RuntimeException("解密密钥失败");
        }
        
        return null;
    }

    /**
     * The generator stores the pair in the keystore under keyAlias and returns a handle whose
     * public half can be exported; its self-signed certificate is valid from now for 365 days.
     */
    private static KeyPair generateRsaKeyPair(String keyAlias) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(false)
                .setCertificateSubject(new X500Principal("CN=ExampleApp, O=ExampleOrg"))
                .setCertificateSerialNumber(new BigInteger(String.valueOf(1)))
                .setCertificateNotBefore(getDate(0))
                .setCertificateNotAfter(getDate(365))
                .build();

        keyPairGenerator.initialize(spec);
        
        Logger.i(TAG, "密钥对生成成功");

        return keyPairGenerator.generateKeyPair();
    }

    /**
     * The Android keystore is opened by loading with null, since it takes no stream or password.
     */
    private static boolean isKeyExists(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.containsAlias(alias);
    }

    /**
     * 获取用户私钥
     *
     * @return 用户私钥
     */
    private static PrivateKey getUserPrivateKey() throws Exception {
        // Returns null when nothing is stored under keyName, which makes decryptAesKey return
        // null.
        KeyStore.Entry keyStoreEntry = getEntry();
        PrivateKey privateKey = null;
        if (keyStoreEntry instanceof KeyStore.PrivateKeyEntry) {
            privateKey = ((KeyStore.PrivateKeyEntry) keyStoreEntry).getPrivateKey();
        } else if (keyStoreEntry instanceof  KeyStore.TrustedCertificateEntry) {
            KeyStore.TrustedCertificateEntry trustedCertificateEntry = (KeyStore.TrustedCertificateEntry) keyStoreEntry;
            trustedCertificateEntry.getTrustedCertificate();
            KeyStore.PrivateKeyEntry  privateKeEntryy = (KeyStore.PrivateKeyEntry) keyStoreEntry;
            privateKey = privateKeEntryy.getPrivateKey();
        }
        return privateKey;
    }

    /**
     * Offset in days from the current moment; a negative value gives a past date.
     */
    private static Date getDate(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, day);
        return calendar.getTime();
    }

    private static KeyStore.Entry getEntry() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);

        // Android keystore entries need no protection parameter, and an alias that is not present
        // yields null rather than an exception.
        return keyStore.getEntry(keyName, null);
    }

    /**
     * Falls back to 0 if the package info lookup fails.
     */
    private static long getInstallUpdateTime(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            long lastUpdateTime = packageInfo.lastUpdateTime;
            return lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Tries ANDROID_ID first, then a name-based UUID built from build properties, then a random
     * UUID; only the last one differs between calls, so it would give a different alias in each
     * new process.
     */
    private static String getUniqueDeviceId(Context context) {
        String id = null;
        try {
            id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

            // An empty ID, or this one fixed value, is treated as unusable and falls through to
            // the hardware-based identifier.
            if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
                Logger.i(TAG, "获取ANDROID_ID失败，尝试获取硬件信息");
            } else {
                Logger.i(TAG, "获取ANDROID_ID成功:" + id);
                return id;
            }
        } catch (Exception e) {
            Logger.e(TAG, "获取ANDROID_ID失败", e);
        }

        try {
            String hardwareId = Build.BOARD +
                    Build.BRAND +
                    Build.DEVICE +
                    Build.MODEL +
                    Build.PRODUCT;

            Logger.i(TAG, "生成硬件标识符成功:" + hardwareId);
            // nameUUIDFromBytes builds a version 3 UUID, so the same build properties always give
            // the same ID, and devices with identical board, brand, device, model and product
            // share it.
            return UUID.nameUUIDFromBytes(hardwareId.getBytes()).toString();
        } catch (Exception e) {
            Logger.e(TAG, "生成硬件标识符失败", e);
        }

        return UUID.randomUUID().toString();
    }

    /**
     * Double-checked locking makes concurrent first calls build the alias once; later calls, even
     * with another Context, keep the first value.
     */
    public static void initKeyName(Context context) {
        if (keyName == null) {
            synchronized (SecretKeyUtil.class) {
                if (keyName == null) {
                    long installUpdateTime = getInstallUpdateTime(context);

                    String uniqueDeviceId = getUniqueDeviceId(context);
                    keyName = ALIAS_PRIVATE_KEY + "_" + installUpdateTime + "_" + uniqueDeviceId;
                }
            }
        }
    }


    /**
     * Needs initKeyName to have run, since the alias comes from keyName; the returned request
     * carries the PEM public key, the alias and whether the pair was just created, and any failure
     * is rethrown as a RuntimeException with its cause.
     */
    public static UserKeyReq getOrCreateKey() {
        try {
            UserKeyReq userKeyReq = new UserKeyReq();
            Key publicKey;
            if (!isKeyExists(keyName)) {
                Logger.i(TAG, "本地初始化创建密钥");
                KeyPair rsaKeyPair = generateRsaKeyPair(keyName);
                publicKey = rsaKeyPair.getPublic();
                userKeyReq.setNewKey(true);
                Logger.i(TAG, "创建本地密钥成功");
            } else {
                userKeyReq.setNewKey(false);
                publicKey = getPublicKey();
                Logger.i(TAG, "从keystore获取已存在密钥");
            }

            // Base64.DEFAULT wraps the body at 76 characters and ends it with a newline, so the
            // output is a multi-line PEM block.
            String publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT) + "\n-----END PUBLIC KEY-----";
            userKeyReq.setPublicKey(publicKeyPem);
            userKeyReq.setName(keyName);

            return userKeyReq;
        } catch (Exception e) {
            Logger.e(TAG, "createKey error", e);
            throw new RuntimeException("创建密钥失败", e);
        }
    }

    /**
     * The public half is read from the entry's certificate; an alias that is not present gives a
     * null entry and therefore the KeyStoreException.
     */
    public static PublicKey getPublicKey() throws Exception {
        KeyStore.Entry keyStoreEntry = getEntry();
        if (keyStoreEntry instanceof KeyStore.PrivateKeyEntry) {
            return ((KeyStore.PrivateKeyEntry) keyStoreEntry).getCertificate().getPublicKey();
        } else if (keyStoreEntry instanceof KeyStore.TrustedCertificateEntry) {
            KeyStore.TrustedCertificateEntry trustedCertificateEntry = (KeyStore.TrustedCertificateEntry) keyStoreEntry;
            return trustedCertificateEntry.getTrustedCertificate().getPublicKey();
        } else {
            throw new KeyStoreException("未找到公钥");
        }
    }
}
