package com.inet.plugin.help;

import com.inet.permissions.Permission;

import javax.annotation.Nonnull;

/**
 * Simple class to define "the context" pages of a plugin that will only be found via context
 * sensitive help. The pages are never visible in the Table Of Contents.
 */
public abstract class HelpProviderNeverInToC extends HelpProviderImpl
{

    /**
     * Create a new instance with given file
     * 
     * @param helpSetName name/path of the helpset file to load with respect to the helppackage. If
     *            '*' is in the path, the @{link HelpLocalizer} translates the name to the current
     *            language.
     * @param priority of the provider, see constants in {@link ModulePriority}
     * @throws IllegalArgumentException if the helpset can not be found.
     * @see HelpLocalizer
     */
    public HelpProviderNeverInToC( @Nonnull String helpSetName, int priority )
    {
        // The cast passes the whole permission array as null, not an array holding one null
        // element.
        super( helpSetName, priority, (Permission[])null );
    }

    /**
     * Create a new instance with given file
     *
     * @param helpPackage the package from where the help files are loaded
     * @param helpSetFileName name of the helpset file to load with respect to the helppackage. If
     *            '*' is in the name it is substituted by the {@link HelpLocalizer} to the current
     *            language.
     * @param priority of the provider
     * @see HelpLocalizer
     * @deprecated Use {@link #HelpProviderNeverInToC(String, int)} instead.
     */
    @Deprecated
    public HelpProviderNeverInToC( String helpPackage, String helpSetFileName, int priority )
    {
        // Same null-array cast as the other constructor.
        super( helpPackage, helpSetFileName, priority, (Permission[])null );
    }

    /** {@inheritDoc} */
    @Override
    public boolean isVisible( @Nonnull HelpPage page )
    {
        // Always false, whatever the permissions, so these pages never appear in the table of
        // contents and are reached only through context-sensitive help.
        return false;
    }

}
