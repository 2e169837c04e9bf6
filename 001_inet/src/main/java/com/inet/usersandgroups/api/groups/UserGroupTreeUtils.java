package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tool class that collects useful methods to work with group trees.
 *
 */
public class UserGroupTreeUtils {

  /**
   * Finds all descendants of a particular group starting from the specified one. The method looks for
   * all children of it and then again for all children of each child. This continues as long as there
   * are more descendant groups available.
   *
   * @param rootGroup the group to find descendants for
   * @param allGroups a pre-loaded set of groups available in the current system
   * @return a reference object that collects the root group and all of its descendants
   */
  public static DescendantGroups findDescendantGroups(UserGroupInfo rootGroup, Set<UserGroupInfo> allGroups) {
    // The single-root variant always returns the descendants deepest first.
    return findDescendantGroupsOf(rootGroup, buildParentChildMap(allGroups), true);
  }

  /**
   * Finds all descendants of the multiple specified root groups.
   *
   * @param rootGroups the root groups to find all descendants for
   * @param allGroups a pre-loaded set of all groups known by the system
   * @param sortGroups when this is {@code true}, lists of descendant groups are sorted (from highest to lowest tree level).
   *                   When this is {@code false}, the original order is kept
   * @return a result object for each root group
   */
  public static Set<DescendantGroups> findDescendantGroups(Set<UserGroupInfo> rootGroups, Set<UserGroupInfo> allGroups, boolean sortGroups) {
    // The parent-child map is built once and shared by all root groups.
    Map<GUID, List<UserGroupInfo>> parentChildMap = buildParentChildMap(allGroups);
    return rootGroups.stream()
            .map(rootGroup -> findDescendantGroupsOf(rootGroup, parentChildMap, sortGroups))
            .collect(Collectors.toSet());
  }

  /**
   * Walks the tree breadth first, one level per loop pass. `treeLevel` counts the root plus each
   * non-empty level. For example, a root with children and grandchildren ends at 3, and a root
   * without children ends at 1 with an empty list. Inactive groups are included here, unlike in
   * `computeTreeLevel`.
   */
  private static DescendantGroups findDescendantGroupsOf(UserGroupInfo rootGroup, Map<GUID, List<UserGroupInfo>> parentChildMap, boolean returnGroupsListSorted) {
    List<UserGroupInfo> result = new ArrayList<>();
    int treeLevel = 1;

    List<UserGroupInfo> currentRoots = parentChildMap.getOrDefault(rootGroup.getID(), Collections.emptyList());
    while (!currentRoots.isEmpty()) {
      List<UserGroupInfo> nextRoots = new ArrayList<>();
      for (UserGroupInfo currentRoot : currentRoots) {
        List<UserGroupInfo> descendants = parentChildMap.get(currentRoot.getID());
        if (descendants != null && !descendants.isEmpty()) {
          nextRoots.addAll(descendants);
        }
      }
      // A whole level is appended at once, so before any reversal the list is ordered by level,
      // top level first.
      result.addAll(currentRoots);
      currentRoots = nextRoots;
      treeLevel++;
    }

    // The result is collected level by level; reversing it puts the deepest groups first
    if (returnGroupsListSorted) {
      Collections.reverse(result);
    }

    return new DescendantGroups(rootGroup, result, treeLevel);
  }

  /**
   * Goes through the specified list of groups and reconstructs the tree structure based on their parentID to find the current level of
   * the tree. A tree with a single root group has a tree level
   * of {@code 1}.
   *
   * @param groupID the ID of the group which tree level should be found
   * @param allGroups a pre-loaded set of groups available in the current system. The {@link UserGroupInfo}
   *        instances are considered to be up-to-date
   * @return the tree level for the group with the specified ID
   */
  public static int checkTreeLevel(GUID groupID, Set<UserGroupInfo> allGroups) {
    return computeTreeLevel(groupID, buildParentChildMap(allGroups));
  }

  /**
   * Top-level groups, those without a parent ID, get no entry as a child. Children are still
   * grouped under a parent ID even when that parent is not in the given set.
   */
  private static Map<GUID, List<UserGroupInfo>> buildParentChildMap(Set<UserGroupInfo> allGroupsInSystem) {
    Map<GUID, List<UserGroupInfo>> parentChildMap = new HashMap<>();

    for (UserGroupInfo group : allGroupsInSystem) {
      GUID parentID = group.getParentID();
      if (parentID == null) {
        continue;
      }

      List<UserGroupInfo> children = parentChildMap.get(parentID);
      if (children == null) {
        children = new ArrayList<>();
        parentChildMap.put(parentID, children);
      }
      children.add(group);
    }
    return parentChildMap;
  }

  /**
   * Inactive groups are neither counted nor descended into. For example, root → active A →
   * inactive B gives level 2, and a root whose children are all inactive gives level 1. A level
   * counts as soon as one group on it is active.
   */
  private static int computeTreeLevel(GUID candidateGroupID, Map<GUID, List<UserGroupInfo>> parentChildMap) {
    // Descend tree until tree leaf(s) is/are reached. If a leaf node is an inactive group, do not descend into this group.
    // When no active child is found, the group currently under inspection is the tree leaf and we have found our tree level.

    int level = 1;
    List<UserGroupInfo> currentRoots = parentChildMap.getOrDefault(candidateGroupID, Collections.emptyList());
    while (!currentRoots.isEmpty()) {
      List<UserGroupInfo> nextRoots = new ArrayList<>();
      boolean activeDescendantFound = false;
      for (UserGroupInfo currentRoot : currentRoots) {
        // do not descend if current node is inactive (= is a leaf)
        if (!currentRoot.isActive()) {
          continue;
        } else {
          activeDescendantFound = true;
        }

        List<UserGroupInfo> descendants = parentChildMap.get(currentRoot.getID());
        if (descendants != null && !descendants.isEmpty()) {
          nextRoots.addAll(descendants);
        }
      }
      if (!activeDescendantFound) {
        break;
      }
      currentRoots = nextRoots;
      level++;
    }

    return level;
  }

  /**
   * Collects all descendant groups for one particular group.
   */
  public static class DescendantGroups {
    private UserGroupInfo rootGroup;
    private List<UserGroupInfo> descendantGroups;
    private int treeLevel;

    /**
     * The list is stored as given without copying, so changes by the caller are visible through
     * `getDescendantGroups()`.
     */
    public DescendantGroups(UserGroupInfo rootGroup, List<UserGroupInfo> descendantGroups, int treeLevel) {
      this.rootGroup = rootGroup;
      this.descendantGroups = descendantGroups;
      this.treeLevel = treeLevel;
    }

    /**
     * Gets the root group the descendants were retrieved for.
     *
     * @return the root group
     */
    public UserGroupInfo getRootGroup() {
      return rootGroup;
    }

    /**
     * Gets the list of descendants.
     *
     * @return the list of descendants or an empty list when the root group does not have any descendants
     */
    public List<UserGroupInfo> getDescendantGroups() {
      return descendantGroups;
    }

    /**
     * Gets the tree level including root group and all its descendants. A tree level of {@code 1} means that there is no
     * descendant at all.
     *
     * @return the tree level
     */
    public int getTreeLevel() {
      return treeLevel;
    }
  }
}
