package com.inet.lib.ui;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.plugin.NamedExtension;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This extension point class defines a class that offer the results for a select property.
 * Add implementation of this interface to get select value for select properties.<br>
 */
public interface UISelectOptions extends NamedExtension
{
    /**
     * Convert an object to a select option.
     *
     * @param value to convert to a select option
     * @return the select option
     */
    SelectOption convertValue( Object value );

    /**
     * Returns the select values for a select in the ui.
     *
     * @param query the query to filter the result.
     * @return the matching results
     */
    @Nonnull
    SelectOptionResult getSelectValues(@Nonnull SelectOptionsRequest query);

    /**
     * Gets the icon for a select option if any is provided.
     *
     * @param valueKey   the key of the select option
     * @return the icon URL, or null
     */
    default @Nullable URL getIcon( @Nonnull String valueKey )
    {
        // By default no option has an icon. Implementations override this to return an icon URL
        // for a given option key; returning null for a key means that option is shown without an
        // icon.
        return null;
    }
}
