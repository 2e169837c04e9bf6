package com.inet.plugin;

/**
 * The kind of a global banner, which decides how it is shown.
 */
public enum BannerType
{
    /**
     * A severe problem, e.g. the server is in maintenance mode after an error.
     */
    danger
}
