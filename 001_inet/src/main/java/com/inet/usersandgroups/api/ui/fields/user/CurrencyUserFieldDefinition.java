package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Currency;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Currency field abstract implementation
 */
public abstract class CurrencyUserFieldDefinition extends DoubleUserFieldDefinition
{

    /**
     * Currency field
     *
     * @param groupKey the group key
     * @param userField the user field
     * @param prio the priority in the group
     */
    public CurrencyUserFieldDefinition( String groupKey, UserField<Double> userField, int prio )
    {
        super( groupKey, userField, "fieldtype_currency", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CurrencyFieldValue getFieldValue( UserAccount user )
    {
        Double doubleValue = null;
        if( user != null )
        {
            doubleValue = user.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            doubleValue = this.getDefaultValue();
        }
        // The symbol uses the client's language, while the currency itself follows the server's
        // default country.
        Locale l = new Locale( ClientLocale.getThreadLocale().getLanguage(), Locale.getDefault().getCountry() );
        CurrencyFieldValue fieldValue = new CurrencyFieldValue( doubleValue, CurrencyUserFieldDefinition.getCurrency()
                                                                                                       .getSymbol( l ) );
        // A missing value stays null rather than 0 and hides the preview.
        fieldValue.setVisibleInPreview( doubleValue != null );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * Get the active currency. This is based on the default locale, with the US currency as fallback.
     *
     * @return the currency used by default
     */
    public static @Nonnull Currency getCurrency()
    {
        Locale locale = Locale.getDefault();
        Currency currency = null;
        try
        {
            // This throws for a default locale with no supported country and may return null for a
            // country without a currency; both cases fall back to US dollars.
            currency = Currency.getInstance( locale );
        }
        catch( IllegalArgumentException ex )
        {
            LogManager.getApplicationLogger().debug( "Cannot load correct currency for locale " + locale.toString() );
        }
        if( currency == null )
        {
            return Currency.getInstance( Locale.US );
        }
        return currency;
    }

}
