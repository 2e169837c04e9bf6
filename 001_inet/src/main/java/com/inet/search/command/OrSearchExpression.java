/*
 * Holds its sub expressions as list elements; getType reports Or, so any one may match.
 */
package com.inet.search.command;

import java.util.ArrayList;

/**
 * An expression that matches if any of its sub expressions matches.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression, Cloneable
{

    @Override
    public Type getType()
    {
        return Type.Or;
    }
}
