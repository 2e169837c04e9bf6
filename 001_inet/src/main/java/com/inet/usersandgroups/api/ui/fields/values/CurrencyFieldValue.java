/*
 * Field value for an amount together with its currency symbol.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * The value of a currency field with the currency symbol.
 */
@JsonData
public class CurrencyFieldValue extends FieldValue
{

    private String currencySymbol;

    /**
     * @param value the amount, can be null
     * @param currencySymbol the symbol of the currency
     */
    public CurrencyFieldValue( @Nullable Double value, String currencySymbol )
    {
        // Double.toString formats the amount, so 12.5 becomes "12.5" and 10000000.0 becomes
        // "1.0E7"; a null amount leaves the value null.
        super( value == null ? null : value.toString() );
        this.currencySymbol = currencySymbol;
    }
}
