/*
 * Wraps a persistence entry so that values written through it are stored as a header followed by
 * encrypted data, and values read from it are decrypted when such a header is found, else returned
 * unchanged. The password and salt given at construction are consumed by the first read or write,
 * which builds the crypto algorithm and then clears them; later calls reuse that algorithm and the
 * encrypted flag. Reading paths detect the header with EncryptionData, skip it and decrypt the
 * rest; writing paths emit the algorithm's header ahead of the encrypting stream. Path, child,
 * delete, move and timestamp operations pass straight to the wrapped entry.
 */
package com.inet.persistence.crypto;

import com.inet.error.ErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EncryptedPersistenceEntry extends PersistenceEntry {

    private PersistenceEntry entry;
    /**
     * Set only by initCrypto, so it stays null until the first read or write call.
     */
    private CryptoAlgorithm cryptoAlgorithm;
    /**
     * True once a read found a valid header or once getOutputStream has been called; while false,
     * reads return the stored bytes unchanged.
     */
    private boolean encrypted = false;
    /**
     * Non-null only until initCrypto runs; each read or write checks it to decide whether the
     * algorithm still has to be created.
     */
    private char[] password;
    private byte[] salt;

    public EncryptedPersistenceEntry( PersistenceEntry entry, char[] password, byte[] salt ) {
        this.entry = entry;
        this.password = password;
        this.salt = salt;
    }

    /**
     * Create the crypto algorithm for the given header data and clear the password and salt afterwards.
     *
     * @param data the header data read from the entry or null for new encryption
     */
    private void initCrypto( EncryptionData data ) {
        try {
            // With null data Crypto.create falls back to its default factory, which is the case
            // for a new encryption; with a parsed header the stored algorithm and custom data
            // choose the factory.
            cryptoAlgorithm = Crypto.create( password, salt, data );
            this.encrypted = data != null && data.isEncrypted();
        } catch( GeneralSecurityException e ) {
            ErrorCode.throwAny( e );
        } finally {
            // Cleared in finally so the secret is dropped even when creation fails; a later call
            // then finds password null and does not retry creation.
            password = null;
            salt = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPath() {
        return entry.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull PersistenceEntry resolve( @Nonnull String path ) throws NullPointerException, IllegalArgumentException {
        return entry.resolve( path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceEntry getParent() {
        return entry.getParent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        return entry.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<@Nonnull PersistenceEntry> getChildren() {
        return entry.getChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString() {
        byte[] bytes = getBytes();
        return bytes != null ? new String( bytes, StandardCharsets.UTF_8 ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setString( @Nonnull String value ) throws NullPointerException {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes() {
        byte[] bytes = entry.getBytes();
        if( bytes == null ) {
            return null;
        }
        // Only the first call parses the header; the finally block runs initCrypto even if parsing
        // fails, in which case data is still null and a default algorithm is built.
        if( password != null ) {
            EncryptionData data = null;
            try (InputStream in = new ByteArrayInputStream( bytes )) {
                data = EncryptionData.get( in );
            } catch( IOException e ) {
                ErrorCode.throwAny( e );
            } finally {
                initCrypto( data );
            }
        }
        if( !encrypted ) {
            return bytes;
        }
        int headerSize = cryptoAlgorithm.getEncryptionData().getHeaderSize();

        try {
            // Only the bytes after the header are decrypted, as one last block starting at offset
            // 0; for example 100 stored bytes with a 40-byte header pass bytes 40 to 99 to
            // decryptBlock.
            return cryptoAlgorithm.decryptBlock( 0, Arrays.copyOfRange( bytes, headerSize, bytes.length ), true );
        } catch( GeneralSecurityException e ) {
            // log instead of throwing a exception
            LogManager.getConfigLogger().error( e );
            return null; // without data we continue
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RandomAccessRead getRandomAccessRead() {
        RandomAccessRead ra = entry.getRandomAccessRead();
        if( ra == null ) {
            return null;
        }
        if( password != null ) {
            EncryptionData data = null;
            // The true flag makes closing this stream seek ra back to 0 instead of closing it, so
            // ra stays usable after the header is parsed.
            try (InputStream ris = new RandomAccessReadInputStream( ra, true )) {
                data = EncryptionData.get( ris );
            } catch( IOException e ) {
                // On a read error ra is closed here, because this method would otherwise return
                // without handing it to anyone.
                try {
                    ra.close();
                } catch( IOException e1 ) {
                    // ignore
                }
                throw ErrorCode.throwAny( e );
            }
            initCrypto( data );
            try {
                // Rewinds ra after the header read; OffsetRandomAccessRead later seeks past the
                // header itself when the content is encrypted.
                ra.seek( 0 );
            } catch( IOException e ) {
                //ignore seek on error should not happen
            }
        }
        if( !encrypted ) {
            return ra;
        }
        // The offset wrapper hides the header so the decrypting reader sees position 0 at the
        // first encrypted byte.
        return cryptoAlgorithm.getDecryptRA( new OffsetRandomAccessRead( ra, cryptoAlgorithm.getEncryptionData().getHeaderSize() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBytes( byte @Nullable [] value ) throws NullPointerException {
        if( value == null ) {
            // Null is rejected before getOutputStream is called, so nothing is written for a null
            // value.
            throw new NullPointerException();
        }
        try (OutputStream os = getOutputStream()) {
            os.write( value );
        } catch( IOException e ) {
            ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() {
        InputStream in = entry.getInputStream();
        if( in == null ) {
            return null;
        }
        boolean unread = true;
        if( password != null ) {
            EncryptionData data = null;
            try {
                // EncryptionData.get needs mark and reset to rewind when no header is present, so
                // a stream without mark support is buffered first.
                if( !in.markSupported() ) {
                    in = new BufferedInputStream( in );
                }
                data = EncryptionData.get( in );
                // After parsing, the stream sits after the header, or back at the start if none
                // was found, so no skip is needed below.
                unread = false;
            } catch( IOException e ) {
                ErrorCode.throwAny( e );
            } finally {
                initCrypto( data );
            }
        }
        if( !encrypted ) {
            return in;
        } else if( unread ) {
            try {
                int headerSize = cryptoAlgorithm.getEncryptionData().getHeaderSize();
                // skip may return fewer bytes than asked; a short skip is treated as an error
                // rather than decrypting from inside the header.
                if( in.skip( headerSize ) < headerSize ) {
                    throw new IOException( "Decryption error: Cannot skip header data" );
                }
            } catch( IOException e ) {
                ErrorCode.throwAny( e );
            }
        }
        return cryptoAlgorithm.getDecryptingStream( in );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInputStream( @Nonnull InputStream value ) throws NullPointerException {
        try (OutputStream os = getOutputStream()) {
            IOFunctions.copyData( value, os );
        } catch( IOException e ) {
            ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream() {
        try {
            if( password != null ) {
                // First use builds a fresh algorithm with null data, meaning new encryption;
                // afterwards the existing algorithm is reset so each write starts a new
                // encryption.
                initCrypto( null );
            } else {
                cryptoAlgorithm.reset();
            }
            // Set before writing so later size and read calls on this wrapper treat the content as
            // encrypted.
            encrypted = true;
            OutputStream out = entry.getOutputStream();
            // The header goes to the raw stream unencrypted, ahead of the encrypting wrapper, so
            // readers can detect it.
            out.write( cryptoAlgorithm.getEncryptionData().getFileHeader() );
            return cryptoAlgorithm.getEncryptingStream( out );
        } catch( Exception e ) {
            ErrorCode.throwAny( e );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        // The header length is subtracted only when this wrapper knows the content is encrypted;
        // for example a 140-byte entry with a 40-byte header reports 100.
        if( entry.exists() && encrypted ) {
            EncryptionData encryptionData = cryptoAlgorithm.getEncryptionData();
            return entry.size() - (encryptionData.isEncrypted() ? encryptionData.getHeaderSize() : 0);
        }
        return entry.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteTree() {
        entry.deleteTree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteValue() {
        entry.deleteValue();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified() {
        return entry.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException {
        entry.moveTo( newPath );
    }

    /**
     * Random access view that shifts every position by offset, hiding the header in front of the
     * encrypted data.
     */
    private static class OffsetRandomAccessRead extends RandomAccessRead {

        private RandomAccessRead source;

        private long offset;

        /**
         * Init a new access without header.
         *
         * @param source the source
         * @param offset the offset header length that is skipped
         */
        public OffsetRandomAccessRead( RandomAccessRead source, long offset ) {
            this.source = source;
            this.offset = offset;
            try {
                // Positions the source right after the header so reading can start without an
                // explicit seek.
                source.seek( offset );
            } catch( IOException e ) {
                ErrorCode.throwAny( e );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            source.close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long length() throws IOException {
            return source.length() - offset;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            return source.read( b, off, len );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read() throws IOException {
            return source.read();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void seek( long pos ) throws IOException {
            // Positions are relative to the end of the header; with offset 40, seek(10) moves the
            // source to 50, and a negative position would land inside the header, so it is
            // refused.
            if( pos < 0 ) {
                throw new IOException( "Negative seek offset" );
            }
            source.seek( pos + offset );
        }
    }

}
