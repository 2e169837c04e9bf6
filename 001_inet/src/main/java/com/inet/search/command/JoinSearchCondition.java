package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link SearchCondition} that combines two separate {@link IndexSearchEngine}s via a
 * certain {@link SearchCommand}.
 */
public class JoinSearchCondition extends SearchCondition {

    @Nonnull
    private IndexSearchEngine<?> subengine;
    @Nonnull
    private SearchCommand command;

    /**
     * Creates a new {@link SearchCondition} which combines the current search with another subengine by defining the
     * condition of the join-key.
     *
     * @param parentJoinKeyValue the tag of the join key on the current engine.
     * @param subengine the "inner" IndexSearchEngine.
     * @param command combine subengine via this SearchCommand.
     */
    public JoinSearchCondition(@Nonnull String parentJoinKeyValue,
                               IndexSearchEngine<?> subengine, @Nonnull SearchCommand command) {
        // The empty right operand is only a placeholder. The real operand is produced by
        // getRightOperand from the sub search.
        super(parentJoinKeyValue, SearchTermOperator.IN, "");
        this.subengine = Objects.requireNonNull(subengine);
        this.command = Objects.requireNonNull(command);
    }

    @Override
    public Set<?> getRightOperand() {
        // The sub search is run again on every call; the result is not cached.
        return subengine.simpleSearch(command);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        } else if (obj.getClass() != getClass()) {
            return false;
        }

        JoinSearchCondition rhs = (JoinSearchCondition)obj;
        // The subengine must be the same instance. The commands are compared only by their AND
        // expression, not by locale, filters or limit.
        return super.equals(obj)
            && subengine == rhs.getSubengine()
            && command.getSearchExpression().equals(rhs.getCommand().getSearchExpression());
    }

    @Override
    public @Nonnull String toString() {
        // Example output: "owner IN JOIN" followed by the sub command's expression.
        return getLeftOperand() + " " + getOperator() + " JOIN" + command.getSearchExpression();
    }

    /**
     * The attached sub {@link IndexSearchEngine}
     *
     * @return subengine, never null
     */
    @Nonnull
    public IndexSearchEngine<?> getSubengine() {
        return subengine;
    }

    /**
     * The {@link SearchCommand} used for the sub {@link IndexSearchEngine}
     *
     * @return command, never null
     */
    @Nonnull
    public SearchCommand getCommand() {
        return command;
    }
}
