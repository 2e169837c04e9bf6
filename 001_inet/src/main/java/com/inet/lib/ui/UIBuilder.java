package com.inet.lib.ui;

import com.inet.classloader.I18nMessages;
import com.inet.field.Field;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The configuration for the UI. Pass the result of {@link #getGroups()} to the client.
 */
public class UIBuilder {

    @Nonnull
    private final List<@Nonnull UIGroup> groups = new ArrayList<>();

    @Nonnull
    private final Map<String, Object> defaultValues = new HashMap<>();

    @Nonnull
    private UITranslator translator;

    private Consumer<Map<String, Object>> validator;

    /**
     * Created on first use by getMixedStates or mixedState; null means no property is mixed yet.
     */
    private HashSet<String> mixedStates;

    /**
     * Create a new builder using an {@link I18nMessages} object for translating
     *
     * @param msg the translation object
     */
    public UIBuilder( @Nonnull I18nMessages msg ) {
        this( msg, null );
    }

    /**
     * Create a new builder using an {@link I18nMessages} object for translating
     *
     * @param msg the translation object
     * @param labelPrefix a prefix that should be added before retrieving the translation
     */
    public UIBuilder( @Nonnull I18nMessages msg, @Nullable String labelPrefix ) {
        // The prefix goes in front of every key before lookup, e.g. prefix "cfg." and key "port"
        // look up "cfg.port". A null prefix becomes "", so keys are used unchanged.
        this( new UITranslator() {

            @Nonnull
            private String prefix = labelPrefix != null ? labelPrefix : "";

            @Override
            public @Nonnull String translate( @Nonnull String key ) {
                return msg.getMsg( prefix + key );
            }

            @Override
            public @Nullable String translateOptional( @Nonnull String key ) {
                return msg.getMsgAllowMissing( prefix + key );
            }
        } );
    }

    /**
     * Create a new builder
     */
    public UIBuilder() {
        this( (UITranslator)null );
    }

    /**
     * Create a new builder
     *
     * @param translator the translation object
     */
    public UIBuilder( @Nullable UITranslator translator ) {
        if( translator == null ) {
            // Without a translator, labels render as "$key$" so untranslated keys stay visible,
            // and optional texts such as tooltips are null.
            translator = new UITranslator() {

                @Override
                public @Nonnull String translate( @Nonnull String key ) {
                    return "$" + key + "$";
                }

                @Override
                public @Nullable String translateOptional( @Nonnull String key ) {
                    return null;
                }
            };
        }
        this.translator = translator;
    }

    /**
     * Get the groups for the UI.
     *
     * @return the groups
     */
    public @Nonnull List<@Nonnull UIGroup> getGroups() {
        return groups;
    }

    /**
     * Get the default values for the UI.
     *
     * @return the default values
     */
    public @Nonnull Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    /**
     * Get the mixed-value states for the UI.
     *
     * @return the mixedStates
     */
    public @Nonnull HashSet<String> getMixedStates() {
        // The returned set is the live field, so entries the caller adds count as mixed states.
        HashSet<String> ms = mixedStates;
        if( ms == null ) {
            mixedStates = ms = new HashSet<>();
        }
        return ms;
    }

    /**
     * Create a new group and add this to the UI
     *
     * @param key
     *            the key of the group
     * @return the group
     */
    public @Nonnull UIGroup group( @Nonnull String key ) {
        return group( key, translator.translate( key ) );
    }

    /**
     * Create a new group and add this to the UI
     *
     * @param key
     *            the key of the group
     * @param label
     *            the label of the group
     * @return the group
     */
    public @Nonnull UIGroup group( @Nonnull String key, @Nullable String label ) {
        // Group keys are unique. Asking for an existing key returns that group, and the new label
        // is ignored.
        for( UIGroup group : groups ) {
            if( Objects.equals( key, group.getKey() ) ) {
                return group;
            }
        }
        UIGroup group = new UIGroup( translator, key, label );
        groups.add( group );
        return group;
    }

    /**
     * Define a default value
     *
     * @param prop
     *            the property whose default value is defined
     * @param value
     *            the value
     */
    public void defaultValue( @Nonnull UIProperty prop, @Nonnull Object value ) {
        // A later default for the same key overwrites the earlier one.
        defaultValues.put( prop.getKey(), value );
    }

    /**
     * Define a default value
     *
     * @param prop
     *            the key of the property whose default value is defined
     * @param value
     *            the value
     */
    public void defaultValue( @Nonnull String prop, @Nonnull Object value ) {
        defaultValues.put( prop, value );
    }

    /**
     * Set a property to mixed state. The value should be {@code null}.
     *
     * @param prop
     *            the property to set to mixed state
     */
    public void mixedState( @Nonnull UIProperty prop ) {
        mixedState( prop.getKey() );
    }

    /**
     * Set a property to mixed state. The value should be {@code null}.
     *
     * @param prop
     *            the key of the property to set to mixed state
     */
    public void mixedState( @Nonnull String prop ) {
        HashSet<String> ms = mixedStates;
        if( ms == null ) {
            mixedStates = ms = new HashSet<>();
        }
        ms.add( prop );
    }

    /**
     * Convert a model that was received from the server to fit the needs of the client.<br>
     * This has to be called after all {@link UIProperty} are defined.
     *
     * @param values
     *            the server model to convert
     */
    public void convertServerModelToUiModel( @Nonnull Map<String, Object> values ) {
        // Walks the groups as they are now, so properties defined afterwards are not converted.
        // Only keys already in values are changed; none are added.
        Iterator<UIGroup> iterator1 = groups.iterator();
        while( iterator1.hasNext() ) {
            UIGroup group = iterator1.next();
            for( UIProperty prop : collectGroupProperties( group ) ) {
                String key = prop.getKey();
                if( values.containsKey( key ) ) {
                    if( prop instanceof UISelectProperty ) {
                        UISelectProperty select = (UISelectProperty)prop;
                        UISelectOptions options =
                            ServerPluginManager.getInstance().getSingleInstanceByName( UISelectOptions.class, select.getSelectOptionsName(), false );
                        values.put( key, options.convertValue( values.get( key ) ) );
                    } else if( prop instanceof UIFileProperty ) {
                        if( values.get( key ) instanceof String ) {
                            String str = (String)values.get( key );
                            if( str.startsWith( "data:" ) ) {
                                // An uploaded data URL is reduced to a marker holding only its
                                // filename. For example, "data:x;filename=a.txt;base64,..."
                                // becomes "data:UPLOADED;filename=a.txt". The value is left as is
                                // if no ';' follows the name.
                                int start = str.indexOf( ";filename=" );
                                if( start > 0 ) {
                                    // 10 is the length of ";filename=", so start then points at
                                    // the first character of the name.
                                    start = start + 10;
                                    int end = str.indexOf( ';', start );
                                    if( end > 0 ) {
                                        values.put( key, "data:UPLOADED;filename=" + str.substring( start, end ) );
                                    }
                                }
                            }
                        }
                    } else if( prop instanceof UIPasswordProperty ) {
                        if( values.get( key ) instanceof String
                            && !StringFunctions.isEmpty( (String)values.get( key ) ) ) {
                            // A non-empty password is sent as "\n" instead of its value;
                            // convertUiModelToServerModel turns "\n" back into the original.
                            values.put( key, "\n" );
                        }
                    }
                }
            }
        }
    }

    /**
     * Convert a model based on the results from the client to fit the initial defined model type again. This method
     * should be called before the model is used for persisting the result on the server.
     *
     * @param values
     *            the client model
     * @param orig
     *            the server model used to initialize the built UI
     */
    public void convertUiModelToServerModel( @Nonnull Map<String, Object> values, @Nullable Map<String, Object> orig ) {
        Iterator<UIGroup> iterator1 = groups.iterator();
        while( iterator1.hasNext() ) {
            UIGroup group = iterator1.next();
            for( UIProperty prop : collectGroupProperties( group ) ) {
                String key = prop.getKey();
                if( values.containsKey( key ) ) {
                    if( prop instanceof UISelectProperty ) {
                        // The client returns a select value as a map; only its "value" entry is
                        // kept.
                        if( values.get( key ) instanceof Map<?, ?> ) {
                            Map<?, ?> map = (Map<?, ?>)values.get( key );
                            values.put( key, map.get( "value" ) );
                        }
                    } else if( orig != null && prop instanceof UIFileProperty ) {
                        if( values.get( key ) instanceof String ) {
                            String str = (String)values.get( key );
                            // The marker means nothing new was uploaded, so the original server
                            // value is restored. Without orig, the marker is left in place.
                            if( str.startsWith( "data:UPLOADED;filename=" ) ) {
                                values.put( key, orig.get( key ) );
                            }
                        }
                    } else if( prop instanceof UIPasswordProperty ) {
                        if( values.get( key ) instanceof String ) {
                            String str = (String)values.get( key );
                            // "\n" means the password was not changed: restore the original, or
                            // null when there is no orig.
                            if( str.equals( "\n" ) ) {
                                values.put( key, orig != null ? orig.get( key ) : null );
                            } else {
                                values.put( key, str );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Add a validation check to the model. Multiple validation can be registered, they will all get executed.
     *
     * @param validate
     *            the validation method
     */
    public void validator( @Nonnull Consumer<@Nonnull Map<String, Object>> validate ) {
        // Validators are chained with andThen and run in registration order. The first one that
        // throws stops the rest.
        if( validator == null ) {
            validator = validate;
        } else {
            validator = validator.andThen( validate );
        }
    }

    /**
     * Run the validation
     *
     * @param model
     *            the model to validate
     * @throws ClientMessageException
     *             a validation fails
     */
    public void validate( @Nonnull Map<String, Object> model ) throws ClientMessageException {
        // Custom validators run before the built-in type and range checks.
        if( validator != null ) {
            validator.accept( model );
        }
        Iterator<UIGroup> iterator1 = groups.iterator();
        while( iterator1.hasNext() ) {
            UIGroup group = iterator1.next();
            for( UIProperty prop : collectGroupProperties( group ) ) {
                Object val = model.get( prop.getKey() );
                // Null values skip every check, so an unset property always passes.
                if( val != null ) {
                    boolean ok = true;
                    switch( prop.getType() ) {
                        // These input types require an actual Number; a String such as "5" fails.
                        case "ui-input-number-fixed":
                        case "ui-input-number-float":
                        case "ui-input-unit":
                            if( !( val instanceof Number ) ) {
                                ok = false;
                            }
                            break;
                        default:
                            break;
                    }
                    if( ok ) {
                        if( prop instanceof UISliderProperty ) {
                            UISliderProperty slider = (UISliderProperty)prop;
                            // A slider value must be a finite number within min and max inclusive;
                            // NaN and infinities fail.
                            if( !( val instanceof Number )
                                || ( !Double.isFinite( ( (Number)val ).doubleValue() )
                                    || ( (Number)val ).doubleValue() < slider.getMin()
                                    || ( (Number)val ).doubleValue() > slider.getMax() ) ) {
                                ok = false;
                            }
                        }
                    }
                    if( !ok ) {
                        throw new ClientMessageException(
                            Field.MSG.getMsg( "field.warning.illegalvalue", prop.getDisplayName(), val ) );
                    }
                }
            }
        }
    }

    /**
     * Capacity is +1 to leave room for the header property, which comes first in the list.
     */
    private static @Nonnull List<@Nonnull UIProperty> collectGroupProperties( @Nonnull UIGroup group ) {
        List<UIProperty> props = new ArrayList<>( group.getProperties().size() + 1 );
        UIProperty headerProperty = group.getHeaderProperty();
        if( headerProperty != null ) {
            props.add( headerProperty );
        }
        collectProperties( props, group );
        return props;
    }

    private static void collectProperties( @Nonnull List<@Nonnull UIProperty> list,
                                           @Nonnull UIPropertyContainer container ) {
        for( UIProperty prop : container.getProperties() ) {
            // Nested containers are flattened: their leaf properties are collected, but the
            // container itself is not.
            if( prop instanceof UIPropertyContainer ) {
                collectProperties( list, (UIPropertyContainer)prop );
            } else {
                list.add( prop );
            }
        }
    }

}
