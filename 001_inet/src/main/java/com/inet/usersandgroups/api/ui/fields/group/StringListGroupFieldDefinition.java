/*
 * Base for group fields whose value is a list of strings stored as JSON text; convertFromString
 * turns that text back into an ArrayList, and everything else is left to subclasses.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * A field definition for a list of strings of a group.
 */
public abstract class StringListGroupFieldDefinition extends GroupFieldDefinition<List<String>>
{

    /**
     * Create a new GroupFieldDefinition
     *
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the group for permission checks
     * @param displayEditorType the display and editor type
     * @param prio the order priority of this field inside the field panel
     */
    public StringListGroupFieldDefinition( String fieldPanelKey, String fieldKey, String displayEditorType, int prio )
    {
        super( fieldPanelKey, fieldKey, displayEditorType, prio );
    }

    @Override
    public List<String> convertFromString( String value )
    {
        // the value is a JSON array of strings
        return new Json().fromJson( value, ArrayList.class, String.class );
    }
}
