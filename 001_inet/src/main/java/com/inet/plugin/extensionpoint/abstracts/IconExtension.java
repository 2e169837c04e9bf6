package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that is shown with an icon.
 */
public interface IconExtension
{
    /**
     * @return the path of the icon
     */
    String getIconPath();
}
