package com.inet.lib.swing.control;

/**
 * A {@link Control} that builds its content lazily, when it is first requested.
 */
public interface Initializable {

    /**
     * Initialize the control. This can be called more than once and must do its work only the first time.
     */
    void init();
}
