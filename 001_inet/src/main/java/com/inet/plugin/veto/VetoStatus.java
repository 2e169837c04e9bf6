package com.inet.plugin.veto;

/**
 * The state of a running veto.
 */
public interface VetoStatus
{
    /**
     * @return the message that describes what the server waits for
     */
    String getMessage();
}
