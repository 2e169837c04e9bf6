package com.inet.lib.io;

import com.inet.cache.CacheStrategy;
import com.inet.cache.HardDiskStoreMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * OutputStream that stores the data on the hard disk in a {@link HardDiskStoreMap}.
 * Please close the stream if you have no needs for this files.
 */
public class DiskBufferedOutputStream extends FastBufferedOutputStream {

    /**
     * Backend stream: each bulk write becomes one chunk in the disk map, keyed by sequence index 0
     * to chunkCount-1.
     */
    private static class ChunkStore extends OutputStream {

        private HardDiskStoreMap<Integer, byte[]> chunkMap;

        private int chunkCount;

        private int totalSize = 0;

        /**
         * Get the chunk map to the backend store. This will be created as soon as needed.
         * 
         * @return the required map
         */
        private @Nonnull HardDiskStoreMap<Integer, byte[]> getChunkMap() {
            // Created on first use, so data that never leaves the memory buffer creates no disk
            // store.
            HardDiskStoreMap<Integer, byte[]> aMap = chunkMap;
            if (aMap == null) {
                chunkMap = aMap = new HardDiskStoreMap<>(CacheStrategy.FrequentlyChanged);
            }
            return aMap;
        }

        private void writeTo(OutputStream out) throws IOException {
            int count = this.chunkCount;
            if (count > 0) {
                HardDiskStoreMap<Integer, byte[]> aMap = getChunkMap();
                for (int i = 0; i < count; i++) {
                    out.write(aMap.get(i));
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws IOException {
            if (chunkMap != null) {
                chunkMap.close();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Copied because the caller may reuse its array after write returns.
            byte[] bytes = Arrays.copyOfRange(b, off, off + len);
            // The key is the index before the increment, so chunks keep write order for writeTo
            // and nextChunk.
            getChunkMap().put(chunkCount++, bytes);
            totalSize += len;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write(int b) throws IOException {
            // Only write(byte[], int, int) is accepted here.
            throw new IOException(); // single bytes are not supported
        }

    }

    /**
     * Create an new instance
     */
    public DiskBufferedOutputStream() {
        // The 1 MB buffer of this stream holds the newest data. ChunkStore only holds what this
        // stream has passed on to it.
        super(new ChunkStore(), 1024 * 1024 /* 1 MB */);
    }

    /**
     * Write the collected data to the output
     * 
     * @param out output for the collected data
     * @throws IOException if writing has failed
     */
    public void writeTo(OutputStream out) throws IOException {
        ((ChunkStore)this.out).writeTo(out);
        // Disk chunks go first, then the bytes still in the memory buffer, which is their order in
        // the stream.
        out.write(buf, 0, count);
    }

    /**
     * Get the {@link InputStream} of this data
     *
     * @return the new input stream
     */
    @Nonnull
    public InputStream getInputStream() {
        return new ChunkedInputStream() {
            private ChunkStore store;

            private int chunkIndex;

            private boolean bufferPending;

            {
                store = (ChunkStore)DiskBufferedOutputStream.this.out;
                chunkIndex = 0;
                bufferPending = true;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected byte @Nullable [] nextChunk() {
                if (chunkIndex < store.chunkCount) {
                    return store.getChunkMap().get(chunkIndex++);
                }
                // After all disk chunks, the memory remainder is delivered once as the last chunk.
                // It is a copy, so later writes don't change data already returned.
                if (bufferPending) {
                    bufferPending = false;
                    if (DiskBufferedOutputStream.this.count > 0) {
                        return Arrays.copyOf(DiskBufferedOutputStream.this.buf, DiskBufferedOutputStream.this.count);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Get the actual size of this data
     * 
     * @return size
     */
    public int getSize() {
        // Bytes already passed to the disk store plus bytes still in the memory buffer.
        return ((ChunkStore)out).totalSize + count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        ((ChunkStore)out).close();
    }
}
