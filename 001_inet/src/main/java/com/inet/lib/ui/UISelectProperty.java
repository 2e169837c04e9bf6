/*
 * Describes a select field of a given UI type. It names the UISelectOptions extension that
 * supplies its values, and that name is stored and returned unchanged. The existence check in the
 * constructor is an assert, so it runs only when assertions are enabled.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

@JsonData
public class UISelectProperty extends UIProperty
{
    @Nonnull
    private String selectOptions;

    public UISelectProperty( @Nonnull String type, @Nonnull String key, @Nonnull String selectOptions, String label, String tooltip )
    {
        super( type, key, label, tooltip );

        this.selectOptions = selectOptions;
        // we check if the UISelectOptions implementation exists at construction time.
        assert ServerPluginManager.getInstance().getSingleInstanceByName( UISelectOptions.class, selectOptions, false ) != null;
    }

    /**
     * @return the selectOptions {@link UISelectOptions#getName()}
     */
    @Nonnull
    public String getSelectOptionsName()
    {
        return this.selectOptions;
    }

}
