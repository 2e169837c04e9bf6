package com.inet.usersandgroups.api.ui.fields;

import com.inet.usersandgroups.api.ui.Type;

/**
 * A definition of a field for the UI
 * 
 */
public abstract class FieldDefinition
{
    /**
     * Field is CurrencyField
     */
    public static final String FIELDTYPE_CURRENCY = "fieldtype_currency";

    /**
     * Field is BooleanField
     */
    public static final String FIELDTYPE_BOOLEAN = "fieldtype_boolean";

    /**
     * Field is StringField
     */
    public static final String FIELDTYPE_STRING = "fieldtype_string";

    /**
     * Field is list of strings
     */
    public static final String FIELDTYPE_STRING_LIST = "fieldtype_string_list";

    /**
     * field is multiline string
     */
    public static final String FIELDTYPE_MULTILINE = "fieldtype_multiline";

    /**
     * Field is list of integers
     */
    public static final String FIELDTYPE_INTEGER_LIST = "fieldtype_integer_list";

    /**
     * Field is list of integers as comma separated string field
     */
    public static final String FIELDTYPE_COMMA_SEPARATED = "fieldtype_comma_separated";

    /**
     * Field is IntegerField
     */
    public static final String FIELDTYPE_INTEGER = "fieldtype_integer";

    /**
     * Field is decimal
     */
    public static final String FIELDTYPE_DOUBLE = "fieldtype_double";

    /**
     * Field is a select-box
     */
    public static final String FIELDTYPE_SELECT = "fieldtype_select";

    /**
     * Field is Permissions
     */
    public static final String FIELDTYPE_PERMISSION = "fieldtype_permission";

    /**
     * Field is members displayed as table
     */
    public static final String FIELDTYPE_MEMBERS = "fieldtype_members";

    /**
     * Field is logins displayed as table
     */
    public static final String FIELDTYPE_LOGINS = "fieldtype_logins";

    /**
     * Field is stay logges in settings displayed in table
     */
    public static final String FIELDTYPE_STAYLOGGEDINSESSIONS = "fieldtype_stayloggedinsessions";

    /**
     * Field is account settings displayed in table
     */
    public static final String FIELDTYPE_ACCOUNTSETTINGS = "fieldtype_accountsettings";

    /**
     * Field is Hint
     */
    public static final String FIELDTYPE_HINT = "fieldtype_hint";

    /**
     * Field is time range field
     */
    public static final String FIELDTYPE_TIMERANGE = "fieldtype_timerange";

    /**
     * Date field
     */
    public static final String FIELDTYPE_DATE = "fieldtype_date";

    /**
     * Date time field
     */
    public static final String FIELDTYPE_DATE_TIME = "fieldtype_date_time";

    /**
     * Time field
     */
    public static final String FIELDTYPE_TIME = "fieldtype_time";

    /**
     * Link field
     */
    public static final String FIELDTYPE_LINK = "fieldtype_link";

    /**
     * Key of the group this field is shown in. It is stored as given, with no check against the
     * grouping type.
     */
    private String groupKey;

    /**
     * How the group identified by groupKey is arranged in the UI.
     */
    private Type groupingType;

    /**
     * Key that identifies the field itself.
     */
    private String fieldKey;

    /**
     * Expected to be one of the FIELDTYPE_ constants of this class. The constructor does not check
     * it, so an unknown string is stored as is.
     */
    private String displayType;

    /**
     * Sort value for the UI, readable through getPriority and changeable later through
     * setSortPrio.
     */
    private int priority;

    /**
     * @param groupKey the key for the group
     * @param groupingType the type of grouping
     * @param fieldKey the field key
     * @param displayType FIELDTYPE_[displayType]
     * @param priority the priority
     */
    public FieldDefinition( String groupKey, Type groupingType, String fieldKey, String displayType, int priority )
    {
        // All values are stored unchecked. Null keys or display types reach the getters unchanged.
        this.groupKey = groupKey;
        this.groupingType = groupingType;
        this.fieldKey = fieldKey;
        this.displayType = displayType;
        this.priority = priority;
    }

    /**
     * Get the groupKey
     * 
     * @return the groupKey
     */
    public String getGroupKey()
    {
        return groupKey;
    }

    /**
     * Get the groupingType
     * 
     * @return the groupingType
     */
    public Type getGroupingType()
    {
        return groupingType;
    }

    /**
     * Get the fieldKey
     * 
     * @return the fieldKey
     */
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * Get the displayType
     * 
     * @return the displayType
     */
    public String getDisplayType()
    {
        return displayType;
    }

    /**
     * Get the priority
     * 
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Get a human readable representation of the field
     * 
     * @return the label
     */
    public abstract String getLabel();

    /**
     * Set a priority value that is used for sorting
     * 
     * @param prio new priority
     */
    protected void setSortPrio( int prio )
    {
        // Overwrites the value given to the constructor. getPriority returns the new value from
        // then on.
        this.priority = prio;
    }
}
