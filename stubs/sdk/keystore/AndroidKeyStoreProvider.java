// Stand-in for Android's "AndroidKeyStore" JCA provider (android.security.keystore2.AndroidKeyStoreProvider),
// which a JVM host lacks. It offers what SecretKeyUtil uses: KeyStore "AndroidKeyStore" (load(null),
// containsAlias, getEntry(alias, null) -> PrivateKeyEntry) and KeyPairGenerator "RSA" initialised with an
// android.security.keystore.KeyGenParameterSpec (alias and key size read from it), generating a real RSA pair
// with the JDK and keeping it under the alias in a process-wide in-memory store (a device keeps it across
// restarts; here a new process starts with an empty store). The entry's certificate carries the public key.
// Register it once per JVM where the app runs on the host: AndroidKeyStoreProvider.install() (or
// Security.addProvider(new AndroidKeyStoreProvider())).
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android's own provider also registers EC key pair generators, AES and HMAC key generators and
 * key factories. This one registers only the KeyStore and the RSA key pair generator, so asking
 * for any other algorithm under this provider name fails.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for Android's AndroidKeyStore, in memory");
        putService(new Service(this, "KeyStore", NAME, StoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new StoreSpi();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaGenerator();
            }
        });
    }

    /** Adds the provider unless one under this name is registered already. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** A certificate that only carries the entry's public key (no X.509 encoding on the host). */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;
        private final String subject;

        KeyCertificate(PublicKey publicKey, String subject) {
            super("X.509");
            this.publicKey = publicKey;
            this.subject = subject;
        }

        @Override
        public byte[] getEncoded() {
            // Android's keystore gives a DER-encoded X.509 certificate here. These bytes are only
            // the public key's SubjectPublicKeyInfo, so a CertificateFactory cannot parse them as
            // a certificate.
            return publicKey.getEncoded();
        }

        /**
         * Android issues a self-signed certificate whose verify checks the signature and throws
         * when the key does not match. This one accepts any key and checks nothing.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate[" + subject + ", " + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private String subject = "CN=" + NAME;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        /**
         * Only the alias, key size and subject are read. The spec's purposes, digests, paddings,
         * validity and user-authentication settings are ignored here, whereas Android binds them
         * to the key and refuses any use they don't allow. A spec with no key size set gives -1,
         * which fails size > 0 and keeps 2048, the same as Android's RSA default.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Read by reflection so a provider registered from one class loader serves the spec class of another.
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) {
                    keySize = size;
                }
                Object principal = params.getClass().getMethod("getCertificateSubject").invoke(params);
                if (principal != null) {
                    subject = principal.toString();
                }
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params, e);
            }
            if (alias == null || alias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec without alias");
            }
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            KeyPairGenerator jdk = null;
            for (Provider p : Security.getProviders("KeyPairGenerator.RSA")) {
                if (!NAME.equals(p.getName())) {
                    try {
                        jdk = KeyPairGenerator.getInstance("RSA", p);
                        break;
                    } catch (NoSuchAlgorithmException ignored) {
                    }
                }
            }
            if (jdk == null) {
                throw new IllegalStateException("No RSA key pair generator on this host");
            }
            if (random != null) {
                jdk.initialize(keySize, random);
            } else {
                jdk.initialize(keySize);
            }
            // Android's keystore keys never leave it, and the private key's getEncoded gives null.
            // This pair is an ordinary JDK pair, so its private key material can be read in full.
            KeyPair pair = jdk.generateKeyPair();
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                    new Certificate[]{new KeyCertificate(pair.getPublic(), subject)}));
            CREATED.put(alias, new Date());
            return pair;
        }
    }

    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        /**
         * Android's keystore accepts an imported private key with its certificate chain through
         * this call. Here the call always throws.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are created through KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are created through KeyPairGenerator");
        }

        /**
         * Android keeps trusted certificate entries, but here none can be stored. For that reason
         * engineIsCertificateEntry always answers false.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore is loaded with null");
            }
        }
    }
}
