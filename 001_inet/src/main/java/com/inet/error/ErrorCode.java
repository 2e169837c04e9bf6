/*
 * Contract for numbered failures with translated messages, plus a helper that rethrows any
 * throwable, checked or not, without wrapping it or declaring it.
 */
package com.inet.error;

/**
 * An error code gives a failure a number and a translated message.
 */
public interface ErrorCode {

    /**
     * The number of this error code.
     * @return the number
     */
    int getErrorCodeNumber();

    /**
     * The translated message of this error code, filled with the parameters.
     * @param params the parameters of the message
     * @return the message
     */
    String getMsg( Object... params );

    /**
     * Throws the given throwable unchecked, without wrapping it. The method never returns; the return type only
     * lets callers write <code>throw ErrorCode.throwAny( e );</code>
     * @param th the throwable to throw
     * @return never
     */
    static RuntimeException throwAny( Throwable th ) {
        // Fixing the type argument to RuntimeException makes the compiler see only an unchecked
        // throw, so callers need no throws clause.
        throw ErrorCode.<RuntimeException> throwUnchecked( th );
    }

    /**
     * Throws a checked exception as if it were unchecked.
     * @param th the throwable
     * @param <T> the type the compiler sees
     * @return never
     * @throws T always
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T throwUnchecked( Throwable th ) throws T {
        // Generic casts are erased, so this cast checks nothing at runtime and the original
        // throwable, such as an IOException, leaves unchanged.
        throw (T)th;
    }
}
