/*
 * Offers user groups as select options in tree order, sorted by full display name with the client
 * locale's collator. A search keeps the matching groups plus their ancestors, and ancestor-only
 * entries are flagged so the hierarchy can still be drawn. Listing requires the users-and-groups
 * manager permission. `convertValue` maps a GUID or its string form to a single option. Both paths
 * use `getDepth`, which walks parents through `UserGroupManager`, as the option's indentation
 * level.
 */
package com.inet.lib.ui.select;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserGroupSelectOptions implements UISelectOptions {

  /**
   * Identifier of this select options.
   */
  public static final String NAME = "options.usergroup";

  @Nonnull
  @Override
  public String getExtensionName() {
    return NAME;
  }

  @Override
  public SelectOption convertValue( Object obj ) {
    if (obj == null) {
      return null;
    }
    try {
      String id = obj.toString();
      // A GUID is used as is, and anything else is parsed from its string form. A parse failure
      // ends in the catch block, which logs it and returns null.
      @Nonnull
      GUID groupID = obj instanceof GUID ? (GUID)obj : GUID.valueOf( id );
      var manager = UserGroupManager.getInstance();
      UserGroupInfo userGroupInfo = manager.getGroup( groupID );
      if( userGroupInfo != null ) {
        // The last-modified value is part of the icon URL, so the URL changes whenever the group
        // changes.
        String imageLocation = "?method=usersandgroupsmanager_geticon&hash=group%0A" + userGroupInfo.getID().toString() + "&modified=" + userGroupInfo.getLastModified() + "&size=32";
        int depiness = getDepth( userGroupInfo );
        return new SelectOption( id, userGroupInfo.getDisplayName(), imageLocation, depiness, false, false, manager.getFullDisplayName( userGroupInfo ) );
      }
      // An unknown group ID still yields an option, with the raw ID as both value and label.
      return new SelectOption( id, id );
    } catch (Throwable e) {
      UsersAndGroups.LOGGER.error( e );
      return null;
    }
  }

  @Nonnull
  @Override
  public SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request ) {
    // Without the manager permission the result is empty with a total of zero, rather than an
    // error.
    if(!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
      return new SelectOptionResult( 0, List.of() );
    }

    String filter = request.getSearchTerm();
    if ( filter == null ) {
      filter = "";
    }
    filter = filter.toLowerCase();
    List<SelectOption> options = new ArrayList<>();
    UserGroupManager instance = UserGroupManager.getInstance();

    // Groups are sorted by full group display name with a `Collator` for the thread's client
    // locale, so the order follows that locale's rules rather than raw character codes.
    List<UserGroupInfo> sortedGroups = instance.getAllGroups().stream().sorted( Comparator.comparing(
        UsersAndGroups::getFullGroupDisplayName,
        Collator.getInstance( ClientLocale.getThreadLocale() ) ) ).collect( Collectors.toList() );
    // include entries matched by the search term and their parent groups (for depth visualization)
    Map<GUID,Boolean> groupDisplays = new HashMap<>();
    for( UserGroupInfo userGroupInfo : sortedGroups ) {
      // An empty filter is contained in every name, so every group matches and none is marked as
      // ancestor-only.
      if( instance.getFullDisplayName( userGroupInfo ).toLowerCase().contains( filter ) ) {
        groupDisplays.put( userGroupInfo.getID(), true );
        GUID parentID = userGroupInfo.getParentID();
        // The walk climbs parent links until it reaches a root or a missing parent. The
        // `containsKey` check keeps a parent that already matched as true from being downgraded to
        // false. A parent that matches later overwrites false with true.
        while( parentID != null ) {
          UserGroupInfo parenent = UserGroupManager.getInstance().getGroup( parentID );
          if( parenent == null ) {
            break;
          }
          if( !groupDisplays.containsKey( parentID ) ) {
            groupDisplays.put( parentID, false );
          }
          parentID = parenent.getParentID();
        }
      }
    }
    // Walking `sortedGroups` again keeps the collator order. Groups absent from the map neither
    // matched nor are ancestors of a match, so they are skipped.
    for( @Nonnull UserGroupInfo userGroupInfo : sortedGroups ) {
      Boolean enabled = groupDisplays.get( userGroupInfo.getID() );
      if ( enabled == null) {
        continue;
      }
      String imageLocation = "?method=usersandgroupsmanager_geticon&hash=group%0A" + userGroupInfo.getID().toString() + "&modified=" + userGroupInfo.getLastModified() + "&size=32";
      int depiness = getDepth( userGroupInfo );
      // `!enabled` is passed as the sixth flag, so ancestor-only groups get true there and matched
      // groups get false.
      options.add( new SelectOption( userGroupInfo.getID().toString(), userGroupInfo.getDisplayName(), imageLocation, depiness, false, !enabled, instance.getFullDisplayName( userGroupInfo ) ) );
    }

    // This uses the same clamped paging as elsewhere. The total count includes ancestor-only
    // entries.
    List<SelectOption> chunk = options.subList( Math.min( request.getCurrentSize(), options.size() ),
                                                Math.min( request.getCurrentSize() + request.getChunkSize(), options.size() ) );
    return new SelectOptionResult( options.size(), chunk );
  }

  /**
   * Calculate the hierarchy depth of the specified group
   *
   * @param userGroupInfo the group
   * @return the depth in the hierarchy. 0 means the group is a root group
   */
  private int getDepth( @Nullable UserGroupInfo userGroupInfo ) {
    // Each resolvable parent adds one level. For root → A → B, B gets 2, A gets 1 and root gets 0.
    // A missing parent stops the count at the levels found so far.
    int depiness = 0;
    if( userGroupInfo == null ) {
      return depiness;
    }
    GUID parentID = userGroupInfo.getParentID();
    while( parentID != null ) {
      UserGroupInfo parenent = UserGroupManager.getInstance().getGroup( parentID );
      if( parenent == null ) {
        break;
      }
      depiness++;
      parentID = parenent.getParentID();
    }
    return depiness;
  }
}
