package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableField;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A definition for a {@link UserField}, which is basically an entry on the user account
 *
 * @param <T> the value type of this field
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition implements ConfigurableField
{

  @Nullable
  private final UserField<T> userField;

  /**
   * Until the setters are called, a field is editable by every user and visible for all.
   */
  private UF_Editability editability = UF_Editability.USERS_CAN_CHANGE;

  private UF_Visibility visibility = UF_Visibility.VISIBLE_FOR_ALL;

  /**
   * Creates a new, unattached user field, for an {@link UserAccount}
   *
   * @param groupKey the key of the field group
   * @param fieldKey the identifying key
   * @param displayType the display type
   * @param prio the sorting prio, used for sorting user fields
   */
  public UserFieldDefinition( String groupKey, String fieldKey, String displayType, int prio )
  {
    super( groupKey, Type.user, fieldKey, displayType, prio );
    // Without a coupled field, getDefaultValue returns null, setDefaultValue does nothing and
    // getLabel uses the fallback text.
    userField = null;
  }

  /**
   * Creates a new user field, coupled to a {@link UserField}
   *
   * @param groupKey the key of the field group
   * @param displayType the display type
   * @param prio the sorting prio, used for sorting user fields
   * @param relatedUserField the user field which is coupled to this field
   */
  public UserFieldDefinition( String groupKey, String displayType, int prio, UserField<T> relatedUserField )
  {
    // relatedUserField must not be null, because its key becomes this field's key.
    super( groupKey, Type.user, relatedUserField.getKey(), displayType, prio );
    this.userField = relatedUserField;
  }

  /**
   * Get the value from an {@link UserAccount} for this field
   *
   * @param user the user to get the field from
   * @return the FieldValue with the value of the user
   */
  public abstract FieldValue getFieldValue( @Nullable UserAccount user );

  /**
   * Convert a given String to type T
   *
   * @param value one value from the field in the configuration
   * @return typed value of the field
   */
  public abstract T convertFromString( String value );

  /**
   * Get the URL of an icon for a given option.<br>
   * This is only used for fields of the type select.
   *
   * @param key the key of the select option
   * @param size the needed size (width and height) of the image
   * @return the URL, or null, if no icon is needed
   */
  @Nullable
  public URL getIconUrlForSelectOption( @Nullable String key, int size )
  {
    return null;
  }

  /**
   * Convert a given display value like a formated string to a typed value.<br>
   * <p>
   * This defaults to UnsupportedOperationException, and is used in CSV imports for user fields
   *
   * @param displayValue the display value to convert
   * @return the converted object
   */
  @Nullable
  public Object valueFromDisplayValue( @Nonnull String displayValue )
  {
    // The exception message is the field key. Fields that should be importable from CSV must
    // override this.
    throw new UnsupportedOperationException( getFieldKey() );
  }

  /**
   * Validate a value of user field.<br>
   * This check is coupled to a {@link UserField}, which can have custom validationProvider.
   *
   * @param value the value of the field, or null, if no value is present
   * @throws ClientMessageException if the value is not valid
   */
  public void validate( Object value ) throws ClientMessageException
  {
    // The field is looked up by key in the user manager, not taken from the coupled userField. If
    // no field is registered under the key, every value passes.
    UserField<Object> field = (UserField<Object>)UserManager.getRecoveryEnabledInstance().getField( getFieldKey() );
    if( field != null )
    {
      try
      {
        field.validate( value );
      }
      catch( Throwable e )
      {
        // Any failure, including runtime errors, becomes a client message prefixed with this
        // field's label, e.g. "Email: invalid address".
        throw new ClientMessageException( getLabel() + ": " + e.getMessage() );
      }
    }
  }

  /**
   * Save a new value to a UserUpdateData.<br>
   * <p>
   * To apply the changes, the UserUpdateData has to be passed to one of the "update" methods of {@link UserManager}
   *
   * @param user the user account data-object
   * @param userUpdate the UserUpdateData to be passed to a update method of {@link UserManager}
   * @param newValue the new, already validated value of the field
   */
  public void save( UserAccount user, UserUpdateData userUpdate, Object newValue )
  {
    // This only stages the value under the field key. Nothing is stored until the UserUpdateData
    // goes through a UserManager update.
    userUpdate.addUserData( getFieldKey(), newValue );
  }

  public boolean isAvailable( UserAccount data )
  {
    // The account argument is not used. Availability depends only on the visibility setting and
    // the current user's permissions.
    return visibility.isVisible();
  }

  /**
   * Is the field default on editing users in batch mode?<br>
   * Usually internal fields should be set. other values should be mandatory fields,
   *
   * @return a boolean if the field should be visible by default
   */
  public boolean isBatchEditable()
  {
    return false;
  }

  /**
   * The default value, for a new user
   *
   * @see UserField#getDefaultValue()
   * @return the value, or null, if not set
   */
  @Nullable
  public T getDefaultValue()
  {
    if( userField != null )
    {
      return userField.getDefaultValue();
    }
    return null;
  }

  /**
   * The default value, for a new user
   *
   * @see UserField#setDefaultValue(Object)
   *
   * @param value the value, or null, if not applicable
   */
  public void setDefaultValue( @Nullable String value )
  {
    if( userField != null )
    {
      // A null value is passed on as is, so convertFromString must accept null.
      userField.setDefaultValue( convertFromString( value ) );
    }
  }

  /**
   * @return the coupled user field, or null, if no one is present
   */
  @Nullable
  public UserField<T> getUserField()
  {
    return userField;
  }

  @Override
  public void setSortPrio(int sortPrio) {
    super.setSortPrio(sortPrio);
  }

  protected boolean isEnabled()
  {
    // Enabled state follows the editability setting alone.
    return editability.isEditable();
  }

  @Nonnull
  public UF_Editability getEditability()
  {
    return editability;
  }

  public void setEditability( @Nonnull UF_Editability editability )
  {
    // Null is rejected at runtime as well, so getEditability never returns null.
    if(editability==null)
      throw new IllegalArgumentException("null!");
    this.editability = editability;
  }

  @Nonnull
  public UF_Visibility getVisibility()
  {
    return visibility;
  }

  public void setVisibility( @Nonnull UF_Visibility visibility )
  {
    // Null is rejected at runtime as well, so getVisibility never returns null.
    if(visibility==null)
      throw new IllegalArgumentException("null!");
    this.visibility = visibility;
  }

  @Override
  public String getLabel()
  {
    if( userField != null )
      return userField.getLabel();
    // Fallback for unattached fields, e.g. "No label for: department".
    return "No label for: " + getFieldKey();
  }
}
