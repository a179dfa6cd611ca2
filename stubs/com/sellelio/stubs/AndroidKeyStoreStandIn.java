/*
 * STAND-IN for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which
 * Robolectric lacks. It is not part of the app: it offers KeyStore "AndroidKeyStore" (secret keys
 * kept in memory, per JVM) and KeyGenerator "AES" and "HmacSHA256", reading the alias and key size
 * from the app's KeyGenParameterSpec. Keys are plain SecretKeySpecs, so "AES/GCM/NoPadding" comes
 * from the JDK. Installed once per JVM, before any Application is created, by the RunListener
 * below (surefire's listener) or by calling install().
 */
package com.sellelio.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class AndroidKeyStoreStandIn extends Provider {

    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** Surefire listener: installs the provider before the first test runs. */
    public static final class Installer extends RunListener {
        @Override
        public void testRunStarted(Description description) {
            install();
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
            CREATED.put(alias, new Date());
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates");
        }
        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CREATED.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Writing does nothing here, while the real AndroidKeyStore throws
         * UnsupportedOperationException because it cannot be saved to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * The stream and password are ignored, while the real AndroidKeyStore accepts only a null
         * stream on load.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** Generates a random key of the spec's size and keeps it under the spec's alias. */
    abstract static class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int bits;
        private SecureRandom random = new SecureRandom();

        Generator(String algorithm, int defaultBits) {
            this.algorithm = algorithm;
            this.bits = defaultBits;
        }

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        /**
         * This init is accepted here, while a real AndroidKeyStore KeyGenerator refuses any init
         * without a KeyGenParameterSpec.
         */
        @Override protected void engineInit(int keySize, SecureRandom r) {
            bits = keySize;
            engineInit(r);
        }

        /** The spec is android.security.keystore.KeyGenParameterSpec from the app's class loader. */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Only the alias and size are read, and the spec's purposes, block modes and
            // randomized-encryption rule are ignored. So the JDK cipher takes a caller-supplied IV
            // that a real keystore key refuses for encryption by default.
            try {
                Method getAlias = spec.getClass().getMethod("getKeystoreAlias");
                Method getSize = spec.getClass().getMethod("getKeySize");
                alias = (String) getAlias.invoke(spec);
                int size = (Integer) getSize.invoke(spec);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec: " + spec, e);
            }
            engineInit(r);
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key's bytes can be read through getEncoded, while a real keystore secret key
            // never exposes its material.
            SecretKey key = new SecretKeySpec(bytes, algorithm);
            if (alias != null) {
                KEYS.put(alias, key);
                CREATED.put(alias, new Date());
            }
            return key;
        }
    }

    public static final class AesGenerator extends Generator {
        public AesGenerator() { super("AES", 256); }
    }

    public static final class HmacGenerator extends Generator {
        public HmacGenerator() { super("HmacSHA256", 256); }
    }
}
