package com.inet.http.security;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;

import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Provides a combined keystore.
 */
public class CombinedProvider extends Provider {

    static {
        // register the combined keystore as trust store type for the whole JVM if none is set
        if (System.getProperty("javax.net.ssl.trustStoreType") == null) {
            // The provider is registered before the property is set, so the "Combined" type can be
            // resolved once default trust managers read it. An explicitly configured trust store
            // type is left untouched.
            Security.addProvider(new CombinedProvider());
            System.setProperty("javax.net.ssl.trustStoreType", CombinedKeyStore.TYPE);
        }
    }

    private CombinedProvider() {
        super("CombinedKeystore", 1.0, "Combined keystore provider");

        // KeyStore requests for the combined type create the logging subclass, not the plain
        // CombinedKeyStore.
        put("KeyStore." + CombinedKeyStore.TYPE, DebugCombinedKeyStore.class.getName());
    }

    /**
     * Get type description of keystore.
     *
     * @return keytore type name
     */
    public static @Nonnull String getKeystoreType() {
        return CombinedKeyStore.TYPE;
    }

    /**
     * Add certificates to the combined keystore.
     *
     * @param certificatesFileOrURL the file or the url to load certificate from
     */
    @SuppressWarnings("resource")
    public static void addCertificates(@Nonnull String certificatesFileOrURL) {
        try {
            byte[] buffer = IOFunctions.getFileBuffer(IOFunctions.getURLFromString(certificatesFileOrURL));
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(new FastByteArrayInputStream(buffer));

            // find the keystores loaded with JKS so we can add the certificates to this single keystore and then tell the combined provider about this keystore
            for (Provider provider : Security.getProviders()) {
                for (Provider.Service service : provider.getServices()) {
                    if ("KeyStore".equals(service.getType())) {
                        switch (service.getAlgorithm()) {
                            case "JKS":
                                // Uses the first provider offering JKS. engineLoad(null, null)
                                // starts an empty store that holds only the given certificates. If
                                // no provider offers JKS, the method adds nothing and returns
                                // normally.
                                KeyStoreSpi keyStoreSpi = (KeyStoreSpi)service.newInstance(null);
                                keyStoreSpi.engineLoad(null, null);
                                for (Certificate certificate : certificates) {
                                    // The subject DN is the alias, so a later certificate with the
                                    // same subject replaces an earlier one.
                                    keyStoreSpi.engineSetCertificateEntry(((X509Certificate)certificate).getSubjectX500Principal().getName(), certificate);
                                }
                                // Instances loaded after this call get the store, and so does the
                                // most recently loaded instance.
                                CombinedKeyStore.addGlobalStore(keyStoreSpi);
                                new DebugCombinedKeyStore().logLoadedStore(certificatesFileOrURL, keyStoreSpi);
                                return;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, such as an unreadable source or unparsable certificates, is rethrown
            // through ErrorCode.throwAny.
            throw ErrorCode.throwAny(e);
        }
    }
}
