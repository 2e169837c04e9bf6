/*
 * Overrides the load hook of CombinedKeyStore to log each loaded store when the config logger has
 * debug enabled. CombinedProvider registers this class as the implementation of the Combined
 * keystore type. It also calls the hook directly for certificates added from a file or URL.
 */
package com.inet.http.security;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * A CombinedKeyStore with logging for loaded certificates.
 */
public class DebugCombinedKeyStore extends CombinedKeyStore {

    @Override
    protected void logLoadedStore(@Nonnull String type, @Nonnull KeyStoreSpi keyStore) {
        final Logger logger = LogManager.getConfigLogger();
        if (logger.isDebug()) {
            final ForkJoinPool commonPool = ForkJoinPool.commonPool();
            // Runs on the common ForkJoinPool, so loading does not wait for the alias walk. The
            // log line may therefore appear after engineLoad has returned.
            commonPool.execute(() -> {
                StringBuilder log = new StringBuilder();
                log.append(type).append('\n');
                Enumeration<String> aliases = keyStore.engineAliases();
                while (aliases.hasMoreElements()) {
                    Certificate certificate = keyStore.engineGetCertificate(aliases.nextElement());
                    // Entries with no certificate, or with a non-X.509 certificate, are left out
                    // of the log.
                    if (certificate instanceof X509Certificate) {
                        X509Certificate x509Certificate = (X509Certificate)certificate;
                        log.append('\t').append(x509Certificate.getIssuerX500Principal()).append('\n');
                    }
                }

                logger.debug(log);
            });
        }
    }

}
