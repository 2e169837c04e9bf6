package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.Set;

/**
 * Config property displaying a styled label
 */
@JsonData
public class StyledLabelConfigProperty extends ConfigProperty {

    /**
     * Styles, which a label can get
     */
    @JsonData
    public enum Style {
        /** bold */
        bold,
        /** italic */
        italic,
        /** a larger font */
        large,
        /** danger color */
        danger,
        /** warning color */
        warning,
        /** success color */
        success,
        /** preformatted style, keeping whitespaces as they are typed */
        pre
    }

    /**
     * Stored as given, without copying, so later changes to the caller's set show up here.
     */
    private Set<Style> styles;

    /**
     * @param styles the styles which the label shall get
     * @param sortid the sorting id, which allows for a fixed order of properties
     * @param key unique key
     * @param label title text for property. Use to describe this property for users.
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortid, String key, String label ) {
        // The type is always "Label". The label goes into the superclass label slot, and the
        // value, tooltip and last argument are null.
        super( sortid, key, "Label", label, null, null, null );
        this.styles = styles;
    }

    /**
     * @param styles the styles which the label shall get
     * @param sortid the sorting id, which allows for a fixed order of properties
     * @param key unique key
     * @param prefix text displayed before the styled label
     * @param label text displayed in the chosen styles
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortid, String key, String prefix, String label ) {
        // Here the prefix goes into the superclass label slot and the styled text into the value
        // slot.
        super( sortid, key, "Label", prefix, label, null, null );
        this.styles = styles;
    }
}
