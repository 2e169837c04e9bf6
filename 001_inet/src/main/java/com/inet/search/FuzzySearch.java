package com.inet.search;

import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The fuzzy search searches every single token of the search phrase in the given tags and ranks the found ids by
 * the matches of all tokens.
 * 
 * @param <ID> the id type
 */
public class FuzzySearch<ID>
{

    @Nonnull
    private final IndexSearchEngine<ID> engine;

    @Nonnull
    private SearchCommand baseCommand;

    @Nonnull
    private final String[] tags;

    /**
     * Without a base command, every token query only searches the given tags with no extra filters
     * or expressions.
     */
    public FuzzySearch( @Nonnull IndexSearchEngine<ID> engine, @Nonnull String... tags )
    {
        this( engine, new SearchCommand(), tags );
    }

    public FuzzySearch( @Nonnull IndexSearchEngine<ID> engine, @Nonnull SearchCommand baseCommand,
                        @Nonnull String... tags )
    {
        this.engine = engine;
        this.baseCommand = baseCommand;
        this.tags = tags;
    }

    /**
     * Search the phrase and return all found ids sorted by relevance.
     * 
     * @param phrase the search phrase
     * @return the found ids, the best first
     */
    public @Nonnull List<ID> search( @Nonnull String phrase )
    {
        ArrayList<TokenQuery> sortedByResultsCount = buildQueries( phrase );
        ArrayList<ScoredId<ID>> sortedByRelevance = rankResults( sortedByResultsCount );
        return sortedByRelevance.stream().map( c -> c.id ).collect( Collectors.toList() );
    }

    /**
     * Search the phrase and return only the ids whose score is near to the best score.
     * 
     * @param phrase the search phrase
     * @param cutoffRatioFromBestRank the allowed ratio below the best score
     * @return the best found ids, the best first
     */
    public @Nonnull List<ID> searchBest( @Nonnull String phrase, float cutoffRatioFromBestRank )
    {
        ArrayList<TokenQuery> sortedByResultsCount = buildQueries( phrase );
        ArrayList<ScoredId<ID>> sortedByRelevance = rankResults( sortedByResultsCount );

        // An empty result has no best score to measure the cutoff against.
        if( sortedByRelevance.size() == 0 )
        {
            return new ArrayList<>();
        }
        // The list is sorted best first, so the first score is the maximum. With a ratio of 0.25
        // and a best score of 8, ids scoring at least 6 are kept.
        float groupScoreBoundary = sortedByRelevance.get( 0 ).score;
        return sortedByRelevance.stream().filter( c -> c.score >= groupScoreBoundary * ( 1 - cutoffRatioFromBestRank ) )
                .map( c -> c.id ).collect( Collectors.toList() );
    }

    /**
     * Build a list with prepared query objects from the given string.
     * 
     * @param phrase the search phrase
     * @return The queries as list sorted by results count
     */
    private @Nonnull ArrayList<TokenQuery> buildQueries( @Nonnull String phrase )
    {
        ArrayList<TokenQuery> queries = new ArrayList<>();

        for( String token : TextSearchTokenizerWithoutNormalize.DEFAULT.tokens( phrase, 1 ) )
        {
            final String tokenTextCommand;
            // Tokens shorter than two characters are skipped. Tokens of two to four characters are
            // wrapped in double quotes before being passed to the command builder.
            switch( token.length() )
            {
                case 0:
                case 1:
                    continue;
                case 2:
                case 3:
                case 4:
                    tokenTextCommand = '"' + token + '"';
                    break;
                default:
                    tokenTextCommand = token;
                    break;
            }
            // One query is made per token and tag. Queries that find nothing are dropped, so every
            // stored hit count is at least one.
            for( String tag : tags )
            {
                SearchCommand searchCommand =
                    new TextSearchCommandBuilder( engine, tag + ":" + tokenTextCommand ).buildWithGenericLocale();
                List filters = baseCommand.getFilters();
                if( filters != null && !filters.isEmpty() )
                {
                    filters.forEach( (Consumer<Predicate>)searchCommand::addFilter );
                }
                // The base command's expressions go in front of the token expression and its
                // filters are copied, so each token query is restricted like the base command.
                searchCommand.getSearchExpression().addAll( 0, baseCommand.getSearchExpression() );
                Set<ID> foundIds = engine.simpleSearch( searchCommand );
                if( foundIds.size() > 0 )
                {
                    queries.add( new TokenQuery( tokenTextCommand, foundIds.size(), searchCommand ) );
                }
            }
        }
        // Natural order of TokenQuery puts the fewest hits first. The most specific tokens are
        // then scored before the loop in rankResults may stop early.
        queries.sort( null );
        return queries;
    }

    /**
     * Ranks the given query results. The list must be created by {@link #buildQueries(String)}. The score of a query
     * is the length of its token divided by the square of its results count, and is added to every found id.
     * 
     * @param sortedByResultsCount the list with all queries as generated by {@link #buildQueries(String)}
     * @return A list with the ranked id sorted by the score.
     */
    ArrayList<ScoredId<ID>> rankResults( ArrayList<TokenQuery> sortedByResultsCount )
    {
        Map<ID, ScoredId> rankedResults = new HashMap<>();
        // Queries are processed fewest hits first. After the twelfth query the loop stops once
        // more than 1000 ids are scored, so any skipped queries are the broadest ones.
        for( int i = 0; i < sortedByResultsCount.size(); i++ )
        {
            TokenQuery queryToken = sortedByResultsCount.get( i );
            // The search runs again here instead of reusing the hit count stored in the query.
            Set<ID> foundIds = engine.simpleSearch( queryToken.command );
            // The score per hit is the token length divided by the hit count squared. A
            // 6-character token with 3 hits adds 6/9 ≈ 0.67 to each id, but with 30 hits it adds
            // only 0.0067. Quoted tokens count their two quote characters.
            float scoreFactor = (float)queryToken.phrase.length() / foundIds.size() / foundIds.size();
            for( ID id : foundIds )
            {
                ScoredId scoredId = rankedResults.get( id );
                if( scoredId == null )
                {
                    scoredId = new ScoredId( id );
                    rankedResults.put( id, scoredId );
                }
                scoredId.addScore( scoreFactor );
            }

            // limit the calculation if the results list is large.
            if( i > 10 && rankedResults.size() > 1000 )
            {
                break;
            }
        }

        ArrayList<ScoredId<ID>> sortedByRelevance = new ArrayList( rankedResults.values() );
        // Highest score first. Equal scores keep HashMap order, so ties have no fixed order.
        sortedByRelevance.sort( Comparator.reverseOrder() );
        return sortedByRelevance;
    }

    /**
     * The accumulated score of one id across all token queries, ordered by score alone in
     * ascending order.
     */
    private static class ScoredId<ID> implements Comparable
    {

        private float score;

        private ID id;

        ScoredId( ID id )
        {
            this.id = id;
        }

        void addScore( float score )
        {
            this.score += score;
        }

        public int compareScore( @Nonnull ScoredId<ID> b )
        {
            return Float.compare( score, b.score );
        }

        @Override
        public int compareTo( @Nonnull Object o )
        {
            return compareScore( (ScoredId)o );
        }
    }

    /**
     * A token with the hit count found while building the queries, ordered by hit count in
     * ascending order.
     */
    private static record TokenQuery(String phrase, int hitCount, SearchCommand command) implements Comparable
    {

        public int compareCount( @Nonnull TokenQuery b )
        {
            return Integer.compare( this.hitCount, b.hitCount );
        }

        @Override
        public int compareTo( @Nonnull Object o )
        {
            return compareCount( (TokenQuery)o );
        }
    }

}
