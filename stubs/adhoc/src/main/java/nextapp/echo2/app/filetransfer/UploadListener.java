/*
 * Stand-in for the upload listener of the Echo2 file transfer library, which no served package has.
 */
package nextapp.echo2.app.filetransfer;

import java.util.EventListener;

/**
 * Receives the files that are uploaded with an UploadSelect.
 */
public interface UploadListener extends EventListener
{
    /**
     * A file was uploaded.
     *
     * @param e the upload
     */
    void fileUpload( UploadEvent e );

    /**
     * An upload failed or sent an empty file.
     *
     * @param e the upload
     */
    void invalidFileUpload( UploadEvent e );
}
