/*
 * Supplies AesCryptoAlgorithm instances for the single algorithm name AES/GCM/NoPadding, matching
 * both plain names and stored EncryptionData by exact string comparison.
 */
package com.inet.persistence.crypto.aes;

import com.inet.persistence.crypto.CryptoAlgorithm;
import com.inet.persistence.crypto.CryptoAlgorithmFactory;
import com.inet.persistence.crypto.EncryptionData;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;

/**
 * {@link CryptoAlgorithmFactory} for the AES/GCM/NoPadding algorithm.
 */
public class AesCryptoAlgorithmFactory implements CryptoAlgorithmFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "AES/GCM/NoPadding";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports( String algorithm )
    {
        return "AES/GCM/NoPadding".equals( algorithm );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports( EncryptionData encryptionData )
    {
        return supports( encryptionData.getAlgorithm() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CryptoAlgorithm create( char[] password, byte[] salt, byte[] customData ) throws GeneralSecurityException
    {
        // customData becomes the IV: null makes the algorithm draw a random 12-byte IV for new
        // data, while a stored IV lets existing data be decrypted.
        return new AesCryptoAlgorithm( password, salt, customData );
    }

}
