package com.inet.lib.ui;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add file and color choosers to a group.
 */
public class UIChooserBuilder {

    private final UIPropertyContainer container;

    UIChooserBuilder( UIPropertyContainer group ) {
        this.container = group;
    }

    /**
     * Add a {@link UIFileProperty} to the group
     *
     * @param key
     *            the key of the property (also used by the label, the placeholder and the tooltip)
     * @param fileFilter
     *            a filter for files
     * @param possibleProtocols
     *            optional list of allowed protocols, e.g. <code>http</code> etc.
     * @param options
     *            allowed options
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty file( @Nonnull String key, @Nullable List<UIFileProperty.@Nonnull FileFilter> fileFilter,
                                     @Nullable List<String> possibleProtocols, UIFileProperty.@Nullable Option @Nonnull... options ) {
        // All texts come from the key: the label from key, the tooltip from key + ".tooltip", the
        // placeholder from key + ".placeholder". Only the label uses translate; the other two are
        // null when missing.
        return file( key, container.getTranslator().translate( key ), container.getTranslator().translateOptional( key + ".tooltip" ),
                     container.getTranslator().translateOptional( key + ".placeholder" ),
                     fileFilter, possibleProtocols, options );
    }

    /**
     * Add a {@link UIFileProperty} to the group
     *
     * @param key
     *            the key of the property
     * @param label
     *            the label, or {@code null} if no label should be drawn
     * @param tooltip
     *            a tooltip or {@code null}
     * @param placeholder
     *            a placeholder or {@code null}
     * @param fileFilter
     *            a filter for files
     * @param possibleProtocols
     *            optional list of allowed protocols, e.g. <code>http</code> etc.
     * @param options
     *            allowed options
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty file( @Nonnull String key, @Nullable String label, @Nullable String tooltip, String placeholder,
                                     @Nullable List<UIFileProperty.@Nonnull FileFilter> fileFilter, @Nullable List<String> possibleProtocols,
                                     UIFileProperty.@Nullable Option @Nonnull... options ) {
        // The type is "ui-chooser-file". As a UIFileProperty, its value gets the upload-marker
        // conversion in UIBuilder.
        return container.custom( new UIFileProperty( "ui-chooser-file", key, label, tooltip, placeholder, fileFilter, possibleProtocols, options ) );
    }

    /**
     * Add a color selector to the group.
     *
     * @param key
     *            the key of the property (also used by the placeholder and the tooltip)
     * @param showAlpha
     *            {@code true} if the alpha channel should be changed too, {@code false} otherwise
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty color( @Nonnull String key, boolean showAlpha ) {
        // Texts come from the key just as for file: a required label, plus an optional tooltip and
        // placeholder that may be null.
        return container.custom( new UIColorProperty( key, container.getTranslator().translate( key ),
                                                     container.getTranslator().translateOptional( key + ".tooltip" ),
                                                     container.getTranslator().translateOptional( key + ".placeholder" ), showAlpha ) );
    }

    /**
     * Add a color selector to the group.
     *
     * @param key
     *            the key of the property
     * @param label
     *            the label, or {@code null} if no label should be drawn
     * @param tooltip
     *            a tooltip or {@code null}
     * @param placeholder
     *            a placeholder or {@code null}
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty color( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                      String placeholder ) {
        // The alpha channel is off unless requested.
        return color( key, label, tooltip, placeholder, false );
    }

    /**
     * Add a color selector to the group.
     *
     * @param key
     *            the key of the property
     * @param label
     *            the label, or {@code null} if no label should be drawn
     * @param tooltip
     *            a tooltip or {@code null}
     * @param placeholder
     *            a placeholder or {@code null}
     * @param showAlpha
     *            {@code true} if the alpha channel should be changed too, {@code false} otherwise
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty color( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                      String placeholder, boolean showAlpha ) {
        return container.custom( new UIColorProperty( key, label, tooltip, placeholder, showAlpha ) );
    }

}
