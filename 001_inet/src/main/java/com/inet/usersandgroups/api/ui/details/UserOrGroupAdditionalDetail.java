package com.inet.usersandgroups.api.ui.details;

/**
 * Provides an additional detail for user.
 */
public class UserOrGroupAdditionalDetail
{

    private String label;

    /**
     * May be null. The one-argument constructor always leaves it null, which means the label has
     * no link.
     */
    private String href;

    /**
     * Create a additional user detail for the user properties.
     * 
     * @param label the label to show
     * @param href if a valid link it will create a A tag, otherwise a span
     */
    public UserOrGroupAdditionalDetail( String label, String href )
    {
        this.label = label;
        this.href = href;
    }

    /**
     * Create a additional user detail for the user properties.
     * 
     * @param label the label to show
     */
    public UserOrGroupAdditionalDetail( String label )
    {
        // Same as the two-argument form with a null href.
        this( label, null );
    }

    /**
     * The label to show
     * 
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * A optional link to show
     * 
     * @return the link to show
     */
    public String getHref()
    {
        return href;
    }
}
