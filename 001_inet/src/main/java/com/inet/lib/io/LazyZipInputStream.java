package com.inet.lib.io;

import com.inet.error.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Create a single zip file by a list of all files to add and stream it.
 * <p>
 * If the zip file creation fails then the IOException is thrown unchecked via {@link ErrorCode}.
 */
public class LazyZipInputStream extends ChunkedInputStream {

    /**
     * Copy buffer for file reads. It hides the inherited stream buffer of the same name.
     */
    private byte[] buf = new byte[8192];

    private FastByteArrayOutputStream zipBuffer = new FastByteArrayOutputStream();

    /**
     * Compressed output goes into zipBuffer, which is drained into one chunk per nextChunk call.
     */
    private ZipOutputStream zipOut = new ZipOutputStream(zipBuffer);

    private Path baseDir;

    private Iterator<?> entries;

    private FileInputStream currentFile;

    /**
     * Create a new instance
     *
     * @param baseDirectory the base directory for zip files
     * @throws IOException if listing of directories is failed
     */
    public LazyZipInputStream(File baseDirectory) throws IOException {
        this(baseDirectory.toPath());
    }

    /**
     * Create a new instance
     *
     * @param baseDirectory the base directory for zip files
     * @throws IOException if listing of directories is failed
     */
    public LazyZipInputStream(Path baseDirectory) throws IOException {
        // Files.walk also yields the base directory and its subdirectories. nextChunk skips them.
        this(baseDirectory, Files.walk(baseDirectory).iterator());
    }

    /**
     * Create a new instance
     *
     * @param baseDirectory the base directory for zip files
     * @param files the files to add
     */
    public LazyZipInputStream(File baseDirectory, Iterator<File> files) throws IOException {
        this.baseDir = baseDirectory.toPath();
        this.entries = files;
    }

    /**
     * Create a new instance
     *
     * @param baseDirectory the base directory for zip files
     * @param files the files to add
     */
    public LazyZipInputStream(Path baseDirectory, Iterator<Path> files) throws IOException {
        this.baseDir = baseDirectory;
        this.entries = files;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] nextChunk() {
        try {
            if (zipOut != null) {
                // Each step opens an entry, copies up to 8192 bytes or closes an entry. Steps
                // repeat until the deflater has produced output, since compressed data can lag
                // behind the input.
                do {
                    if (currentFile == null) {
                        File file = null;
                        Path path = null;
                        // Directories are skipped, so empty directories get no entry.
                        while (entries.hasNext()) {
                            Object fp = entries.next();
                            if (fp instanceof File) {
                                file = (File)fp;
                                path = file.toPath();
                            } else {
                                path = (Path)fp;
                                file = path.toFile();
                            }
                            if (file.isDirectory()) {
                                path = null;
                            } else {
                                break;
                            }
                        }
                        // No more files. Closing writes the zip end records into zipBuffer, which
                        // becomes the last chunk. A null zipOut makes later calls return null.
                        if (path == null) {
                            // finish
                            zipOut.close();
                            zipOut = null;
                            break;
                        }
                        // Add ZIP entry to output stream.
                        zipOut.putNextEntry(new ZipEntry(baseDir.relativize(path).toString()));
                        currentFile = new FileInputStream(file);
                    } else {
                        int read = currentFile.read(buf);
                        // End of file (read <= 0) closes the file and the zip entry.
                        if (read > 0) {
                            zipOut.write(buf, 0, read);
                        } else {
                            currentFile.close();
                            currentFile = null;
                            zipOut.closeEntry();
                        }
                    }
                } while (zipBuffer.size() == 0);
                byte[] b = zipBuffer.toByteArray();
                // toByteArray has already copied the data. The reset makes the next chunk hold
                // only new output.
                zipBuffer.reset();
                return b;
            }
        } catch (IOException ioe) {
            // nextChunk cannot declare IOException, so it is rethrown unchecked.
            ErrorCode.throwAny(ioe);
        }
        return null;
    }

}
