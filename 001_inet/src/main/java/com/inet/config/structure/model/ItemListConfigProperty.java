package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A {@code ConfigProperty} that is a list of items, which are {@code ConfigPropertyGroup}s. Each
 * of these group items have the same keys.
 */
@JsonData
public class ItemListConfigProperty extends ConfigProperty {

    /**
     * These flags are only written through the setters below. Unless a setter is called, rows are
     * deletable, but they cannot be sorted manually or duplicated, and the page is not reloaded
     * after a deletion.
     */
    private boolean reloadAfterRowDeletion = false;
    private boolean manuallySortable = false;
    private boolean duplicatePossible = false;
    private boolean deletePossible = true;

    /**
     * Actions for rows.
     */
    private ConfigRowAction[] rowActions;
    /**
     * The label for the column containing the actions for this item list
     */
    private String configActionsLabel;

    /**
     * Stays null unless setDeleteDisabledCondition is called.
     */
    private ConfigCondition deleteDisabledCondition;

    /**
     * Constructor with label and tooltip.
     *
     * @param sortid the sort order, can be negative
     * @param key the key for this property. Must be unique.
     * @param type the type of this config property
     * @param label the label
     * @param tooltip the tooltip text
     * @param value the value
     * @param configActionsLabel The label for the column containing the actions for this item list
     * @param rowActions the actions, which can be done on rows
     */
    public ItemListConfigProperty( int sortid,
                                   @Nonnull String key,
                                   @Nonnull String type,
                                   String label,
                                   String tooltip,
                                   Object value,
                                   String configActionsLabel,
                                   ConfigRowAction... rowActions ) {
        // The superclass takes the value before the tooltip, so the order differs from this
        // constructor's parameters. The last superclass argument is always null here.
        super( sortid, key, type, label, value, tooltip, null );
        this.configActionsLabel = configActionsLabel;
        // The varargs array is stored without copying, so a caller that passes its own array keeps
        // sharing it. If no actions are listed, the array is empty.
        this.rowActions = rowActions;
    }

    /**
     * Constructor using an empty label and tooltip.
     *
     * @param sortid the sort order, can be negative
     * @param key the key for this property. Must be unique.
     * @param type the type of this config property
     * @param value the value
     * @param configActionsLabel The label for the column containing the actions for this item list
     * @param rowActions the actions, which can be done on rows
     */
    public ItemListConfigProperty( int sortid,
                                   @Nonnull String key,
                                   @Nonnull String type,
                                   Object value,
                                   String configActionsLabel,
                                   ConfigRowAction... rowActions ) {
        // Label and tooltip are passed as null, not as empty strings.
        this( sortid, key, type, null, null, value, configActionsLabel, rowActions );
    }

    /**
     * Get the actions which are to be done on rows
     *
     * @return {@code RowActions}
     */
    public ConfigRowAction[] getRowActions() {
        // Returns the stored array itself, so changes made by the caller also change this
        // property.
        return rowActions;
    }

    /**
     * @return The label for the column containing the actions for this item list
     */
    public String getConfigActionsLabel() {
        return configActionsLabel;
    }

    /**
     * @param deleteDisabledCondition The condition, which is to be used to disable the delete action in a row
     */
    public void setDeleteDisabledCondition( ConfigCondition deleteDisabledCondition ) {
        this.deleteDisabledCondition = deleteDisabledCondition;
    }

    /**
     * Sets, whether the item list's page should be reloaded after a row is deleted.
     *
     * @param reloadAfterRowDeletion whether to reload after row deletion
     */
    public void setReloadAfterRowDeletion( boolean reloadAfterRowDeletion ) {
        this.reloadAfterRowDeletion = reloadAfterRowDeletion;
    }

    /**
     * Sets the {@code RowActions} which are to be done on rows.
     *
     * @param rowActions The new actions, which can be done on rows
     */
    protected void setRowActions( ConfigRowAction[] rowActions ) {
        // Protected, so subclasses can replace the actions after construction. The array is stored
        // without copying.
        this.rowActions = rowActions;
    }

    /**
     * Sets, whether the items of the list can be sorted manually
     *
     * @param manuallySortable whether the items of the list can be sorted manually
     */
    public void setManuallySortable( boolean manuallySortable ) {
        this.manuallySortable = manuallySortable;
    }

    /**
     * Sets, whether the items of the list can be duplicated manually. If {@code false}, the copy
     * action is not available
     *
     * @param duplicatePossible whether the items of the list can be duplicated manually
     */
    public void setDuplicatePossible( boolean duplicatePossible ) {
        this.duplicatePossible = duplicatePossible;
    }

    /**
     * Sets, whether the items of the list can be deleted. If {@code false}, the delete action is
     * not available
     *
     * @param deletePossible whether the items of the list can be deleted
     */
    public void setDeletePossible( boolean deletePossible ) {
        this.deletePossible = deletePossible;
    }
}
