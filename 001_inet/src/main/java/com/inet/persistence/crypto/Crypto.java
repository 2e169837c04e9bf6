package com.inet.persistence.crypto;

import com.inet.persistence.crypto.aes.AesCryptoAlgorithmFactory;
import com.inet.plugin.ServerPluginManager;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Picks a CryptoAlgorithmFactory registered with the plugin manager and falls back to the built-in
 * AES factory when none fits.
 */
public class Crypto {

    private static final AesCryptoAlgorithmFactory defaultFactory = new AesCryptoAlgorithmFactory();

    /**
     * Return a {@link CryptoAlgorithm} instance for the given parameters and method specified in {@link EncryptionData}.
     * <p>
     * If no {@link CryptoAlgorithmFactory} can be found, <code>null</code> is returned.
     *
     * @param password the password
     * @param salt the salt
     * @param data   the EncryptionData from a file or null if the data should encrypted
     * @return the instance, or null if no factory supports the algorithm
     * @throws GeneralSecurityException if a algorithm is loaded but it cannot inited.
     */
    public static @Nullable CryptoAlgorithm create( char @Nonnull [] password, byte @Nonnull [] salt, @Nullable EncryptionData data ) throws GeneralSecurityException {
        // The list is extended with add() here, so the plugin manager must return a mutable list.
        List<CryptoAlgorithmFactory> factories = ServerPluginManager.getInstance().get( CryptoAlgorithmFactory.class );
        // The AES factory is always a candidate, after the plugin factories.
        if ( !factories.contains( defaultFactory ) ) {
            factories.add( defaultFactory );
        }
        // With no header data, or no algorithm in it, the default factory's name is used, so new
        // encryption uses AES unless a plugin claims that name.
        String algorithmName = data == null || data.getAlgorithm() == null ? defaultFactory.getExtensionName() : data.getAlgorithm();
        // The name is matched with supports(String), not supports(EncryptionData); the first
        // factory in list order wins.
        Optional<CryptoAlgorithmFactory> factory = factories.stream().filter( f -> f.supports( algorithmName ) ).findFirst();
        if ( factory.isEmpty() ) {
            return null;
        }
        // Null custom data tells the factory that a new encryption is being set up.
        return factory.get().create( password, salt, data == null ? null : data.getCustomData() );
    }

    /**
     * Return a {@link CryptoAlgorithm} instance for the given parameters and method specified as transformation.
     * <p>
     * If no {@link CryptoAlgorithmFactory} can be found, <code>null</code> is returned.
     *
     * @param password the password
     * @param salt the salt
     * @param transformation the transformation as used by {@link javax.crypto.Cipher}
     * @return the instance, or null if no factory supports the transformation
     * @throws GeneralSecurityException if a algorithm is loaded but it cannot inited.
     */
    public static @Nullable CryptoAlgorithm create( char @Nonnull [] password, byte @Nonnull [] salt, @Nonnull String transformation ) throws GeneralSecurityException {
        if ( transformation == null || transformation.isEmpty() ) {
            throw new IllegalArgumentException( "Transformation must not ne empty" );
        }
        List<CryptoAlgorithmFactory> factories = ServerPluginManager.getInstance().get( CryptoAlgorithmFactory.class );
        // Unlike the EncryptionData overload, the default factory is always appended last, so
        // plugin factories are asked first.
        factories.add( defaultFactory );

        Optional<CryptoAlgorithmFactory> factory = factories.stream().filter( f -> f.supports( transformation ) ).findFirst();
        if ( factory.isEmpty() ) {
            return null;
        }
        return factory.get().create( password, salt, null );
    }

    /**
     * Return list of supported algorithms.
     *
     * @return the list of all known algorithms
     */
    public static @Nonnull List<String> getSupportedAlgorithms() {
        List<CryptoAlgorithmFactory> factories = ServerPluginManager.getInstance().get( CryptoAlgorithmFactory.class );
        // The default factory's name is always listed, after those of the plugins.
        factories.add( defaultFactory );
        return factories.stream()
                        .map( f -> f.getExtensionName() )
                        .collect( Collectors.toList() );
    }
}
