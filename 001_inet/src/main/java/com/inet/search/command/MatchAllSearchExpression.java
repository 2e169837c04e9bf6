package com.inet.search.command;

/**
 * A search expression that is used to indicate that all records must be matched.
 */
public class MatchAllSearchExpression implements SearchExpression {

    /** {@inheritDoc}  */
    @Override
    public Type getType() {
        return Type.MatchAll;
    }

    /** {@inheritDoc}  */
    @Override
    public boolean isEmpty() {
        // Reports non-empty even though it holds no terms.
        return false;
    }

    @Override
    public int hashCode() {
        // Constant hash, consistent with equals treating all instances as equal.
        return MatchAllSearchExpression.class.getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Subclasses also compare equal, including ones that render different phrases.
        return obj instanceof MatchAllSearchExpression;
    }

    @Override
    public String toString() {
        return "MATCH_ALL";
    }
}
