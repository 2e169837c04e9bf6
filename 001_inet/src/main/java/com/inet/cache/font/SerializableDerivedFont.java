package com.inet.cache.font;

import com.inet.annotations.JsonData;
import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;

/**
 * Extension of {@link Font} that also contains the data of the general {@link Font} and the information about how
 * to derive this {@link Font} from it.
 */
@JsonData
public class SerializableDerivedFont extends Font {

    private final SerializableDerivedFontData derivedFontData;

    private final byte[] generalFontData;

    /**
     * Constructor that utilizes a {@link Font}, the key of the general {@link Font}, the general {@link Font} data
     * itself and its attributes.
     *
     * @param derivedFont {@link Font} instance that should be represented
     * @param generalFontKey key of the general {@link Font}
     * @param generalFontData binary representation of the {@link Font} itself
     * @param attributes attributes of the {@link Font}
     */
    public SerializableDerivedFont( Font derivedFont, PersistenceKey generalFontKey, byte[] generalFontData,
                                    HashMap<TextAttribute, Object> attributes ) {
        // Copies the properties of the derived font through the Font copy constructor.
        super( derivedFont );
        // Stored by reference, so the same array is shared with the general font it was derived
        // from.
        this.generalFontData = generalFontData;
        // Attributes whose values are not Serializable are dropped by the
        // SerializableDerivedFontData constructor.
        this.derivedFontData = new SerializableDerivedFontData( generalFontKey, attributes );
    }

    /**
     * Return the binary representation of the general {@link Font} data.
     *
     * @return {@link Font} data
     */
    public byte[] getGeneralFontData() {
        return generalFontData;
    }

    /**
     * Return the data that is needed to reconstruct this font from the general font.
     *
     * @return data that is needed to reconstruct full instance
     */
    public SerializableDerivedFontData getDerivedFontData() {
        return derivedFontData;
    }
}
