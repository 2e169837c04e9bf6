package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

import java.util.Properties;

/**
 * This class is used to transmit all information about an action of an extension: the action class, label, icon,
 * tool tip, action command, whether it is selectable and additional properties.
 */
@JsonData
public abstract class ActionExtension extends AbstractExtension implements IconExtension
{
    /**
     * Property key for selectable actions.
     */
    public static final String KEY_SELECTABLE = "selectableAction";

    /**
     * Class name of the action
     */
    private String actionClass;

    private String text;

    private String iconPath;

    private String toolTipMessage;

    private String actionCommand;

    /**
     * False until setSelectable is called.
     */
    private boolean selectable;

    /**
     * Properties for the action.
     */
    private Properties actionProperties;

    /**
     * Leaves every field unset, including a null extension id.
     */
    @SuppressWarnings("unused")
    private ActionExtension()
    {
        super( null );
    }

    /**
     * Constructor
     *
     * @param extensionID the id of the extension
     * @param actionClass the classname of the action class
     * @param text the label for the action
     * @param iconPath the icon next to the label
     */
    public ActionExtension( String extensionID, String actionClass, String text, String iconPath )
    {
        // Tool tip, action command, selectable flag and properties stay unset until their setters
        // are called.
        super( extensionID );
        this.actionClass = actionClass;
        this.text = text;
        this.iconPath = iconPath;
    }

    /**
     * Sets the tool tip.
     *
     * @param toolTipMessage the tool tip
     */
    public void setToolTip( String toolTipMessage )
    {
        this.toolTipMessage = toolTipMessage;
    }

    /**
     * Sets the action command.
     *
     * @param actionCommand the action command
     */
    public void setActionCommand( String actionCommand )
    {
        this.actionCommand = actionCommand;
    }

    /**
     * Sets whether the action is selectable.
     *
     * @param selectable true if the action is selectable
     */
    public void setSelectable( boolean selectable )
    {
        this.selectable = selectable;
    }

    /**
     * @return the class name of the action
     */
    public String getActionClass()
    {
        return actionClass;
    }

    /**
     * @return the label of the action
     */
    public String getText()
    {
        return text;
    }

    @Override
    public String getIconPath()
    {
        return iconPath;
    }

    /**
     * @return the tool tip
     */
    public String getToolTipMessage()
    {
        return toolTipMessage;
    }

    /**
     * @return the action command
     */
    public String getActionCommand()
    {
        return actionCommand;
    }

    /**
     * @return true if the action is selectable
     */
    public boolean isSelectable()
    {
        return selectable;
    }

    /**
     * Add properties for the predefined action
     * 
     * @param key property key
     * @param value property value
     */
    public void addActionProperty( String key, String value )
    {
        // Created on first use, so instances without properties keep this field null.
        if( actionProperties == null )
        {
            actionProperties = new Properties();
        }
        actionProperties.setProperty( key, value );
    }

    /**
     * @return properties for the predefined action
     */
    public Properties getActionProperties()
    {
        // With no properties added, each call returns a new empty object and changes to it are
        // lost. Once one exists, the stored object is returned and changes to it are kept.
        if( actionProperties != null )
        {
            return actionProperties;
        }
        return new Properties();
    }

}
