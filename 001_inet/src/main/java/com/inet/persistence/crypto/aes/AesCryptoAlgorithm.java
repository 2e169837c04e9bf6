/*
 * Encrypts and decrypts data with AES in GCM mode, using a 256-bit key derived from a password and
 * salt and a 12-byte IV that is either supplied or drawn at random. Writing goes through a
 * buffering GCM stream that appends the 16-byte tag on close, and sequential reading goes through
 * a GCM stream that checks that tag at the end. Random access instead decrypts with plain AES/CTR,
 * using a counter that lines up with GCM's keystream, so any byte offset can be reached without
 * reading from the start, but the tag is not checked there. The key, both parameter specs and the
 * cached EncryptionData are shared by every stream made from one instance, and reset() replaces
 * the IV for all streams created later.
 */
package com.inet.persistence.crypto.aes;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.crypto.CryptoAlgorithm;
import com.inet.persistence.crypto.EncryptionData;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.annotation.SuppressFBWarnings;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of {@link CryptoAlgorithm} for the AES/GCM/NoPadding
 * algorithm.
 */
public class AesCryptoAlgorithm extends CryptoAlgorithm
{

    /**
     * GCM parameters used for encrypting and for sequential decrypting: a 128-bit tag length and
     * the current IV.
     */
    private GCMParameterSpec gcmParameterSpec;

    /**
     * The same IV as the GCM spec, kept as a plain spec so counterIv can build CTR counters from
     * it for random access decryption.
     */
    private IvParameterSpec ivParameterSpec;

    /**
     * PBKDF2-derived AES key, set once in the constructor; reset() keeps it and only replaces the
     * IV.
     */
    private SecretKey secretKey;

    /**
     * Built lazily by getEncryptionData and set back to null by initCiphers, so it always reports
     * the IV currently in use.
     */
    private EncryptionData encryptionData;

    /**
     * @param password the password to decrypt the file.
     * @param salt a custom salt to improve password security.
     * @param iv the initial vector of the data. If null a new iv is generated.
     * @throws GeneralSecurityException if there is no JCE provider available or
     *             it does not support the required ciphers/algorithm
     */
    @SuppressFBWarnings(
                        value = "STATIC_IV",
                        justification = "IV is not static, it's either random generated or part of the input data")
    AesCryptoAlgorithm( char[] password, byte[] salt, byte[] iv ) throws GeneralSecurityException
    {
        // The key must exist before initCiphers below runs; a null IV gets 12 random bytes, the IV
        // length for which the counter built by counterIv matches GCM's own counter.
        secretKey = deriveKey( password, salt );
        if( iv == null )
        {
            iv = new byte[12];
            new SecureRandom().nextBytes( iv );
        }
        // The tag length is 128 bits, which is why every decrypt path strips, skips or leaves
        // behind exactly 16 trailing bytes.
        gcmParameterSpec = new GCMParameterSpec( 128, iv );
        ivParameterSpec = new IvParameterSpec( iv );
        initCiphers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws GeneralSecurityException
    {
        // Draws a fresh random 12-byte IV but keeps the key; streams created earlier keep the spec
        // objects they were given, because the fields are replaced rather than changed.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes( iv );
        gcmParameterSpec = new GCMParameterSpec( 128, iv );
        ivParameterSpec = new IvParameterSpec( iv );
        // initCiphers also clears the cached EncryptionData, so the next getEncryptionData reports
        // the new IV.
        initCiphers();
    }

    /**
     * Builds a CTR decrypt cipher and a GCM encrypt cipher with the current key and IV and then
     * drops them, so a missing provider or a bad key or IV fails here with a checked exception
     * rather than later inside a stream factory that would wrap it in an IllegalStateException.
     */
    @SuppressFBWarnings(
                        value = "CIPHER_INTEGRITY",
                        justification = "Cipher is only used for initialization verification and not activly used to decrypt")
    private void initCiphers() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        Cipher decryptCipher = Cipher.getInstance( "AES/CTR/NoPadding" );
        decryptCipher.init( Cipher.DECRYPT_MODE, secretKey, counterIv( ivParameterSpec, 0 ) );

        Cipher encryptCipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        encryptCipher.init( Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec );
        encryptionData = null;
    }

    /**
     * Compute the AES secret key based on password and salt.
     */
    public static SecretKey deriveKey( char[] password, byte[] salt ) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit output; the raw bytes are
        // rewrapped as an AES key so Cipher accepts them. The same password and salt always give
        // the same key, which is what lets stored data be decrypted again.
        SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" );
        PBEKeySpec spec = new PBEKeySpec( password, salt, 65536, 256 );
        return new SecretKeySpec( factory.generateSecret( spec ).getEncoded(), "AES" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getEncryptingStream( OutputStream target )
    {
        try
        {
            // Uses the IV current at this call; the stream checks its own cipher setup, so
            // failures here are reported as an IllegalStateException.
            return new EncryptingOutputStream( target, secretKey, gcmParameterSpec );
        }
        catch( GeneralSecurityException e )
        {
            // This is possible in theory
            throw new IllegalStateException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RandomAccessRead getDecryptRA( RandomAccessRead source )
    {
        try
        {
            // Passes the plain IV so the reader can decrypt in CTR mode and seek; the GCM tag is
            // not verified on this path.
            return new DecryptingRandomAccessRead( source, secretKey, ivParameterSpec );
        }
        catch( GeneralSecurityException | IOException e )
        {
            // This is possible in theory
            throw new IllegalStateException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(
                        value = "CIPHER_INTEGRITY",
                        justification = "Fallback implementation for certain access requirements, GCM tag authentication is an extra stap in that case.")
    public byte[] decryptBlock( long position, byte[] input, boolean lastInFile ) throws GeneralSecurityException
    {
        // Decrypts a ciphertext slice that starts at any plaintext position without earlier bytes:
        // counterIv picks the counter of the 16-byte block holding position, and the cipher is
        // then advanced to the byte inside that block.
        Cipher cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
        cipher.init( Cipher.DECRYPT_MODE, secretKey, counterIv( ivParameterSpec, position ) );
        // For position 37 the counter is 37/16+2 = 4 and offset is 5, so five dummy bytes use up
        // keystream whose output is discarded, and input[0] is then decrypted with the keystream
        // byte for position 37.
        int offset = (int)( position % 16L );
        if( offset > 0 )
        {
            byte[] skipBytes = new byte[offset];
            cipher.update( skipBytes );
        }
        if( lastInFile )
        {
            // A copy is made, so the caller's array is left alone; the 16 tag bytes are dropped
            // unchecked.
            input = Arrays.copyOf( input, input.length - 16 ); // remove the GCM tag
        }
        // CTR has no padding, so the result is exactly as long as the input.
        return cipher.doFinal( input );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getDecryptingStream( InputStream source )
    {
        try
        {
            // Sequential reads use real GCM decryption, so the tag is checked when the end of the
            // source is reached, and a mismatch (AEADBadTagException, a BadPaddingException) comes
            // out of read as an IOException.
            return new DecryptingInputStream( source, secretKey, gcmParameterSpec );
        }
        catch( GeneralSecurityException e )
        {
            // This is possible in theory
            throw new IllegalStateException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EncryptionData getEncryptionData()
    {
        // Created once per IV and reused until initCiphers clears it on reset().
        if( encryptionData == null )
        {
            encryptionData = EncryptionData.create( "AES/GCM/NoPadding", ivParameterSpec.getIV() );
        }
        return encryptionData;
    }

    /*
     * Derives the CTR IV for the given offset: the iv is padded to 16 bytes and
     * the last four bytes hold the block counter, which starts at 2.
     */
    @SuppressFBWarnings(
                        value = "STATIC_IV",
                        justification = "IV is not static, it's generated by an external function")
    private static IvParameterSpec counterIv( IvParameterSpec iv, long offset )
    {
        // Copying a 12-byte IV into 16 bytes leaves four zero bytes at the end for the big-endian
        // counter. GCM uses counter 1 for the tag and starts the data at 2, so this CTR stream
        // reproduces GCM's ciphertext bytes. For offset 40 the counter is 40/16+2 = 4, the last
        // bytes become 00 00 00 04, and decryption begins with the block that starts at byte 32.
        byte[] counterIv = Arrays.copyOf( iv.getIV(), 16 );
        int counter = (int)( offset / 16L + 2 );
        counterIv[12] = (byte)( counter >> 24 );
        counterIv[13] = (byte)( counter >> 16 );
        counterIv[14] = (byte)( counter >> 8 );
        counterIv[15] = (byte)( counter );
        return new IvParameterSpec( counterIv );
    }

    /**
     * GCM encrypting stream that hands the cipher whole blocks where it can and keeps any partial
     * block in a buffer until more bytes arrive or close() passes it to doFinal, which also
     * appends the 16-byte tag.
     */
    private static class EncryptingOutputStream extends OutputStream
    {

        private OutputStream out;

        private Cipher cipher;

        /**
         * Holds fewer than blockSize pending plaintext bytes between writes; set to null by
         * close(), and every write checks for that.
         */
        private FastByteArrayOutputStream buffer;

        /**
         * The cipher's block size, 16 for AES; the zero branches in the write methods pass bytes
         * straight through for a cipher that reports no block size.
         */
        private int blockSize;

        public EncryptingOutputStream( OutputStream out, SecretKey secretKey, AlgorithmParameterSpec param ) throws GeneralSecurityException
        {
            // Avoids wrapping a target that already buffers; otherwise each 16-byte encrypted
            // block would be a separate write to the target.
            this.out = (out instanceof BufferedOutputStream) ? out : new BufferedOutputStream( out );
            cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, secretKey, param );
            blockSize = cipher.getBlockSize();
            buffer = new FastByteArrayOutputStream( blockSize );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( int b ) throws IOException
        {
            if( buffer == null )
                throw new IOException( "Stream already closed" );
            if( blockSize == 0 )
            {
                byte[] encBlock = cipher.update( new byte[]{ (byte)b } );
                out.write( encBlock );
            }
            else
            {
                // use a buffer for blocks of the correct size
                buffer.write( (byte)b );
                // A single byte completes a block only when it is the blockSize-th pending byte,
                // and the buffer is emptied right after that block is encrypted.
                if( buffer.size() == blockSize )
                {
                    byte[] encBlock = cipher.update( buffer.toByteArray() );
                    out.write( encBlock );
                    buffer.reset();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            if( buffer == null )
                throw new IOException( "Stream already closed" );
            if( blockSize == 0 )
            {
                byte[] encBlock = cipher.update( b, off, len );
                out.write( encBlock );
            }
            else
            {
                // first fill the buffer from a previous write to get a multiple
                // of block size
                if( buffer.size() > 0 && buffer.size() < blockSize )
                {
                    // Example with 16-byte blocks: with 10 bytes pending, a 40-byte write copies 6
                    // to complete one block, the loop below encrypts 32 more, and the last 2 wait
                    // in the buffer.
                    int copy = Math.min( len, blockSize - buffer.size() );
                    buffer.write( b, off, copy );
                    if( buffer.size() == blockSize )
                    {
                        byte[] encBlock = cipher.update( buffer.toByteArray() );
                        out.write( encBlock );
                        buffer.reset();
                    }
                    off += copy;
                    len -= copy;
                }
                // encrypt all blocks of the buffer
                while( len >= blockSize )
                {
                    // Full blocks go straight from the caller's array without a copy into the
                    // buffer.
                    byte[] encBlock = cipher.update( b, off, blockSize );
                    len -= blockSize;
                    off += blockSize;
                    out.write( encBlock );
                }
                // write the rest to the buffer
                if( len > 0 )
                {
                    buffer.write( b, off, len );
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void flush() throws IOException
        {
            // Only flushes the target; up to blockSize-1 pending plaintext bytes and the tag stay
            // unwritten until close().
            out.flush();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException
        {
            try
            {
                // Because buffer is set to null afterwards, a second close only closes the target
                // again and does not finalize twice.
                if( buffer != null )
                {
                    if( buffer.size() > 0 )
                    {
                        out.write( cipher.doFinal( buffer.toByteArray() ) );
                    }
                    else
                    {
                        out.write( cipher.doFinal() ); // even with no data a 16
                                                       // byte tag is added in
                                                       // GCM mode
                    }
                    buffer = null;
                    out.flush();
                }
                out.close();
            }
            catch( IllegalBlockSizeException | BadPaddingException e )
            {
                // Cipher failures during finalizing are reported as IOException, as the
                // OutputStream contract allows.
                throw new IOException( e );
            }
        }
    }

    /**
     * Sequential decrypting stream that reads the source one block at a time into inputBuffer and
     * serves bytes from decryptedBuffer; a read shorter than a block marks the end and goes
     * through doFinal, which in GCM mode checks the tag. Given an IvParameterSpec it decrypts in
     * CTR mode and keeps one extra block of lookahead in inputBuffer.
     */
    private static class DecryptingInputStream extends InputStream
    {

        private Cipher cipher;

        private InputStream source;

        private int blockSize;

        /**
         * Plaintext returned by the last cipher call; bufferPos is the next unread index in it.
         */
        private byte[] decryptedBuffer;

        private byte[] inputBuffer;

        private int bufferPos = 0;

        /**
         * True only until the first block is read, telling the first read to fill the whole buffer
         * including the lookahead block.
         */
        private boolean ctrMode = false;

        /**
         * Number of lookahead bytes kept after the current block in inputBuffer: 0 in GCM mode, 16
         * in CTR mode.
         */
        private int ivLength = 0;

        /**
         * Set once doFinal has run; after the remaining decrypted bytes are served, reads report
         * end of stream.
         */
        private boolean finished = false;

        @SuppressFBWarnings(
                            value = "CIPHER_INTEGRITY",
                            justification = "Fallback implementation for certain access requirements, GCM tag authentication is the default.")
        public DecryptingInputStream( InputStream source, SecretKey secretKey, AlgorithmParameterSpec param ) throws GeneralSecurityException
        {
            this.source = source;
            if( param instanceof GCMParameterSpec )
            {
                cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
                cipher.init( Cipher.DECRYPT_MODE, secretKey, param );
            }
            else if( param instanceof IvParameterSpec )
            {
                cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
                // CTR decryption starts with the counter for offset 0, so it produces the same
                // plaintext as GCM would.
                cipher.init( Cipher.DECRYPT_MODE, secretKey, counterIv( (IvParameterSpec)param, 0 ) );
                ctrMode = true;
                ivLength = 16;
            }
            blockSize = cipher.getBlockSize();
            inputBuffer = new byte[blockSize + ivLength]; // make room for the
                                                          // next ivLength bytes,
                                                          // which are already
                                                          // part of the source
                                                          // data
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read() throws IOException
        {
            // Loops because update may return no plaintext or null, as a GCM decrypt cipher can
            // while it holds data back for the tag check; a null buffer keeps the loop going until
            // bytes or the end arrive.
            while( decryptedBuffer == null || (bufferPos >= decryptedBuffer.length) )
            {
                if( finished )
                    return -1;

                if( ivLength > 0 && !ctrMode )
                {
                    System.arraycopy( inputBuffer, blockSize, inputBuffer, 0, ivLength ); // first
                                                                                          // fill
                                                                                          // excess
                                                                                          // data
                                                                                          // from
                                                                                          // last
                                                                                          // block
                }

                // In GCM mode each read fills slots 0 to 15; in CTR mode the first read fills the
                // whole buffer, and later reads land after the moved lookahead.
                int bytesRead = IOFunctions.readCompletely( source, inputBuffer, ctrMode ? 0 : ivLength, ctrMode ? inputBuffer.length : blockSize );
                ctrMode = false;

                // A short read means the source is exhausted. When the source length is a multiple
                // of 16, the last full block still goes through update and the next read returns
                // 0, so doFinal() is then called without input.
                if( bytesRead < blockSize )
                {
                    // use doFinal to get all padding data
                    try
                    {
                        decryptedBuffer = bytesRead > 0 ? cipher.doFinal( inputBuffer, 0, bytesRead ) : cipher.doFinal();
                        // blockSize is reused as the length of the final buffer so that
                        // read(byte[],int,int) can tell when that buffer has been drained.
                        blockSize = decryptedBuffer.length;
                        bufferPos = 0;
                        finished = true;
                    }
                    catch( IllegalBlockSizeException | BadPaddingException e )
                    {
                        throw new IOException( e );
                    }
                    // An empty final result means there is nothing more to return.
                    if( decryptedBuffer.length == 0 )
                        return -1;
                }
                else
                {
                    decryptedBuffer = cipher.update( inputBuffer, 0, Math.min( bytesRead, blockSize ) );
                    bufferPos = 0;
                }
            }
            // Masking keeps the result in 0 to 255, so a 0xFF byte is not mistaken for the end
            // marker -1.
            return decryptedBuffer[bufferPos++] & 0xFF;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            // Keeps filling until len bytes are copied or the source ends, so it can span many
            // blocks in one call; it returns -1 only when finished and nothing was copied in this
            // call, and 0 for a zero len.
            int length = 0;
            while( length < len )
            {
                // first deliver the rest of the current decrypted block
                if( decryptedBuffer != null && bufferPos != blockSize && bufferPos != decryptedBuffer.length )
                {
                    int copy = Math.min( decryptedBuffer.length - bufferPos, len - length );
                    System.arraycopy( decryptedBuffer, bufferPos, b, off + length, copy );
                    bufferPos += copy;
                    length += copy;
                    continue;
                }
                if( finished )
                {
                    return length == 0 ? -1 : length;
                }

                if( ivLength > 0 && !ctrMode )
                {
                    System.arraycopy( inputBuffer, blockSize, inputBuffer, 0, ivLength ); // first
                                                                                          // fill
                                                                                          // excess
                                                                                          // data
                                                                                          // from
                                                                                          // last
                                                                                          // block
                }
                int bytesRead = IOFunctions.readCompletely( source, inputBuffer, ctrMode ? 0 : ivLength, ctrMode ? inputBuffer.length : blockSize );
                if( bytesRead < blockSize )
                {
                    try
                    {
                        decryptedBuffer = bytesRead > 0 ? cipher.doFinal( inputBuffer, 0, bytesRead ) : cipher.doFinal();
                        blockSize = decryptedBuffer.length;
                        finished = true;
                    }
                    catch( IllegalBlockSizeException | BadPaddingException e )
                    {
                        throw new IOException( e );
                    }
                }
                else
                {
                    // For the first CTR read the length leaves out the trailing lookahead block;
                    // otherwise at most one block is decrypted.
                    decryptedBuffer = cipher.update( inputBuffer, 0, Math.min( ctrMode ? bytesRead - blockSize : bytesRead, blockSize ) );
                    // A null from update means no output yet; making it an empty array lets the
                    // copy below treat it as zero bytes.
                    if( decryptedBuffer == null )
                    {
                        decryptedBuffer = new byte[0];
                    }
                }
                ctrMode = false;

                // A freshly decrypted buffer is copied from its start, and bufferPos records how
                // much of it this call used, so the next call resumes there.
                int copy = Math.min( decryptedBuffer.length, len - length );
                System.arraycopy( decryptedBuffer, 0, b, off + length, copy );
                bufferPos = copy;
                length += copy;
            }
            return length;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException
        {
            // Only closes the source; a stream closed before its end never reaches doFinal, so the
            // tag is not checked in that case.
            source.close();
        }

    }

    /**
     * Implementation of a {@link RandomAccessRead} for decrypting data read
     * from a underlying {@link RandomAccessRead}. Compared to a
     * {@link DecryptingInputStream} this has a disadvantage when used in a
     * multi-thread context, but it is supporting seek operations on the
     * underlying random access.
     */
    public static class DecryptingRandomAccessRead extends RandomAccessRead
    {

        private RandomAccessRead source;

        private Cipher cipher;

        private byte[] decryptedBuffer;

        private byte[] inputBuffer;

        /**
         * Index of the next byte in decryptedBuffer, which always starts at a 16-byte boundary of
         * the plaintext.
         */
        private int bufferPos = 0;

        /**
         * Plaintext offset of the next byte to return; used for the end check and by the fast path
         * in seek.
         */
        private long position = 0L;

        private boolean finished = false;

        /**
         * Kept together with ivSpec so seek can restart the cipher with the counter for any block.
         */
        private SecretKey secretKey;

        private IvParameterSpec ivSpec;

        /**
         * Ciphertext length without the 16-byte tag, fixed at construction; reads never return
         * bytes at or beyond it.
         */
        private long dataEnd;

        @SuppressFBWarnings(
                            value = "CIPHER_INTEGRITY",
                            justification = "Fallback implementation for certain access requirements, GCM tag authentication is an extra stap in that case.")
        public DecryptingRandomAccessRead( RandomAccessRead source, SecretKey secretKey, IvParameterSpec ivSpec )
                throws GeneralSecurityException, IOException
        {
            this.source = source;
            this.secretKey = secretKey;
            this.ivSpec = ivSpec;
            cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
            cipher.init( Cipher.DECRYPT_MODE, secretKey, counterIv( ivSpec, 0 ) );

            // One cipher block, so each source read lines up with exactly one counter value.
            inputBuffer = new byte[cipher.getBlockSize()];
            dataEnd = source.length() - 16;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException
        {
            source.close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long length() throws IOException
        {
            return source.length() - 16; // remove the 16 byte AesGcm tag
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            int length = 0;
            // With a 116-byte source, dataEnd is 100: at position 90 a request for 32 bytes is cut
            // to 10, and at position 100 the call returns -1 at once.
            if( position + len > dataEnd )
            {
                len = (int)( dataEnd - position );
                if( len <= 0 )
                    return -1;
            }
            while( length < len )
            {
                // first deliver the rest of the current decrypted block
                if( decryptedBuffer != null && bufferPos != decryptedBuffer.length )
                {
                    int copy = Math.min( decryptedBuffer.length - bufferPos, len - length );
                    System.arraycopy( decryptedBuffer, bufferPos, b, off + length, copy );
                    bufferPos += copy;
                    length += copy;
                    position += copy;
                    continue;
                }

                // no padding and data lengths is always multiple of blockSize => always read blocks completely
                int bytesRead = source.readCompletely( inputBuffer );
                if( bytesRead <= 0 )
                {
                    // No more source bytes: whatever was copied so far is returned, or -1 if
                    // nothing was.
                    return length == 0 ? -1 : length;
                }
                // A partial block can only be the final bytes of the source; doFinal decrypts it,
                // and without padding the output keeps the same length.
                if( bytesRead < inputBuffer.length )
                {
                    try
                    {
                        decryptedBuffer = cipher.doFinal( inputBuffer, 0, bytesRead );
                    }
                    catch( IllegalBlockSizeException | BadPaddingException e )
                    {
                        throw new IOException( e );
                    }
                }
                else
                {
                    decryptedBuffer = cipher.update( inputBuffer, 0, bytesRead );
                }

                // Decrypted tag bytes may end up in the buffer, but the clamp above stops them
                // from being returned.
                int copy = Math.min( decryptedBuffer.length, len - length );
                System.arraycopy( decryptedBuffer, 0, b, off + length, copy );
                bufferPos = copy;
                length += copy;
                position += copy;
            }
            return length;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read() throws IOException
        {
            // Same end rule as the array read: the tag bytes past dataEnd are never returned.
            if( position >= dataEnd )
                return -1;

            while( decryptedBuffer == null || (bufferPos == decryptedBuffer.length) )
            {
                if( finished )
                    return -1;

                int bytesRead = source.readCompletely( inputBuffer );

                if( bytesRead <= 0 )
                {
                    // use doFinal to get all padding data
                    try
                    {
                        // With nothing left to read, doFinal() releases any remaining output and
                        // marks the end.
                        decryptedBuffer = cipher.doFinal();
                        bufferPos = 0;
                        finished = true;
                    }
                    catch( IllegalBlockSizeException | BadPaddingException e )
                    {
                        throw new IOException( e );
                    }
                    if( decryptedBuffer.length == 0 )
                        return -1;
                }
                else
                {
                    decryptedBuffer = cipher.update( inputBuffer, 0, bytesRead );
                    bufferPos = 0;
                }
            }
            // position advances once per returned byte, keeping the end check and seek in step
            // with bufferPos.
            position++;
            return decryptedBuffer[bufferPos++] & 0xFF;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void seek( long offset ) throws IOException
        {
            // Offsets up to the source length minus one are accepted, so a position inside the tag
            // is allowed; reads from there return -1 because position is at or past dataEnd.
            if( offset < 0 )
                throw new IllegalArgumentException( "Invalid offset" );
            if( offset >= length() + 16 )
                throw new IllegalArgumentException( "Invalid offset" );

            int blockOffset = (int)( offset % 16L );
            // Fast path: the target lies in the block already decrypted and that block is not used
            // up, so only bufferPos moves. This works because decryptedBuffer always starts at the
            // block boundary of position.
            if( decryptedBuffer != null //
                && ((offset / 16L) == (position / 16L)) // same block
                && !finished // not after the final block
                && decryptedBuffer != null && bufferPos < decryptedBuffer.length )
            {
                // we can skip to the target if in the same decrypted buffer only
                bufferPos = blockOffset;
                position = offset;
                return;
            }
            // inform the source
            bufferPos = blockOffset;
            // Otherwise the source moves to the exact offset and the cipher restarts with that
            // block's counter, since CTR needs only the block's counter and no earlier data.
            source.seek( offset );
            IvParameterSpec counterIv = counterIv( ivSpec, offset );
            try
            {
                cipher.init( Cipher.DECRYPT_MODE, secretKey, counterIv );

                position = offset;
                // For an offset on a block boundary no buffer is kept, and the next read fetches
                // that block.
                decryptedBuffer = null;
                // skip bytes in the decrypted block
                if( blockOffset > 0 )
                {
                    // For offset 37: counter 4 and blockOffset 5. Slots 0 to 4 are zero-filled,
                    // bytes 37 to 47 are read into slots 5 to 15, the whole block is decrypted,
                    // and bufferPos 5 skips the five meaningless outputs. The source then sits at
                    // 48, a block boundary, so later reads stay aligned.
                    Arrays.fill( inputBuffer, 0, blockOffset, (byte)0 );
                    source.readCompletely( inputBuffer, blockOffset, inputBuffer.length - blockOffset );
                    decryptedBuffer = cipher.update( inputBuffer );
                }
                // The cipher was restarted, so an earlier doFinal no longer ends the data.
                finished = false;
            }
            catch( InvalidKeyException | InvalidAlgorithmParameterException e )
            {
                // This is possible in theory
                throw new IllegalStateException( e );
            }
        }

    }

}
