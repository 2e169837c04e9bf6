package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Same as {@code LocalizedKey}, but also contains the path to the associated icon.
 */
@JsonData
public class LocalizedKeyWithIcon extends LocalizedKey {

    /**
     * The icon path is a path like "{@code /static/com-inet-report/report-config/img/tree/reports.png}".
     */
    @Nonnull
    private String iconPath;

    /**
     * Private no-argument constructor.
     */
    private LocalizedKeyWithIcon() {
        // Leaves key, label and iconPath null.
        super( null, null );
    }

    /**
     * @param key the key of the value
     * @param label label of the value
     * @param iconPath icon path
     */
    public LocalizedKeyWithIcon( @Nonnull String key,
                                 @Nullable String label,
                                 @Nullable String iconPath ) {
        super( key, label );
        // Stored as given, so a null iconPath is accepted here and by the setter.
        this.iconPath = iconPath;
    }

    /**
     * The icon path is a path like
     * "{@code /static/com-inet-report/report-config/img/tree/reports.png}".
     *
     * @param iconPath path to the icon to display
     */
    public void setIconPath( String iconPath ) {
        this.iconPath = iconPath;
    }

    /**
     * @return the path to the icon to display
     */
    public String getIconPath() {
        return iconPath;
    }
}
