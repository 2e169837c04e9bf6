/*
 * Splits a query into tokens one call at a time: field names ended by ':', comparison operators,
 * quoted strings that may be followed by '*', and plain values. nextToken returns the kind and
 * advances the shared position, and getValue then yields the text of the token just read. Blanks
 * do not separate values, so unquoted text runs until the next colon, a quote after a blank, or
 * the end.
 */
package com.inet.search.command;

import javax.annotation.Nonnull;

class QueryLexer
{
    private final String query;

    /**
     * Index in query where the next token's scan begins.
     */
    private int position;

    /**
     * Text of the last token; empty at the start and after the end.
     */
    private @Nonnull String token;

    QueryLexer( @Nonnull String query )
    {
        // Trimming keeps trailing blanks, as in "a: ", from forming a value of their own.
        this.query = query.trim();
        this.token = "";
    }

    /**
     * Reads the next token of the query.
     *
     * @return 0 for the end, 1 for a field, 2 for a value, 3 for a quoted string, 4 for an operator, 5 for a quoted
     *         string followed by a wildcard
     */
    int nextToken()
    {
        int length = query.length();
        for( int i = position; i < length; i++ )
        {
            char c = query.charAt( i );
            switch( c )
            {
                case '*':
                case '=':
                case '>':
                case '<':
                case '!':
                    // A two-character operator is read only at the token start, after blanks at
                    // most, and only when at least one character follows the pair.
                    if( query.substring( position, i ).isBlank() && i + 2 < length )
                    {
                        c = query.charAt( i + 1 );
                        switch( c )
                        {
                            //  >= <= <> !=
                            case '=':
                            case '>':
                                // For a:>=5, the scan after the field starts at '>', and this
                                // yields >= with the position set to the 5.
                                token = query.substring( position, i + 2 ).trim();
                                switch( token )
                                {
                                    case ">=":
                                    case "<=":
                                    case "<>":
                                    case "!=":
                                        position = i + 2;
                                        return 4;
                                }
                        }
                    }
                    // Only *, < and > stand alone as operators; a lone = or ! is kept as part of
                    // the value, so a:=5 gives the value =5.
                    token = query.substring( position, i + 1 ).trim();
                    switch( token )
                    {
                        case "*":
                        case "<":
                        case ">":
                            position = i + 1;
                            return 4;
                    }
                    continue;
                case '"':
                case '\'':
                    token = query.substring( position, i ).trim();
                    // Text before the quote, if any, decides whether the quote starts a new token.
                    if( position < i )
                    {
                        // A blank before the quote ends the pending text as a value; the position
                        // stays on the quote so the next call reads the quoted string.
                        if( query.charAt( i - 1 ) == ' ' )
                        {
                            position = i;
                            return 2;
                        }
                        //  field="bind_mit_blank
                        // ignore quote and add as normal value later On
                        break;
                    }
                    int endQuote = query.indexOf( c, i + 1 );
                    // The content up to the next quote of the same kind becomes the token,
                    // untrimmed. If there is no such quote, only the opening quote is skipped and
                    // the rest is scanned as plain text.
                    if( endQuote > 0 )
                    {
                        token = query.substring( i + 1, endQuote );
                        position = endQuote + 1;
                        // title:"big cat"* yields the field title and then kind 5 with big cat.
                        if( position < length && query.charAt( position ) == '*' )
                        {
                            position++;//go over *
                            return 5;
                        }
                        return 3;
                    }
                    //ignore quote
                    position++;
                    break;
                case ':':
                    // An empty name, as for a leading colon, is dropped together with the colon,
                    // and scanning continues.
                    token = query.substring( position, i ).trim();
                    position = i + 1;
                    if( token.length() > 0 )
                    {
                        return 1;
                    }
                    // fall through;
                default:
                    // ignore
            }
        }
        // Whatever remains becomes one value, blanks included: name:John Smith gives the field
        // name and then the value John Smith.
        if( position < length )
        {
            token = query.substring( position );
            position = length;
            return 2;
        }
        // Further calls keep returning 0 once the query is used up.
        token = "";
        return 0;
    }

    @Nonnull
    String getValue()
    {
        return token;
    }
}
