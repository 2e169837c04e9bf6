/*
 * Result codes reported by insert and delete on index nodes and ID collections.
 */
package com.inet.search.index;

public enum ChangeResult
{
    Changed,
    NoChanges, //Nothing changed
    ChildChanged
}
