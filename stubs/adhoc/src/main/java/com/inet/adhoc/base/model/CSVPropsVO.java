/*
 * Stand-in for the CSV properties of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.model;

import java.util.List;

/**
 * Uploaded CSV data and what was found in it: encoding, separator and columns.
 */
public class CSVPropsVO
{
    private byte[]                  csvData;

    private String                  encoding;

    private String                  name;

    private char                    separator;

    private List<ColumnDescription> columns;

    /**
     * Returns the uploaded file.
     *
     * @return the bytes of the file
     */
    public byte[] getCsvData()
    {
        return csvData;
    }

    /**
     * Sets the uploaded file.
     *
     * @param csvData the bytes of the file
     */
    public void setCsvData( byte[] csvData )
    {
        this.csvData = csvData;
    }

    /**
     * Returns the name of the character encoding of the file.
     *
     * @return the encoding
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * Sets the name of the character encoding of the file.
     *
     * @param encoding the encoding
     */
    public void setEncoding( String encoding )
    {
        this.encoding = encoding;
    }

    /**
     * Returns the name of the file.
     *
     * @return the name, without a path
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the file.
     *
     * @param name the name, without a path
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Returns the character that separates the values.
     *
     * @return the separator
     */
    public char getSeparator()
    {
        return separator;
    }

    /**
     * Sets the character that separates the values.
     *
     * @param separator the separator
     */
    public void setSeparator( char separator )
    {
        this.separator = separator;
    }

    /**
     * Returns the columns found in the file.
     *
     * @return the columns, null before the file was parsed
     */
    public List<ColumnDescription> getColumns()
    {
        return columns;
    }

    /**
     * Sets the columns found in the file.
     *
     * @param columns the columns
     */
    public void setColumns( List<ColumnDescription> columns )
    {
        this.columns = columns;
    }
}
