package com.inet.persistence.crypto;

import com.inet.plugin.NamedExtension;

import java.security.GeneralSecurityException;

/**
 * A factory that can process the {@link EncryptionData} and generate a {@link CryptoAlgorithm}.
 */
public interface CryptoAlgorithmFactory extends NamedExtension {

    /**
     * Return if the given transformation name is supported. A transformation is a String like "AES/CBC/PKC5Padding".
     *
     * @param transformation a transformation that is understandable by {@link javax.crypto.Cipher#getInstance(String)}
     * @return true if supported and can be used by this factory.
     */
    boolean supports( String transformation );

    /**
     * Return if data is encrypted with the method support by this factory.
     *
     * @param data the encryption data detected in a file.
     * @return true if the data implements the algorithm called in this of this factory.
     */
    boolean supports( EncryptionData data );

    /**
     * Create a crypto algorithm to decrypt and encrypt data based on the given password and salt.
     *
     * @param password   the password never null
     * @param salt       the salt add to password and never null
     * @param customData custom data of the factory that generated the EncryptionData
     * @return the algorithm never null
     * @throws GeneralSecurityException if a security error occur
     */
    CryptoAlgorithm create( char[] password, byte[] salt, byte[] customData ) throws GeneralSecurityException;
}
