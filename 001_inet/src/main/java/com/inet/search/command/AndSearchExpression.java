/*
 * Holds its sub expressions as list elements; getType reports And, so every one must match.
 */
package com.inet.search.command;

import java.util.ArrayList;

/**
 * An expression that matches if all of its sub expressions match.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression, Cloneable
{

    @Override
    public Type getType()
    {
        return Type.And;
    }
}
