package com.inet.persistence.crypto;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.Encryption;
import com.inet.logging.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Container for encryption information.
 */
public class EncryptionData {

    /**
     * Constant for the byte array prefix of some file header.
     */
    public static final byte[] PREFIX = "%inetEnc-".getBytes( StandardCharsets.UTF_8 );

    /**
     * The current version of encryption.
     */
    public static final int CURRENT_VERSION = 1;

    /**
     * The maximum header lenght and the maximum custom data
     */
    public static final int CUSTOM_DATA_SIZE_LIMIT = 100000;

    /**
     * Create a instance for algorithm and custom data.
     *
     * @param algorithm the algorithm of {@link CryptoAlgorithm}
     * @param customData the data returned by {@link CryptoAlgorithm#getEncryptionData()}
     * @return instance a new instance, never null
     */
    public static EncryptionData create( String algorithm, byte[] customData ) {
        // A non-null algorithm makes the instance encrypted. setCustomData then drops the cached
        // header size computed without custom data.
        EncryptionData data = new EncryptionData( algorithm );
        data.setCustomData( customData );
        return data;
    }

    /**
     * Read a EncryptionData from the start of given stream. If no valid header is found, the stream is reset to its location before calling
     * this method. The given stream must support mark/reset.
     *
     * @param in the stream that contains encrypted data.
     * @return the header data.
     * @throws IOException if the fails
     */
    public static EncryptionData get( InputStream in ) throws IOException {
        // Starts without an algorithm, so the instance stays unencrypted unless readHeader finds a
        // complete header.
        EncryptionData data = new EncryptionData( null );
        data.readHeader( in );
        return data;
    }

    /**
     * Read a EncryptionData from the start of given byte array.
     *
     * @param in the encrypted data.
     * @return the header data.
     */
    public static EncryptionData get( byte[] in ) {
        EncryptionData data = new EncryptionData( null );
        try {
            data.readHeader( new FastByteArrayInputStream( in ) );
        } catch( IOException e ) {
            LogManager.getApplicationLogger().error( e );
        }
        return data;
    }

    private boolean encrypted = false;

    private String algorithm;

    private int version = CURRENT_VERSION;

    private byte[] customData;

    /**
     * -1 means the header size must be rebuilt from getFileHeader().
     */
    private int cachedHeaderSize = -1;

    /**
     * Create a instance and set the algorithm name.
     *
     * @param algorithm the algorithm of {@link CryptoAlgorithm}
     */
    private EncryptionData( String algorithm ) {
        this.algorithm = algorithm;
        encrypted = algorithm != null;
        // For an unencrypted instance the header is empty, so the size is 0.
        cachedHeaderSize = getFileHeader().length;
    }

    /**
     * Get the header data as byte array.
     *
     * @return the header
     */
    public byte[] getFileHeader() {
        FastByteArrayOutputStream fastByteArrayOutputStream = new FastByteArrayOutputStream();
        try {
            writeHeader( fastByteArrayOutputStream );
        } catch( IOException e ) {
            LogManager.getApplicationLogger().error( e ); // should never happen since data is written to memory
        }
        return fastByteArrayOutputStream.toByteArray();
    }

    /**
     * Write the header to the output.
     *
     * @param out the output.
     * @throws IOException if the target stream signals a IOException
     */
    public void writeHeader( OutputStream out ) throws IOException {
        // Unencrypted data has no header, so getFileHeader() returns an empty array.
        if( !encrypted ) {
            return;
        }
        DataOutputStream dos = new DataOutputStream( out );
        // Layout: 9-byte prefix, int version, int name length, name bytes, int custom length,
        // custom bytes; the ints are big-endian. For example, a 20-byte name and 16 bytes of
        // custom data give 9+4+4+20+4+16 = 57 bytes.
        dos.write( PREFIX );
        dos.writeInt( version );
        // The name is stored through Encryption.encrypt and readHeader reverses it with decrypt.
        // The length written is the UTF-8 byte count of the encoded text.
        byte[] algorithmBytes = Encryption.encrypt( algorithm ).getBytes( StandardCharsets.UTF_8 );
        dos.writeInt( algorithmBytes.length );
        dos.write( algorithmBytes );
        if( customData != null ) {
            dos.writeInt( customData.length );
            dos.write( customData );
        } else {
            // Null custom data is written as length 0 and reads back as an empty array, not null.
            dos.writeInt( 0 );
        }
    }

    /**
     * Read the header if there is one on the read position.
     *
     * @param in the input
     * @throws IOException if the input signals a exception
     */
    private void readHeader( InputStream in ) throws IOException {
        int headerLen = 0;
        // Under the InputStream contract, reset() is only guaranteed while at most
        // CUSTOM_DATA_SIZE_LIMIT bytes have been read since this mark.
        in.mark( CUSTOM_DATA_SIZE_LIMIT );
        // Cleared first so that every early return leaves the instance marked unencrypted.
        encrypted = false;
        byte[] header = new byte[PREFIX.length];
        readAll( in, header );
        // No prefix means plain data; the stream is rewound so the caller reads it from the start.
        if( !Arrays.equals( PREFIX, header ) ) {
            in.reset();
            return;
        }
        headerLen += header.length;
        DataInputStream dis = new DataInputStream( in );
        version = dis.readInt();
        headerLen += 4;
        int algorithmLength = dis.readInt();
        headerLen += 4;
        // An oversized length is taken as "not a header" rather than allocated.
        if( algorithmLength > CUSTOM_DATA_SIZE_LIMIT ) {
            in.reset();
            return;
        }
        byte[] algorithmBytes = new byte[algorithmLength];
        // Read until full or end of stream. Fewer bytes than announced is treated as no valid header
        // and rewinds the stream.
        int read = readAll( dis, algorithmBytes );
        if( read < algorithmLength ) {
            // not the correct header
            in.reset();
            return;
        }
        headerLen += read;
        algorithm = Encryption.decrypt( new String( algorithmBytes ) );
        int customDataLength = dis.readInt();
        headerLen += 4;
        if( customDataLength > CUSTOM_DATA_SIZE_LIMIT ) {
            in.reset();
            return;
        }
        customData = new byte[customDataLength];
        read = readAll( dis, customData );
        headerLen += read;
        if( read < customDataLength ) {
            // not the correct header
            in.reset();
            return;
        }
        // Only a fully parsed header sets the size and the encrypted flag.
        cachedHeaderSize = headerLen;
        encrypted = true;
    }

    /**
     * Read into the buffer until it is full or the stream ends.
     *
     * @param in the input
     * @param b the target buffer
     * @return the count of bytes read
     * @throws IOException if the input signals a exception
     */
    private static int readAll( InputStream in, byte[] b ) throws IOException {
        int total = 0;
        while( total < b.length ) {
            int n = in.read( b, total, b.length - total );
            if( n < 0 ) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Return a flag that is set during reading a header.
     *
     * @return true if a header was set and for encrypted data
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Return the transformation algorithm that encrypted the data.
     *
     * @return the algorithm, a transformation name like AES/CBC/PKCS5Padding
     * @see javax.crypto.Cipher#getInstance(String)
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The version of this header.
     *
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * The custom data of the factory creating the data.
     *
     * @return the custom data
     */
    public byte[] getCustomData() {
        return customData;
    }

    /**
     * Set the custom data.
     *
     * @param customData the custom data from {@link CryptoAlgorithm#getEncryptionData()}
     */
    public void setCustomData( byte[] customData ) {
        this.customData = customData;
        // Dropping the cache makes the next getHeaderSize() rebuild the header including the new
        // custom data.
        cachedHeaderSize = -1;
    }

    /**
     * The size of this header
     *
     * @return the length
     */
    public int getHeaderSize() {
        if( cachedHeaderSize < 0 ) {
            // Computed by serializing the whole header into memory.
            cachedHeaderSize = getFileHeader().length;
        }
        return cachedHeaderSize;
    }
}
