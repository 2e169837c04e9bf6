/*
 * Stand-in for the upload component of the Echo2 file transfer library, which no served package has. Its render peer,
 * UploadSelectPeer, renders the file chooser; its service hands the posted file to notifyListener.
 */
package nextapp.echo2.app.filetransfer;

import java.util.TooManyListenersException;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;

/**
 * A field in which the user chooses a file to upload. One listener receives the files.
 */
public class UploadSelect extends Component
{
    /** the name of the width property */
    private static final String PROPERTY_WIDTH  = "width";

    /** the name of the height property */
    private static final String PROPERTY_HEIGHT = "height";

    private UploadListener      listener;

    /**
     * Sets the width.
     *
     * @param width the width
     */
    public void setWidth( Extent width )
    {
        setProperty( PROPERTY_WIDTH, width );
    }

    /**
     * Sets the height.
     *
     * @param height the height
     */
    public void setHeight( Extent height )
    {
        setProperty( PROPERTY_HEIGHT, height );
    }

    /**
     * Sets the listener that receives the files.
     *
     * @param listener the listener
     * @throws TooManyListenersException if a listener is already set
     */
    public void addUploadListener( UploadListener listener ) throws TooManyListenersException
    {
        if( this.listener != null )
        {
            throw new TooManyListenersException();
        }
        this.listener = listener;
    }

    /**
     * Hands a received file to the listener: an empty file as an invalid upload.
     *
     * @param e the upload
     */
    public void notifyListener( UploadEvent e )
    {
        if( listener == null )
        {
            return;
        }
        if( e.getSize() > 0 )
        {
            listener.fileUpload( e );
        }
        else
        {
            listener.invalidFileUpload( e );
        }
    }
}
