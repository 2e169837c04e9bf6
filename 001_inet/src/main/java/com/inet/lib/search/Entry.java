package com.inet.lib.search;

/**
 * A result of the search that can be shown to the user.
 */
public interface Entry {
}
