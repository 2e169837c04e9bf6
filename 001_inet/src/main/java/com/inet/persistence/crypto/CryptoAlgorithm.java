package com.inet.persistence.crypto;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * A encryption and decryption algorithm.
 */
public abstract class CryptoAlgorithm {

    /**
     * Reset the current crypto. This is used before a new encryption is started.
     *
     * @throws GeneralSecurityException if a reset call on {@link javax.crypto.Cipher} fails
     */
    public abstract void reset() throws GeneralSecurityException;

    /**
     * Wrapper the given stream to encrypt all inputs.
     *
     * @param out the target stream.
     * @return out or a new stream wrapper
     */
    public abstract OutputStream getEncryptingStream( OutputStream out );

    /**
     * Decrypt the given source stream. Each read will return the encrypted location.
     *
     * @param source the source
     * @return a wrapper the location of the stream means reading on location 123 will read encrypted data from the source on location 123
     */
    public abstract RandomAccessRead getDecryptRA( RandomAccessRead source );

    /**
     * Return the encryption data of this Algorithm. There should be no encrypted data added to this information
     *
     * @return the EncryptionData instance
     */
    public abstract EncryptionData getEncryptionData();

    /**
     * Wrap the given stream to decrypt all data read from it.
     *
     * @param source the source stream.
     * @return a new stream wrapper
     */
    public InputStream getDecryptingStream( InputStream source ) {
        // The source stream is wrapped as a RandomAccessRead that cannot seek. This only works
        // with decryptors that read sequentially; any seek throws IllegalStateException.
        return new RandomAccessReadInputStream( getDecryptRA( new InputStreamRandomAccessRead( source ) ) );
    }

    /**
     * This method can decode a block on a random access position. The returned block can differ in size to requested. It does not allow
     * to decode a ending before the file is completly written.<br>
     * This function is a simplified variant of {@link #getDecryptRA(RandomAccessRead)} since it will init a stream to decode only the
     * requested block with the given length.
     *
     * @param offset the offset
     * @param block  the encrypted data to decode
     * @param last   true if the block is the last block of the encrypted data stream
     * @return the decrypted data
     * @throws GeneralSecurityException if a {@link javax.crypto.Cipher} call fails
     */
    public byte[] decryptBlock( long offset, byte[] block, boolean last ) throws GeneralSecurityException {
        // The block reader reports absolute positions. For example, offset 4096 with a 16-byte
        // block gives length() 4112, and seek(4096) lands on block index 0, so the decryptor sees
        // the block where it sits in the whole stream.
        try (RandomAccessRead bar = new ByteArrayRandomAccessRead( block, offset )) {
            try (RandomAccessRead ra = getDecryptRA( bar )) {
                // The read must start at the block's position, not at 0, or the decryptor would
                // work from the wrong stream position.
                ra.seek( offset );
                // The output buffer has the same size as the encrypted input block.
                byte[] target = new byte[block.length];
                int count = 0;
                int n;
                while( count < target.length && (n = ra.read( target, count, target.length - count )) > 0 ) {
                    count += n;
                }
                return count == target.length ? target : Arrays.copyOf( target, count );
            }
        } catch( IOException e ) {
            // IOException is wrapped unchecked because this method declares only
            // GeneralSecurityException.
            throw new IllegalStateException( e );
        }

    }

    /**
     * Check if the encryption supports a random access reading. If this method returns false only {@link #decryptBlock(long, byte[], boolean)}
     * will return a valid result for a random position.
     *
     * @return true if a random position read will return the correct data
     */
    public boolean supportsRandomAccess() {
        // Subclasses that can only decrypt from the start override this to return false.
        return true;
    }

    /**
     * Random access reader on a byte array block that starts at a given offset.
     */
    private static class ByteArrayRandomAccessRead extends RandomAccessRead {

        private byte[] data;

        /**
         * Index into data, relative to offset, not an absolute position.
         */
        private int position;

        private long offset;

        /**
         * Create a new reader
         *
         * @param data the data start with position 0
         * @param offset a offset on which the data block starts
         */
        public ByteArrayRandomAccessRead( byte[] data, long offset ) {
            this.data = data;
            this.offset = offset;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            // nothing to do here
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long length() throws IOException {
            // The end position is absolute: the block's start offset plus its length.
            return offset + data.length;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            // Past the block end, reads return -1 like an exhausted InputStream.
            if( position >= data.length ) {
                return -1;
            }
            len = Math.min( len, data.length - position );
            System.arraycopy( data, position, b, off, len );
            position += len;
            return len;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read() throws IOException {
            if( position >= data.length ) {
                return -1;
            }
            return data[position++] & 0xFF;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void seek( long pos ) throws IOException {
            // Turns an absolute position into an array index. A position past the block end makes
            // later reads return -1.
            this.position = (int)(pos - offset);
        }
    }

    /**
     * This wrapper will prevent seeking, in turn this will restrict the reading on a {@link InputStream}.
     */
    private static class InputStreamRandomAccessRead extends RandomAccessRead {

        private InputStream stream;
        /**
         * Taken from available(), which counts only the bytes readable without blocking, not
         * necessarily the whole stream.
         */
        private int length;

        /**
         * Create a stream wrapper.
         *
         * @param stream the stream to wrap.
         */
        public InputStreamRandomAccessRead( InputStream stream ) {
            this.stream = stream;
            try {
                this.length = stream.available();
            } catch( IOException e ) {
                // -1 marks the length as unknown; length() asks available() again later.
                this.length = -1; // unknown
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            stream.close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long length() throws IOException {
            if( length < 0 ) {
                length = stream.available();
            }
            return length;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read( byte[] buffer, int off, int len ) throws IOException {
            return stream.read( buffer, off, len );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read() throws IOException {
            return stream.read();
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void seek( long pos ) throws IOException {
            // Seeking always fails, so anything read through this wrapper must be consumed
            // strictly in order.
            throw new IllegalStateException( "Seek is not available with a stream wrapper" );
        }
    }
}
