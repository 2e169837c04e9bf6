/*
 * Stand-in for the upload event of the Echo2 file transfer library, which no served package has.
 */
package nextapp.echo2.app.filetransfer;

import java.io.InputStream;
import java.util.EventObject;

/**
 * A file that was uploaded.
 */
public class UploadEvent extends EventObject
{
    private final String                fileName;

    private final transient InputStream in;

    private final int                   size;

    /**
     * Creates the event.
     *
     * @param source the component that received the file
     * @param fileName the name of the file as the browser sent it
     * @param in the content of the file
     * @param size the size of the file in bytes
     */
    public UploadEvent( UploadSelect source, String fileName, InputStream in, int size )
    {
        super( source );
        this.fileName = fileName;
        this.in = in;
        this.size = size;
    }

    /**
     * Returns the name of the file as the browser sent it.
     *
     * @return the name, maybe with a path
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Returns the content of the file.
     *
     * @return the content
     */
    public InputStream getInputStream()
    {
        return in;
    }

    /**
     * Returns the size of the file.
     *
     * @return the size in bytes
     */
    public int getSize()
    {
        return size;
    }
}
