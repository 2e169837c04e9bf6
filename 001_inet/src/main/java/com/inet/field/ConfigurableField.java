package com.inet.field;

import com.inet.classloader.translations.TranslationKey;

/**
 * A field whose label, description and position can be configured by the administrator.
 */
public interface ConfigurableField
{

    /**
     * @return the key of the field
     */
    String getFieldKey();

    /**
     * @return the key of the translation of the label
     */
    TranslationKey getLabelTranslationKey();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @param sortPrio the position of the field in its group
     */
    void setSortPrio( int sortPrio );
}
