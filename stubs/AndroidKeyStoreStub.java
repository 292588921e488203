/*
 * Stand-in for the device keystore: Android's "AndroidKeyStore" JCA provider, which has no host
 * here. It serves the KeyStore and the RSA KeyPairGenerator that AESKeyStore asks for; the
 * generator takes the KeyGenParameterSpec that AESKeyStore builds and makes a real RSA pair under
 * the spec's alias, kept in memory by this provider instance.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class AndroidKeyStoreStub extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final int DEFAULT_KEY_SIZE = 2048;

    /**
     * Keys live only in this map and vanish with the provider instance, whereas the Android
     * keystore keeps them across restarts of the app.
     */
    private final Map<String, KeyPair> mKeyPairs = new HashMap<String, KeyPair>();

    public AndroidKeyStoreStub() {
        super(NAME, "1.0", "Stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Generator();
            }
        });
    }

    /**
     * Registers a new, empty keystore in place of any registered before, as the platform does at
     * start.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStub());
    }

    private class Generator extends KeyPairGeneratorSpi {
        private String mAlias;
        private int mKeySize = DEFAULT_KEY_SIZE;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            mAlias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                mKeySize = spec.getKeySize();
            }
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the alias");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The Android keystore keeps private keys in secure hardware and enforces the
                // spec's purposes and paddings. This stub makes an ordinary software pair and uses
                // nothing from the spec except the alias and key size.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(mKeySize);
                KeyPair pair = generator.generateKeyPair();
                mKeyPairs.put(mAlias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = mKeyPairs.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = mKeyPairs.get(alias);
            // The certificate returned here supports only getPublicKey, whereas the Android
            // keystore returns a full X.509 certificate whose encoding and verification work.
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        /** The device keystore takes no stream or password: there is nothing to load. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        // AESKeyStore calls nothing below.

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // This method and the ones below all throw here, whereas the Android keystore supports
            // them, for example listing, checking and deleting aliases.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** What AESKeyStore reads of a certificate: the public key of the pair. */
    private static class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "stand-in certificate of " + mPublicKey;
        }
    }
}
