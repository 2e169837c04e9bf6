package com.inet.thread;

/**
 * A snapshot for a running thread
 */
public class ThreadSnapshot
{

    private String name;

    private StackTraceElement[] stackTrace;

    /**
     * Create a new ThreadSnapshot
     * 
     * @param name of the thread
     * @param stackTrace elements
     * @throws IllegalArgumentException if parameters are null
     */
    public ThreadSnapshot( String name, StackTraceElement[] stackTrace )
    {
        if( name == null )
        {
            throw new IllegalArgumentException( "thread name must not be null" );
        }
        if( stackTrace == null )
        {
            throw new IllegalArgumentException( "array of stack trace elements must not be null" );
        }

        // The array is kept as given, not copied, so later changes by the caller show through
        // getStackTrace.
        this.name = name;
        this.stackTrace = stackTrace;
    }

    /**
     * @return Name of the thread
     */
    public String name()
    {
        return name;
    }

    /**
     * @return Array with stack trace elements
     */
    public StackTraceElement[] getStackTrace()
    {
        return stackTrace;
    }
}
