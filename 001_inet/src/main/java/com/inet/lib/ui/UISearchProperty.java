/*
 * Describes a JSON-serialized search input field of type "ui-input-search". It keeps the name of a
 * UISearchSuggestions extension and the tag names that extension reports. Both are set in the
 * constructor.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.plugin.ServerPluginManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UISearchProperty extends UIPlaceholderProperty
{
    @Nonnull
    private String suggestionsKey;

    @Nonnull
    private Set<String> availableTags;

    public UISearchProperty( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                             @Nullable String placeholder, @Nonnull String suggestionsKey )
    {
        super( "ui-input-search", key, label, tooltip, placeholder );

        this.suggestionsKey = suggestionsKey;
        // The extension is looked up through the plugin manager by the same name that is stored in
        // suggestionsKey, and its tags are read here during construction.
        UISearchSuggestions suggestions = ServerPluginManager.getInstance().getSingleInstanceByName( UISearchSuggestions.class, suggestionsKey, false );
        availableTags = suggestions.getAvailableTags();
    }

}
