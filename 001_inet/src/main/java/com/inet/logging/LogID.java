package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * Class to get and set an ID for a logging-call.<br>
 * Could be used to identify Log-entries that recorded while a client executing a Request.
 *
 */
public class LogID
{
    private static final ThreadLocal<LogIdHolder> currentId = new ThreadLocal<>();

    /**
     * Shared by all threads for the IDs that getID and ignoreNextReset create.
     */
    private static transient int counter;

    private final static char[] paddingChars = new char[]{'0', '0', '0', '0', '0', '0'};

    /**
     * Class that holds the id.
     */
    private static class LogIdHolder
    {
        private final String id;

        private boolean resetSkipped;

        /**
         * Create new LogIdHolder with given ID.
         *
         * @param id the id
         */
        public LogIdHolder( String id )
        {
            if( id == null )
            {
                throw new NullPointerException( "LogID is null" );
            }
            this.id = id;
        }
    }

    /**
     * Get the ID. Creates and set a new one if it has not been set to the current thread yet.
     *
     * @return the actual ID
     */
    public static String getID()
    {
        LogIdHolder holder = currentId.get();
        // Without an ID on this thread, a new one is created from the counter and stored for this
        // thread. Later calls return it until reset.
        return holder == null //
            ? createId( "#", ++counter ).id //
            : holder.id;
    }

    /**
     * Set the ID built from the base and the number.
     *
     * @param base the base
     * @param id the id
     */
    public static void setID( String base, int id )
    {
        createId( base, id );
    }

    /**
     * Create the id. Prepend pending 0 chars
     */
    private static LogIdHolder createId( String base, int id )
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append( base );
        strBuilder.append( id );
        // Pads or trims the number so the result has six characters when the base is shorter.
        // Example: base "#" with 42 gives "#00042"; base "#" with 1234567 gives "#34567", dropping
        // leading digits.
        int missingCount = paddingChars.length - strBuilder.length();
        if( missingCount >= 0 )
        {
            strBuilder.insert( base.length(), paddingChars, 0, missingCount );
        }
        else
        {
            strBuilder.delete( base.length(), base.length() - missingCount );
        }
        String idStr = strBuilder.toString();
        LogIdHolder logIdHolder = new LogIdHolder( idStr );
        currentId.set( logIdHolder );
        return logIdHolder;
    }

    /**
     * Set a ID as string.
     *
     * @param id string
     */
    public static void setID( @Nonnull String id )
    {
        currentId.set( new LogIdHolder( id ) );
    }

    /**
     * Resets the ID to null. The next call of getID sets a new one in this thread.
     */
    public static void reset()
    {
        LogIdHolder holder = currentId.get();
        if( holder != null )
        {
            // A skipped reset is used up once, so the following reset clears the ID.
            if( holder.resetSkipped )
            {
                holder.resetSkipped = false;
            }
            else
            {
                currentId.set( null );
            }
        }
    }

    /**
     * Ignore the next {@link #reset()} of the id on the current thread to avoid a loss of the id if a nested call must ignore
     * the reset.
     */
    public static void ignoreNextReset()
    {
        LogIdHolder holder = currentId.get();
        if( holder == null )
        {
            // An ID is created if none exists, so the skip flag has a holder to live on.
            holder = createId( "#", ++counter );
        }
        holder.resetSkipped = true;
    }

}
