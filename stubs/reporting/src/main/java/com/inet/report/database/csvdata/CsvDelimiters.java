/*
 * Stand-in for the CSV data source of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.database.csvdata;

/**
 * The characters that can separate the values of a CSV file.
 */
public enum CsvDelimiters
{
    /** a comma */
    COMMA( ',' ),
    /** a semicolon */
    SEMICOLON( ';' ),
    /** a tabulator */
    TAB( '\t' ),
    /** a vertical bar */
    PIPE( '|' );

    private final char delimiter;

    private CsvDelimiters( char delimiter )
    {
        this.delimiter = delimiter;
    }

    /**
     * Returns the separating character.
     *
     * @return the character
     */
    public char getDelimiter()
    {
        return delimiter;
    }
}
