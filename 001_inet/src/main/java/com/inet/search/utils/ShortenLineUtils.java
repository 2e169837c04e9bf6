package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;

import java.util.List;

/**
 * Has functions to be able to shorten the strings to a maximum of characters, still containing the search text.
 */
public class ShortenLineUtils
{

    /**
     * Marker inserted after umlauts and removed again after shortening
     */
    public final static String SPACE_MAKER = "\u2017";

    /**
     * Marker inserted after umlauts and removed again after shortening
     */
    public final static char CHAR_SPACE_MAKER = 8215; // the same as SPACE_MAKER, but as a single character

    /**
     * Counts as one character in every length check below.
     */
    public static final char ELLIPSIS_CHARACTER = 8230;

    /**
     * Shortens the line if it is longer than the given maximum.
     * 
     * @param textLine the whole text line that shall be shortened to at maximum number of a certain amount of
     *            characters;
     *            if the line is longer, it will be cut down to a certain number of characters, and an ellipsis symbol
     *            will be added at the end, e. g.: "Lorem ipsum dolor sit amet, consectetur…"
     * @param mayLeaveMoreCharactersThanAllowed if {@code true} the line is cut at the next space after the maximum,
     *            so a complete word is not split;
     *            if {@code false}, the line is cut at the last space before the maximum, in order to make the line not
     *            longer than {@code maxNumberOfCharactersInResultLineWithoutControlCharacters}; if no space is found,
     *            the line is cut at the maximum
     * @param maxNumberOfCharactersInResultLineWithoutControlCharacters the maximum number of characters in the
     *            result line
     * @return the shortenened line
     */
    public static String shortenIfNecessary( final String textLine,
                                             final boolean mayLeaveMoreCharactersThanAllowed,
                                             final int maxNumberOfCharactersInResultLineWithoutControlCharacters )
    {
        // short the line
        String shortendLine = textLine;
        // Null and short enough lines are returned unchanged.
        if( ( textLine != null ) && ( textLine.length() > maxNumberOfCharactersInResultLineWithoutControlCharacters ) )
        {
            // Example: "Lorem ipsum dolor" with maximum 8. lastIndexOf(' ', 8) gives 5, so
            // "Lorem…". indexOf(' ', 8) gives 11, so "Lorem ipsum…".
            int lastIndexOfSpace = mayLeaveMoreCharactersThanAllowed
                                                                     ? textLine.indexOf( ' ',
                                                                                         maxNumberOfCharactersInResultLineWithoutControlCharacters )
                                                                     : textLine.lastIndexOf( ' ',
                                                                                             maxNumberOfCharactersInResultLineWithoutControlCharacters );
            if( lastIndexOfSpace == -1 )
            {
                // No space found: hard cut at the maximum, splitting a word. The ellipsis makes
                // the result one character longer than the maximum.
                lastIndexOfSpace = maxNumberOfCharactersInResultLineWithoutControlCharacters;
            }
            shortendLine = textLine.substring( 0, lastIndexOfSpace ) + ELLIPSIS_CHARACTER;
        }
        return shortendLine;
    }

    /**
     * Shortens the {@code resultLine}.
     * 
     * @param resultLine already standardized, but not shortened
     * @param matchedValues the values that matched {@code resultLine}. All of these values must be contained in
     *            {@code resultLine}
     * @param maximumLengthWithoutControlCharacters the maximum length of shortened {@code resultLine} without control
     *            characters
     * @return the shortened {@code resultLine}
     */
    public static ShortenedLineHolder shortenResultLine( String resultLine, List<String> matchedValues,
                                                         int maximumLengthWithoutControlCharacters )
    {
        // The length is measured on the original text, before any markers are added.
        if( resultLine.length() <= maximumLengthWithoutControlCharacters )
        {
            return new ShortenedLineHolder( resultLine, null );
        }
        else
        {
            int startIndex = 0;
            int endIndex = 0;
            // Matching runs on a normalized lowercase copy. All indices below refer to this copy.
            String line = UmlautsUtils.flattenToAscii( UmlautsUtils.replaceUmlauts( resultLine ) ).toLowerCase();

            for( String value : matchedValues )
            {
                String matchedValue = UmlautsUtils.flattenToAscii( UmlautsUtils.replaceUmlauts( value ) ).toLowerCase();

                int newStartIndex = getStartIndex( line, matchedValue );
                if( newStartIndex >= 0 )
                {
                    // An endIndex of 0 means nothing has matched yet, so the first hit sets the
                    // start directly.
                    startIndex = endIndex == 0 ? newStartIndex : Math.min( startIndex, newStartIndex );
                    endIndex = Math.max( endIndex, newStartIndex + matchedValue.length() );
                }
            }

            if( endIndex == 0 )
            {
                // Without any match the window is the start of the line.
                endIndex = maximumLengthWithoutControlCharacters - 1;
            }

            boolean tooLongToAvoidEllipsis = endIndex - startIndex >= maximumLengthWithoutControlCharacters;

            int resultStartIndex;
            int resultEndIndex;
            if( tooLongToAvoidEllipsis )
            {
                // The span does not fit. The window is aligned so it ends at endIndex. Example:
                // start 10, end 60, maximum 40 gives 20..60.
                resultStartIndex = startIndex
                    + ( endIndex - startIndex - maximumLengthWithoutControlCharacters );
                // Shifts right by up to 3 where the line allows. This is never negative, because
                // the window ends at or before the line's end. With length 62 this gives 22..62.
                resultStartIndex += Math.min( line.length() - ( resultStartIndex + maximumLengthWithoutControlCharacters ), 3 );
                resultEndIndex = Math.min( resultStartIndex + maximumLengthWithoutControlCharacters, line.length() );
            }
            else
            {
                PositiveIntRange expandedRange = expandRange( line,
                                                              new PositiveIntRange( startIndex, endIndex ),
                                                              maximumLengthWithoutControlCharacters );
                resultStartIndex = expandedRange.getLeft();
                resultEndIndex = expandedRange.getRight();
            }

            StringBuilder shortedLine = new StringBuilder();
            // Indices come from the normalized copy but are applied to this marked text. Each
            // marked character must take as many characters here as it does in the copy.
            resultLine = replaceWithPlaceMakers( resultLine );

            // The ellipsis is placed only where text was actually cut off.
            if( resultStartIndex != 0 )
            {
                shortedLine.append( ELLIPSIS_CHARACTER );
            }

            shortedLine.append( resultLine.substring( resultStartIndex, resultEndIndex ) );

            if( resultLine.length() != resultEndIndex )
            {
                shortedLine.append( ELLIPSIS_CHARACTER );
            }

            // The markers exist only for index alignment and are removed from the result.
            resultLine = shortedLine.toString().replace( SPACE_MAKER, "" );
            return new ShortenedLineHolder( resultLine, new PositiveIntRange( resultStartIndex, resultEndIndex ) );
        }
    }

    /**
     * Searches the first occurrence of {@code matchedValue} in {@code line} that starts a word, because
     * {@code matchedValue} may occur as substring of another word in {@code line}. So e.g. if {@code matchedValue} is
     * {@code a} and {@code line} is {@code matthews a}, then the `a` in matthews is skipped.
     * 
     * @return The start index of the first actual occurrence of {@code matchedValue} as word in {@code line}
     */
    protected static int getStartIndex( String line, String matchedValue )
    {
        // Returns -1 when the value does not occur at all. An occurrence at index 0 always counts
        // as a word start.
        int startIndex = line.indexOf( matchedValue );
        if( startIndex == -1 )
        {
            return -1;
        }

        // If the matched value occurred not at the beginning
        if( startIndex != 0 )
        {
            // Search the next occurrence while the current one is not preceded by a delimiter
            while( startIndex != -1 && !isDelimiter( line.charAt( startIndex - 1 ) ) )
            {
                int searchBegin = startIndex + 1;
                // If the end of the line was reached
                if( searchBegin >= line.length() )
                {
                    return 0;
                }
                startIndex = line.indexOf( matchedValue, searchBegin );
            }
        }
        return startIndex;
    }

    /**
     * Checks if given {@code char} is a delimiter
     * 
     * @param delimiter character to check
     * @return if the given {@code char} is a delimiter
     */
    private static boolean isDelimiter( char delimiter )
    {
        // Must stay identical to the lists in indexOfFirstDelimiter and lastIndexOfDelimiter.
        return "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-".contains( String.valueOf( delimiter ) );
    }

    /**
     * Makes the range of {@code range} as long as {@code maximumLengthWithoutControlCharacters}. The new range is
     * determined by extending the old range as evenly as possible. Words are not destroyed.
     * 
     * @param line in which the range shall be expanded
     * @param range that shall be expanded
     * @param maximumLengthWithoutControlCharacters the size of the range after expanding it
     * @return the expanded range
     */
    private static PositiveIntRange expandRange( String line, PositiveIntRange range, int maximumLengthWithoutControlCharacters )
    {
        int start;
        int end;
        // Zero or less means the range already fills the maximum and is returned unchanged.
        int remainingLength = maximumLengthWithoutControlCharacters - range.getLength();

        // If range can be extended
        if( remainingLength > 0 )
        {
            int remainingLengthOnLeft = range.getLeft();
            int remainingLengthOnRight = line.length() - range.getRight();
            // Half of the free length goes to each side. Odd remainders favour the right.
            int neededLength = remainingLength / 2;

            // Little room on the left: start at 0 and give the rest to the right. Example: range
            // 5..15, maximum 30 leaves 20 free; 5 is used left, 15 goes right, end 30.
            if( remainingLengthOnLeft <= neededLength )
            {
                // Extend right
                start = 0;
                int notUsedLeft = remainingLength - ( range.getLeft() - start );
                end = extendRight( line, range.getRight(), notUsedLeft );
            }
            else if( remainingLengthOnRight <= neededLength )
            {
                // Extend left
                end = line.length();
                int notUsedLeft = remainingLength - ( line.length() - range.getRight() );
                start = extendLeft( line, range.getLeft(), notUsedLeft );
            }
            else
            {
                // Both sides have room. The right side gets whatever the left side did not use.
                start = extendLeft( line, range.getLeft(), neededLength );
                int notUsedLeft = remainingLength - ( range.getLeft() - start );
                end = extendRight( line, range.getRight(), notUsedLeft );
            }
        }
        else
        {
            // Not extending the range
            return range;
        }

        return new PositiveIntRange( start, end );
    }

    /**
     * Extends {@code range} to the right by {@code lengthToExtend}, but keeps words intact.
     * 
     * @param line in which the range shall be extended
     * @param rangeEnd that shall be extended
     * @param lengthToExtend the length the range shall be extended to the right
     * @return the new end index of the range
     */
    private static int extendRight( String line, int rangeEnd, int lengthToExtend )
    {
        int endIndex = rangeEnd + lengthToExtend;
        // If endIndex is outside of line
        if( endIndex > line.length() )
        {
            endIndex = line.length();
        }

        // If the last char will be split, extend more or less and adjust it to the nearest delimiter
        if( endIndex != line.length() )
        {
            // A delimiter right at the new end means no word is cut.
            boolean splitsOfALastChar = isDelimiter( line.charAt( endIndex ) );
            if( !splitsOfALastChar )
            {
                String splitOfLastChars = line.substring( rangeEnd, endIndex );
                int endIndexInString = lastIndexOfDelimiter( splitOfLastChars );

                boolean morePointsIn = endIndexInString != -1;

                // Pulls back to a delimiter only if that gives up less than half the extension.
                // Otherwise the word is cut.
                if( morePointsIn && endIndexInString != 0 && endIndexInString > splitOfLastChars.length() / 2 )
                {
                    endIndex = rangeEnd + endIndexInString;
                }
            }
        }

        return endIndex;
    }

    /**
     * Extends {@code range} by {@code lengthToExtend} to the left, but does not destroy words.
     * 
     * @param line in which the range shall be extended
     * @param rangeStart that shall be extended
     * @param lengthToExtend the lengthToExtend the range shall be extended to the left
     * @return the new start index of the range
     */
    private static int extendLeft( String line, int rangeStart, int lengthToExtend )
    {
        boolean splitsOfAFirstChar;
        // Can be negative for a large extension and is clamped below.
        int startIndex = rangeStart - ( lengthToExtend );

        // If startIndex is before start of line
        if( startIndex < 0 )
        {
            startIndex = 0;
        }

        // If the first char will be split, extend more or less and adjust it to the nearest delimiter
        if( startIndex == 0 )
        {
            // the start of the line never splits a word
            splitsOfAFirstChar = true;
        }
        else
        {
            splitsOfAFirstChar = isDelimiter( line.charAt( startIndex - 1 ) );
        }

        if( !splitsOfAFirstChar )
        {
            String splitOfFirstChars = line.substring( startIndex, rangeStart );
            int endIndexInString = indexOfFirstDelimiter( splitOfFirstChars );

            boolean morePointsIn = endIndexInString != -1;
            boolean differentThanStartAndEnd = endIndexInString != splitOfFirstChars.length() - 1;

            if( morePointsIn && differentThanStartAndEnd && endIndexInString < splitOfFirstChars.length() / 2 )
            {
                startIndex = startIndex + endIndexInString + 1;
            }

        }

        return startIndex;
    }

    /**
     * Returns the start index of the first delimiter in line.
     * 
     * @param line to search for delimiters
     * @return -1 if no delimiter could be found
     */
    private static int indexOfFirstDelimiter( String line )
    {
        String delimiters = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        // Sentinel for no delimiter found. It is smaller than no real index.
        int firstDelimiter = Integer.MAX_VALUE;
        for( int i = 0; i < delimiters.length(); i++ )
        {
            char delimiter = delimiters.charAt( i );
            int index = line.indexOf( String.valueOf( delimiter ) );
            if( index != -1 && index < firstDelimiter )
            {
                firstDelimiter = index;
            }
        }
        return firstDelimiter == Integer.MAX_VALUE ? -1 : firstDelimiter;
    }

    /**
     * Returns the start index of the last delimiter in line.
     * 
     * @param line to search for delimiters
     * @return -1 if no delimiter could be found
     */
    private static int lastIndexOfDelimiter( String line )
    {
        String delimiters = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        int lastDelimiter = -1;
        for( int i = 0; i < delimiters.length(); i++ )
        {
            char delimiter = delimiters.charAt( i );
            int index = line.lastIndexOf( String.valueOf( delimiter ) );
            if( index > lastDelimiter )
            {
                lastDelimiter = index;
            }
        }
        return lastDelimiter;
    }

    /**
     * Replaces the string {@code text} with itself, but with {@value #SPACE_MAKER} added at the end of some characters.
     * 
     * @param text string to make modifications to
     * @return The input string with {@value #SPACE_MAKER} added at the end of some characters
     */
    public static String replaceWithPlaceMakers( String text )
    {
        // replaceAll takes a regex, but these literals contain no special characters. Only these
        // seven characters are marked.
        text = text.replaceAll( "ä", "ä" + SPACE_MAKER );
        text = text.replaceAll( "ö", "ö" + SPACE_MAKER );
        text = text.replaceAll( "ü", "ü" + SPACE_MAKER );
        text = text.replaceAll( "ß", "ß" + SPACE_MAKER );
        text = text.replaceAll( "Ä", "Ä" + SPACE_MAKER );
        text = text.replaceAll( "Ü", "Ü" + SPACE_MAKER );
        text = text.replaceAll( "Ö", "Ö" + SPACE_MAKER );
        return text;
    }
}
