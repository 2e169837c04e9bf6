/*
 * Presents several key stores as one read-only KeyStoreSpi. engineLoad scans the installed
 * security providers for KeyStore services of four types (Windows-ROOT, Windows-MY, KeychainStore
 * and JKS), loads each one, and then appends the stores registered through addGlobalStore. Lookups
 * ask the delegates in list order and return the first hit, while size and aliases cover all
 * delegates. Two static fields, guarded by the class lock, let a global store added after loading
 * still reach the most recently loaded instance. Key retrieval, creation dates, alias lookup by
 * certificate, storing and every write method throw UnsupportedOperationException.
 */
package com.inet.http.security;

import com.inet.shared.utils.CompoundEnumeration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * KeyStore delegation for system specific keystores.
 *
 */
public class CombinedKeyStore extends KeyStoreSpi {

    /**
     * Type of this KeyStore.
     */
    public static final String TYPE = "Combined";

    /**
     * Stores registered through addGlobalStore, created on the first registration and guarded by
     * the class lock. engineLoad appends all of them after the provider-backed stores.
     */
    private static List<KeyStoreSpi> globalKeyStores;

    /**
     * The instance whose engineLoad most recently reached its locked block. addGlobalStore adds
     * new stores straight to this instance's list, so an already loaded instance sees them; older
     * instances do not.
     */
    private static CombinedKeyStore latestKeyStore;

    /**
     * Delegates in lookup order: provider stores in the order of Security.getProviders and their
     * services, then global stores. The list is cleared and rebuilt on each engineLoad.
     */
    private final List<KeyStoreSpi> keyStores = new ArrayList<>();

    /**
     * Open the cacerts file
     *
     * @return the inputstream with the cacerts file or null.
     * @throws IOException if the file can not be read
     */
    @SuppressFBWarnings(justification = "There is no user input here, except for the user.home directory which still requires a pre-defined sub-structure.", value = "PATH_TRAVERSAL_IN")
    static @Nullable FileInputStream openDefaultCacerts() throws IOException {
        String home = System.getProperty("java.home");
        // Builds <java.home>/lib/security/cacerts. When the file is absent the method returns
        // null, and engineLoad then passes null to the JKS store.
        File cacerts = new File(home, "lib" + File.separator + "security" + File.separator + "cacerts");
        if (cacerts.exists()) {
            return new FileInputStream(cacerts);
        }
        return null;
    }

    /**
     * Shared by every operation this combined view does not support. Each such method throws the
     * result.
     */
    private UnsupportedOperationException unsupportedOperation() {
        return new UnsupportedOperationException("CombinedKeyStore method");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        throw unsupportedOperation();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // The first delegate that has the alias wins. When the same alias exists in a Windows
        // store and in JKS, provider order decides which chain is returned. The result is null
        // when no delegate has the alias or the list is empty.
        for (KeyStoreSpi keyStoreSpi : keyStores) {
            Certificate[] certificateChain = keyStoreSpi.engineGetCertificateChain(alias);
            if (certificateChain != null) {
                return certificateChain;
            }
        }
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        for (KeyStoreSpi keyStoreSpi : keyStores) {
            Certificate certificate = keyStoreSpi.engineGetCertificate(alias);
            if (certificate != null) {
                return certificate;
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw unsupportedOperation();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw unsupportedOperation();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw unsupportedOperation();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw unsupportedOperation();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw unsupportedOperation();
    }

    @Override
    public Enumeration<String> engineAliases() {
        @SuppressWarnings("unchecked")
        Enumeration<String>[] enumerations = new Enumeration[keyStores.size()];
        for (int i = 0; i < enumerations.length; i++) {
            enumerations[i] = keyStores.get(i).engineAliases();
        }
        // Builds one enumeration per delegate, in list order. Duplicate aliases across stores are
        // not filtered here.
        return new CompoundEnumeration<>(enumerations);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        for (KeyStoreSpi keyStoreSpi : keyStores) {
            if (keyStoreSpi.engineContainsAlias(alias)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int engineSize() {
        // Sums the delegate sizes, so an alias held by two stores counts twice. For example,
        // stores of 3 and 5 entries give 8.
        int size = 0;
        for (KeyStoreSpi keyStoreSpi : keyStores) {
            size += keyStoreSpi.engineSize();
        }
        return size;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        for (KeyStoreSpi keyStoreSpi : keyStores) {
            // True as soon as any delegate reports a key entry for the alias; false for an empty
            // list.
            if (keyStoreSpi.engineIsKeyEntry(alias)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        for (KeyStoreSpi keyStoreSpi : keyStores) {
            if (keyStoreSpi.engineIsCertificateEntry(alias)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw unsupportedOperation();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        throw unsupportedOperation();
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Clearing first keeps a second load from stacking the same delegates twice.
        keyStores.clear();
        for (Provider provider : Security.getProviders()) {
            for (Provider.Service service : provider.getServices()) {
                if ("KeyStore".equals(service.getType())) {
                    String type = service.getAlgorithm();
                    // Other KeyStore types are skipped. A provider that offers several of the
                    // listed types adds one delegate for each.
                    switch (type) {
                    case "Windows-ROOT":
                    case "Windows-MY":
                    case "KeychainStore":
                    case "JKS":
                        InputStream inputStream;
                        if (type.equals("JKS")) {
                            // Only JKS reads a stream: the caller's stream, or the JRE cacerts
                            // file when the caller passed null. The OS-backed types are loaded
                            // with null.
                            inputStream = (stream != null) ? stream : openDefaultCacerts();
                        } else {
                            inputStream = null;
                        }
                        // A KeyStore service's newInstance yields the provider's KeyStoreSpi. The
                        // constructor parameter is null.
                        KeyStoreSpi keyStoreSpi = (KeyStoreSpi)service.newInstance(null);
                        keyStoreSpi.engineLoad(inputStream, password);
                        keyStores.add(keyStoreSpi);
                        // Called after the delegate is loaded and added, so subclasses can inspect
                        // its entries.
                        logLoadedStore(type, keyStoreSpi);
                        break;
                    }
                }
            }
        }

        // Uses the same lock as addGlobalStore. A global store registered before this block is
        // picked up by addAll; one registered after it is pushed in through latestKeyStore.
        synchronized (CombinedKeyStore.class) {
            latestKeyStore = this;
            if (globalKeyStores != null) {
                keyStores.addAll(globalKeyStores);
            }
        }
    }

    /**
     * The method is called for every loaded keystore. It can be used to do special logging on loaded keystores in sub classes.
     *
     * @param type of the keystore
     * @param keyStore the keystore
     */
    protected void logLoadedStore(@Nonnull String type, @Nonnull KeyStoreSpi keyStore) {

    }

    /**
     * Add a global keystore so it will be used for all instances.
     *
     * @param keyStoreSpi the keystore implementation
     */
    protected static void addGlobalStore(@Nonnull KeyStoreSpi keyStoreSpi) {
        synchronized (CombinedKeyStore.class) {
            // The list is created lazily on the first registration.
            if (globalKeyStores == null) {
                globalKeyStores = new ArrayList<>();
            }
            globalKeyStores.add(keyStoreSpi);
            // Only the latest loaded instance receives the store directly. Other instances see it
            // only after their next engineLoad.
            if (latestKeyStore != null) {
                latestKeyStore.keyStores.add(keyStoreSpi);
            }
        }
    }

}
