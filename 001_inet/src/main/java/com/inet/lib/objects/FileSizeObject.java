package com.inet.lib.objects;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Wraps a <code>Long</code> object with a <code>toString()</code>
 * that formats the number to printable file size and adds the unit. This can be
 * used to have properly sorted and formatted file sizes used in a JTable.
 * For example, 12345 becomes "12,06 KB"
 *
 */
public class FileSizeObject implements Comparable<FileSizeObject> {

    private final Long sizeValue;

    private NumberFormat numberFormat;

    /**
     * Create new FileSizeObject
     *
     * @param longValue the size of a file
     * @param locale the Locale
     */
    public FileSizeObject( Long longValue, Locale locale ) {
        if( longValue == null ) {
            throw new NullPointerException( "longValue should not be null." );
        }
        this.numberFormat = NumberFormat.getNumberInstance( locale );
        // Minimum and maximum are both 2, so every size shows exactly two decimals, e.g. 3 KB
        // prints as "3.00 KB" (separator per locale).
        numberFormat.setMinimumFractionDigits( 2 );
        numberFormat.setMaximumFractionDigits( 2 );
        this.sizeValue = longValue;
    }

    /**
     * @return the file size
     */
    public Long getLongValue() {
        return sizeValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( FileSizeObject o ) {
        return sizeValue.compareTo( o.sizeValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        double size = sizeValue;
        int unitPrefix = 0;

        // Divide by 1024 until the whole part is at most 512. For example, 12345 / 1024 = 12.06
        // gives unitPrefix 1 (KB), and 600 gives 0.59 KB. Negative sizes never enter the loop.
        while( Math.floor( size ) > 512 ) {
            size /= 1024;
            unitPrefix++;
        }

        String str = "";

        str += numberFormat.format( size );

        str += " ";
        switch( unitPrefix ) {

            case 1:
                str += "KB";
                break;
            case 2:
                str += "MB";
                break;
            case 3:
                str += "GB";
                break;
            case 4:
                str += "TB";
                break;
            // unitPrefix 0 means the value is still in bytes.
            default:
                str += "Byte";

        }

        return str;
    }

}
