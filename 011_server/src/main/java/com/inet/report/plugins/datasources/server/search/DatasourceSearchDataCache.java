/*
 * Supplies the search index with a fixed list of data source entries, loaded once in the
 * constructor for the configuration types in typeIds, in that order. Each configuration becomes a
 * DatasourceListEntry with a type label. For most types that label is fixed per type; for type 7
 * it is a sentence naming the configuration's allowed active groups. getCacheEntry maps each of
 * the four tag names used by DatasourceSearchEngine to the entry itself, and the tags' tokenizers
 * pick the fields they need. The listener methods do nothing, so later configuration changes show
 * up only in a new instance.
 */
package com.inet.report.plugins.datasources.server.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache for data sources.
 */
public class DatasourceSearchDataCache implements SearchDataCache<DatasourceListEntry>
{
  /**
   * The default types of data sources.
   */
  private static final List<Integer> typeIds = Arrays.asList(4, 6, 7, 1, 2);
  /**
   * All data source descriptors.
   */
  private final ArrayList<DatasourceListEntry> entries;

  /**
   * Creates a new instance.
   */
  public DatasourceSearchDataCache()
  {
    // One stylesheet factory, for the current thread's locale, is shared by every type loaded
    // here.
    DriverStyleSheetFactory dssf = DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale());
    this.entries = new ArrayList<>();
    // Types are loaded in list order, so the entries end up grouped by type as 4, 6, 7, 1, 2.
    for (int typeId : typeIds)
    {
      // type 6 is only loaded if there is a servlet session
      if (typeId != 6 || (ServerPluginManager.IS_SERVLET_API && SessionStore.getHttpSession(false) != null))
      {
        this.entries.addAll(loadEntries(typeId, dssf));
      }
    }
  }

  /**
   * @param typeId the type of configurations to load
   * @param dssf   the stylesheet factory for loading information
   * @return all data source configurations for the given type
   */
  private ArrayList<DatasourceListEntry> loadEntries(int typeId, DriverStyleSheetFactory dssf)
  {
    ArrayList<DatasourceListEntry> result = new ArrayList<>();

    DataSourceConfiguration[] configurations = DataSourceConfigurationManager.getDataSourceConfigurations(typeId);
    // The label is computed once per type; for type 7 it is replaced in each loop pass, so every
    // entry gets its own group description.
    String type = getTypeLabel(typeId);
    UserGroupManager ugm = UserGroupManager.getInstance();

    for (DataSourceConfiguration configuration : configurations)
    {
      if (typeId == 7)
      {
        type = describeAllowedGroups(ugm, configuration);
      }

      DatasourceListEntry entry = DatasourceListEntry.fromDatasource(typeId, configuration, dssf, type);
      result.add(entry);
    }

    return result;
  }

  /**
   * Creates a permission description as it is shown in the view.
   *
   * @param ugm    the user group manager
   * @param config the config
   * @return the longer description that can be stored as search tag
   */
  private String describeAllowedGroups(UserGroupManager ugm, DataSourceConfiguration config)
  {
    // Only groups that exist and are active are counted. Names are sorted in natural String order,
    // so the groups "Sales", "Admin" and "Dev" become Admin, Dev, Sales and are passed to
    // PERMISSION_THREE.
    List<String> displayNames = config.getAllowedUserGroups().stream()//
                                      .map(uuid -> ugm.getGroup(uuid))//
                                      .filter(Objects::nonNull)//
                                      .filter(UserGroupInfo::isActive)//
                                      .map(UserGroupInfo::getDisplayName)//
                                      .sorted()//
                                      .collect(Collectors.toList());
    // Up to three groups are named individually, each count with its own message key.
    if (displayNames.size() == 0)
    {
      return DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_NONE");
    }
    else if (displayNames.size() == 1)
    {
      return DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_ONE", displayNames.get(0));
    }
    else if (displayNames.size() == 2)
    {
      return DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_TWO", displayNames.get(0),
                                                displayNames.get(1));
    }
    else if (displayNames.size() == 3)
    {
      return DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_THREE", displayNames.get(0),
                                                displayNames.get(1), displayNames.get(2));
    }
    // Four or more groups show only the first name plus the number of the others; five groups give
    // the first name and "4".
    return DatasourcesServerPlugin.MSG.getMsg("datasources.permissions.PERMISSION_MORE", displayNames.get(0),
                                              "" + (displayNames.size() - 1));
  }

  /**
   * Types 1, 2, 4 and 6 map to message keys, with 4 and 6 sharing READONLY. Any other type, 7
   * included, gets an empty label and no message lookup.
   */
  protected static String getTypeLabel(int type)
  {
    String key = "";
    switch (type)
    {
      case 1:
        key = "datasources.permissions.SYSTEM";
        break;
      case 2:
        key = "datasources.permissions.USER";
        break;
      case 4:
      case 6:
        key = "datasources.permissions.READONLY";
        break;
    }
    return key.isEmpty() ? "" : DatasourcesServerPlugin.MSG.getMsg(key);
  }

  @Nullable
  public Map<String, Object> toCacheEntry(@Nonnull DatasourceListEntry object)
  {
    // Every tag name maps to the whole entry. These keys must match the tag names registered in
    // DatasourceSearchEngine, or that tag gets no value.
    Map<String, Object> entry = new HashMap<>();
    entry.put("content", object);
    entry.put("DBName", object);
    entry.put("DBType", object);
    entry.put("visibleTo", object);
    return entry;
  }

  @Override
  public Iterator<DatasourceListEntry> iterator()
  {
    // Iterates the list fixed at construction.
    return entries.iterator();
  }

  @Override
  public void addChangeListener(SearchDataCacheChangeListener<DatasourceListEntry> listener)
  {
    // no changes because can not be notified of changes
  }

  @Override
  public void removeChangeListener(SearchDataCacheChangeListener<DatasourceListEntry> listener)
  {
    // no changes because can not be notified of changes
  }

  @Nullable
  @Override
  public Map getCacheEntry(@Nonnull DatasourceListEntry object) {
    // Same map as toCacheEntry, with all four tags mapped to the entry.
    return toCacheEntry(object);
  }

}
