package com.inet.field;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;

/**
 * Class to represent an option in a select field.
 * <p>
 * Such an entry is then displayed:
 * 
 * <pre>
 * [ICON] LEVEL [LABEL]
 * eg.
 * - Management Software
 *   - [icon] Client Configuration
 *     - [icon] Client Management
 *     - [icon] Packages
 *     - [icon] Custom Inventories
 *   - [icon] User Management
 *     ...
 *   - [icon] License Management
 *     ...
 *   ...
 * - Systems
 *   - Systems
 *      - [icon] All Systems
 *      - [icon] General
 *      - [icon] Scan Systems
 *      - [icon] Hardware
 *      - [icon] Software
 *      - [icon] Files
 *   ...
 * ...
 * </pre>
 * <p>
 * Such a list needs to fulfill certain constraints:
 * <ul>
 * <li>Only the first element can have a level of zero.</li>
 * <li>An element can have it any level that is smaller by one (one more nest).
 * <li>There are only two ways to set new levels
 * <ul>
 * <li>Staying on the same level.
 * <li>Letting the level drop lower as needed</li>
 * </ul>
 * Correct:
 * <ol>
 * <li>0 Correct by rule 1
 * <li>1 Correct
 * <li>1 Correct
 * <li>2 Correct
 * <li>2 Correct (-> Level 1)
 * <li>1 Correct
 * <li>1 Correct
 * <li>0 Correct
 * </ol>
 * Incorrect:
 * <ol>
 * <li>1 Incorrect by rule 1
 * <li>2 Incorrect
 * <li>3 Incorrect by rule 2
 * <li>0 Incorrect
 * </ol>
 * </ul>
 * </p>
 */
@JsonData
public class SelectOption
{
  /**
   * Unique identifier of the option; asLocalizedKey passes it as the first argument of the
   * LocalizedKey.
   */
  private String value;

  private String label;

  private String description;

  private String iconKey;

  /**
   * Position in the hierarchy, 0 being the top. A list of options must follow the level rules in
   * the class comment, and no constructor checks them.
   */
  private int level;

  private boolean disabled;

  /**
   * Header entries cannot be selected; the entry right below a header may share its level.
   */
  private boolean header;

  /**
   * Optional tree path, set only by the seven-argument constructor and null otherwise. It must be
   * unique within one set of options.
   */
  private String path;

  /**
   * Constructor for gson
   */
  protected SelectOption()
  {
  }

  /**
   * Create SelectOption
   * 
   * @param value a unique identifier
   * @param label the display label to be shown
   * @param iconKey key to find an icon in the client
   * @param level the position in the hierarchy. 0 is the highest. See here {@link SelectOption}
   * @param header Header elements in a dropdown cannot be selected. Items directly below headers can have the same
   *            indent level.
   * @param disabled set element to be disabled (not selectable)
   * @param path the path represents this SelectOption position in a tree structure. Has to be unique in the set of
   *            SelectOptions It usually starts with the first parent and ends with the own value. eg a System Folder
   *            option with parent Systems would be Systems/folderID. This is used to identify the option in large trees
   *            and reduce the trees with search terms. This is optional.
   */
  public SelectOption( String value, String label, String iconKey, int level, boolean header, boolean disabled, String path )
  {
    // Delegating first keeps the assignments in one place; path is the only field this constructor
    // adds.
    this( value, label, iconKey, level, header, disabled );
    this.path = path;
  }

  /**
   * Create SelectOption
   * 
   * @param value a unique identifier
   * @param label the display label to be shown
   * @param iconKey key to find an icon in the client
   * @param level the position in the hierarchy. 0 is the highest. See here {@link SelectOption}
   * @param header Header elements in a dropdown cannot be selected. Items directly below headers can have the same
   *            indent level.
   * @param disabled set element to be disabled (not selectable)
   */
  public SelectOption( String value, String label, String iconKey, int level, boolean header, boolean disabled )
  {
    this.value = value;
    this.label = label;
    this.iconKey = iconKey;
    this.level = level;
    this.header = header;
    this.disabled = disabled;
  }

  /**
   * Create SelectOption
   * 
   * @param value a unique identifier
   * @param label the display label to be shown
   * @param iconKey key to find an icon in the client
   * @param level the position in the hierarchy. 0 is the highest. See here {@link SelectOption}
   */
  public SelectOption( String value, String label, String iconKey, int level )
  {
    // header and disabled keep their default false, so the option is selectable.
    this.value = value;
    this.label = label;
    this.iconKey = iconKey;
    this.level = level;
  }

  /**
   * Create SelectOption
   * 
   * @param value a unique identifier
   * @param label the display label to be shown
   * @param iconKey key to find an icon in the client
   */
  public SelectOption( String value, String label, String iconKey )
  {
    // level stays at its default 0, the top of the hierarchy.
    this.value = value;
    this.label = label;
    this.iconKey = iconKey;
  }

  /**
   * Create SelectOption with default level 0.
   * 
   * @param value a unique identifier
   * @param label the display label to be shown
   */
  public SelectOption( String value, String label )
  {
    // iconKey stays null, so asLocalizedKey yields a plain LocalizedKey without icon.
    this.value = value;
    this.label = label;
  }

  /**
   * @return label to display
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @return the optional description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param description the optional description
   */
  public void setDescription( String description )
  {
    // No constructor sets the description; this setter is the only way.
    this.description = description;
  }

  /**
   * @return unique identifying string.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * @return the key to identify an icon.
   */
  public String getIcon()
  {
    return iconKey;
  }

  /**
   * @param iconKey key to set
   */
  public void setIconKey( String iconKey )
  {
    this.iconKey = iconKey;
  }

  /**
   * @return the level of this entry in the drop-down menu
   */
  public int getLevel()
  {
    return level;
  }

  /**
   * @return is this element disabled
   */
  public boolean isDisabled()
  {
    return disabled;
  }

  /**
   * @return is this element a header
   */
  public boolean isHeader()
  {
    return header;
  }

  /**
   * @return a LocalizedKey representation of this SelectOption
   */
  public LocalizedKey asLocalizedKey()
  {
    // Only a null iconKey drops the icon; an empty key still produces a LocalizedKeyWithIcon.
    if( iconKey != null )
      return new LocalizedKeyWithIcon( value, label, iconKey );
    else
      return new LocalizedKey( value, label );
  }

  /**
   * @return the path if set
   */
  public String getPath()
  {
    return path;
  }
}
