package com.inet.font;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The class provides basic functions for font selection.
 */
public abstract class AbstractFontProvider {

    protected static final String DEFAULT_FONT = "SansSerif";

    private List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Declared before JAVA_FONTS on purpose: static fields initialize in text order, so the loop
     * below would see null if this array moved after it.
     */
    private static final String[] javaFontNames = new String[] {"Serif", "SansSerif", "Monospaced", "Dialog",
            "DialogInput"};

    /**
     * A list with the Java logical fonts.
     */
    protected static final List<FontFamily> JAVA_FONTS = new ArrayList<>() {
        {
            // The localized and default names are the same, so the FontFamily constructor drops
            // the localized name and each entry reports only its logical name.
            for (String name : javaFontNames) {
                add(new FontFamily(name, name));
            }
        }
    };

    /**
     * Returns a list with available fonts.
     *
     * @return list with families
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * Helper method to check if the font is a known embedded font.
     *
     * @param fontFamily font to check
     * @return true if font is a known embedded font
     */
    public abstract boolean isEmbeddedFont( FontFamily fontFamily );

    /**
     * Helper method to check if the font is a java fonts.
     *
     * @param fontFamily font to check
     * @return true if font is a java font
     */
    public boolean isJavaFont( FontFamily fontFamily ) {
        // Matching goes through FontFamily.equals, so case differences in either name are ignored.
        return JAVA_FONTS.contains( fontFamily );
    }

    /**
     * Fires the state change event. This method is called for example when a new font list is created after the system fonts
     * changed.
     */
    public void fireChangeEvent() {
        // The size is reread on each pass, so a listener added during dispatch is notified in the
        // same round. The event source is this provider.
        for( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).stateChanged( new ChangeEvent( this ) );
        }
    }

    /**
     * Adds a change listener.
     *
     * @param listener ChangeListener
     */
    public void addChangeListener( ChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     * Removes a change listener.
     *
     * @param listener ChangeListener
     */
    public void removeChangeListener( ChangeListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Gets the default font name for this provider
     *
     * @return not null font name
     */
    public abstract String getDefaultFont();
}
