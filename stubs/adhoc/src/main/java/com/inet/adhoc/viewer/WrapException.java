/*
 * Stand-in for the exception of the ad-hoc viewer, which is not part of this tree.
 */
package com.inet.adhoc.viewer;

/**
 * Carries a failure of the ad-hoc engine to the viewer, or its request for prompt values.
 */
public class WrapException extends RuntimeException
{
    private final String promptPage;

    /**
     * Creates the exception.
     *
     * @param cause the failure, null if the report asks for prompt values
     * @param promptPage the HTML form of the prompts, null for a failure
     */
    public WrapException( Throwable cause, String promptPage )
    {
        super( cause == null ? "The report needs prompt values." : cause.getMessage(), cause );
        this.promptPage = promptPage;
    }

    /**
     * Returns whether the report asks for prompt values.
     *
     * @return true if it does
     */
    public boolean isNeedPrompts()
    {
        return promptPage != null;
    }

    /**
     * Returns the HTML form of the prompts.
     *
     * @return the form, null for a failure
     */
    public String getPromptPage()
    {
        return promptPage;
    }
}
