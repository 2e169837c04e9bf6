/*
 * Base for group fields holding a Boolean; it fixes how stored text becomes a value and leaves
 * everything else to subclasses.
 */
package com.inet.usersandgroups.api.ui.fields.group;

/**
 * A field definition for a boolean value of a group.
 */
public abstract class BooleanGroupFieldDefinition extends GroupFieldDefinition<Boolean>
{

    /**
     * Create a new GroupFieldDefinition
     *
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the group for permission checks
     * @param displayEditorType the display and editor type
     * @param prio the order priority of this field inside the field panel
     */
    public BooleanGroupFieldDefinition( String fieldPanelKey, String fieldKey, String displayEditorType, int prio )
    {
        super( fieldPanelKey, fieldKey, displayEditorType, prio );
    }

    @Override
    public Boolean convertFromString( String value )
    {
        // Boolean.valueOf gives true only for "true" in any letter case: "TRUE" gives true, while
        // "yes", "1" or null give false and never throw.
        return Boolean.valueOf( value );
    }
}
