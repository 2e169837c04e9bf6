/*
 * Carries an IOException whose message is produced on demand: getMessage calls the supplier each
 * time it is read, and a null supplier yields a null message.
 */
package com.inet.lib.i18n;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Like {@link IOException} but supports {@link Localized}
 */
public class LocalizedIOException extends IOException implements Localized {

    private final Supplier<String> messageSupplier;

    /**
     * @param msg the message for the exception or null
     */
    public LocalizedIOException( Supplier<String> msg ) {
        super();
        messageSupplier = msg;
    }

    /**
     * @param msg the message for the exception or null
     * @param cause cause
     */
    public LocalizedIOException( Supplier<String> msg, Throwable cause ) {
        // The null detail message keeps the cause's text from becoming the message; getMessage,
        // and with it toString, goes through the supplier.
        super( (String)null, cause );
        messageSupplier = msg;
    }

    @Override
    public String getMessage() {
        return messageSupplier != null ? messageSupplier.get() : null;
    }
}
