/*
 * Copies an InputStream to a servlet response through the non-blocking WriteListener callbacks.
 * The constructor switches the request to async mode, or joins the context already started, and
 * registers itself on the output stream; the container then drives onWritePossible until the input
 * ends, or onError on failure. Either way the input is closed and the async context completed
 * before the optional callback runs.
 */
package com.inet.shared.servlet;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends the content of a stream asynchronously with non blocking output. The request is put in async mode when this
 * object is created; the async context is completed after all data or an error.
 */
class AsyncContentSender implements WriteListener
{
    private final InputStream      input;

    private final AsyncContext     context;

    private final ServletOutputStream output;

    private final Runnable         onSuccess;

    private final Consumer<Throwable> onError;

    /**
     * One 8 KiB chunk buffer per sender, refilled on each turn of the loop in onWritePossible.
     */
    private final byte[]           buffer = new byte[8192];

    /**
     * Start sending the content.
     *
     * @param input the data, closed at the end
     * @param request the servlet request
     * @param response the servlet response
     * @param onSuccess called after all data was sent, can be null
     * @param onError called if sending failed, can be null
     * @throws IOException if the output stream is not available
     */
    AsyncContentSender( @Nonnull InputStream input, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nullable Runnable onSuccess, @Nullable Consumer<Throwable> onError ) throws IOException
    {
        this.input = input;
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.context = request.isAsyncStarted() ? request.getAsyncContext() : request.startAsync();
        // A timeout of zero means the async context never expires, so the container does not cut
        // off long transfers.
        this.context.setTimeout( 0 );
        this.output = response.getOutputStream();
        // Registered last so that every field is set before the container may start calling
        // onWritePossible.
        output.setWriteListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWritePossible() throws IOException
    {
        // When isReady turns false this call ends; the container calls onWritePossible again once
        // the output can take more data.
        while( output.isReady() )
        {
            int count = input.read( buffer );
            if( count < 0 )
            {
                input.close();
                context.complete();
                if( onSuccess != null )
                {
                    onSuccess.run();
                }
                return;
            }
            output.write( buffer, 0, count );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError( Throwable th )
    {
        try
        {
            input.close();
        }
        catch( IOException e )
        {
            // A failure to close is attached to the original error, so the onError callback sees
            // both.
            th.addSuppressed( e );
        }
        context.complete();
        if( onError != null )
        {
            onError.accept( th );
        }
    }
}
