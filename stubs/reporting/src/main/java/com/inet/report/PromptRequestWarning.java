/*
 * Stand-in for the prompt request of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report;

/**
 * The report needs values for its prompts before it can be rendered.
 */
public class PromptRequestWarning extends ReportException
{
    /**
     * Creates the warning.
     *
     * @param message the message
     */
    public PromptRequestWarning( String message )
    {
        super( message );
    }
}
