package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * A String field, which is part of the core
 */
public class CoreStringUserFieldDefinition extends StringUserFieldDefinition implements CoreUserFieldDefinition
{
  /**
   * @param group The group of the field
   * @param prio the sorting prio, used for sorting user fields
   * @param userField the user field which is coupled to this field
   */
  public CoreStringUserFieldDefinition( String group, int prio, UserField<String> userField )
  {
    // Construction is passed on unchanged; this class only adds the CoreUserFieldDefinition type.
    super( group, prio, userField );
  }

}
