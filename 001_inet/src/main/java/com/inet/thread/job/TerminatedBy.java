package com.inet.thread.job;

import com.inet.authentication.LoginProcessor;

/**
 * Contains additional information about a termination.
 */
public class TerminatedBy {

    /**
     * Where does the termination call have an origin.
     */
    public static enum TerminationSource {
        /**
         * Termination call by a client.
         */
        CLIENT,
        /**
         * Termination call by an administrator.
         */
        ADMIN,
        /**
         * Termination call from timeout monitoring
         */
        TIMEOUT;
    }

    private String username;

    private TerminationSource type;

    /**
     * Instances are created only through the byClient, byAdmin and byTimeout factories.
     */
    private TerminatedBy( String username, TerminationSource type ) {
        this.username = username;
        this.type = type;
    }

    /**
     * Return a cause for a client that wants to terminate a job.
     * 
     * @return a cause for a client that wants to terminate a job.
     */
    public static TerminatedBy byClient() {
        return create( TerminationSource.CLIENT );
    }

    /**
     * Return a cause for an administrator that wants to terminate a job.
     * 
     * @return a cause for an administrator that wants to terminate a job.
     */
    public static TerminatedBy byAdmin() {
        return create( TerminationSource.ADMIN );
    }

    /**
     * Return a cause for a termination by timeout.
     * 
     * @return a cause for a termination by timeout.
     */
    public static TerminatedBy byTimeout() {
        return create( TerminationSource.TIMEOUT );
    }

    /**
     * The username is the login ID of the login current when the cause is created. It is null when
     * there is none.
     */
    private static TerminatedBy create( TerminationSource source ) {
        String username = null;
        LoginProcessor login = LoginProcessor.getCurrent();
        if( login != null ) {
            username = login.getLoginID();
        }
        return new TerminatedBy( username, source );
    }

    /**
     * Returns the login ID of the current login at the time this cause was created.
     * 
     * @return the login ID, or null if there was no current login
     */
    public String getUsername() {
        return username;
    }

    /**
     * The source of the request for this job.
     * 
     * @return the source of the request for this job.
     */
    public TerminationSource getType() {
        return type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    /**
     * Two causes are equal when source and login ID match, and two null login IDs count as equal.
     * hashCode uses the same two fields, so both stay consistent.
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        TerminatedBy other = (TerminatedBy)obj;
        // Enum constants are compared by identity.
        if( type != other.type ) {
            return false;
        }
        if( username == null ) {
            if( other.username != null ) {
                return false;
            }
        } else if( !username.equals( other.username ) ) {
            return false;
        }
        return true;
    }
}
