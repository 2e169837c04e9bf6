/*
 * Builds an index search over data source entries with four tags, "content", "DBName", "DBType"
 * and "visibleTo", each with its own tokenizer. The entries come from a DatasourceSearchDataCache
 * created once during construction. search turns the given text into a command with
 * TextSearchCommandBuilder and runs it on that one engine. Each tokenizer handles two kinds of
 * input: when valueType is 1 it tokenizes the value's string form, with null as an empty string;
 * otherwise it takes fields from a DatasourceListEntry, which the cache passes for every tag. The
 * tag labels are resolved lazily through suppliers.
 */
package com.inet.report.plugins.datasources.server.search;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search engine for data sources.
 */
public class DatasourceSearchEngine
{
  /**
   * Indexed data sources.
   */
  private DatasourceSearchDataCache dataCache;

  /**
   * The search engine for the data sources.
   */
  private IndexSearchEngine<DatasourceListEntry> searchEngine;

  /**
   * Creates a new instance.
   */
  public DatasourceSearchEngine()
  {
    // createSearchEngine also assigns dataCache, so entryIterator depends on this call having run.
    this.searchEngine = createSearchEngine();
  }

  /**
   * Performs a search on all data sources.
   *
   * @param search the text to search
   * @return the result
   */
  public SearchResult<DatasourceListEntry> search(String search)
  {
    // A new command is built on each call; the engine and its index are reused.
    TextSearchCommandBuilder builder = new TextSearchCommandBuilder(searchEngine, search);
    SearchCommand searchCommand = builder.build();
    return searchEngine.search(searchCommand);
  }

  /**
   * Creates a search engine.
   *
   * @return the engine
   */
  private IndexSearchEngine<DatasourceListEntry> createSearchEngine()
  {
    IndexSearchEngine<DatasourceListEntry> engine = new IndexSearchEngine<>();
    try
    {
      // The cache is created first so that setData at the end can hand the same entries to the
      // engine; these entries are fixed for the engine's lifetime.
      this.dataCache = new DatasourceSearchDataCache();

      SearchTag content = new SearchTag("content", new TextSearchTokenizer()
      {
        @Nonnull
        @Override
        public Set<String> tokens(@Nullable Object value, int valueType)
        {
          // For an entry, the content tag collects the title, type, alias and permissions, plus
          // the display name of each item of additional information.
          final Set<String> result = new HashSet<>();
          if (valueType == 1)
          {
            addTo(result, value == null ? "" : value.toString(), valueType);
          }
          else if (value instanceof DatasourceListEntry)
          {
            DatasourceListEntry datasource = (DatasourceListEntry)value;
            super.addTo(result, datasource.getTitle(), valueType);
            super.addTo(result, datasource.getType(), valueType);
            super.addTo(result, datasource.getAlias(), valueType);
            super.addTo(result, datasource.getPermissions(), valueType);
            datasource.getAdditionalInformation().forEach(entry -> super.addTo(result, entry.getDisplayName(), valueType));
          }

          return result;
        }
      }, 50, () -> "content");
      engine.addTag(content);

      SearchTag dbname = new SearchTag("DBName", new TextSearchTokenizer()
      {
        @Nonnull
        @Override
        public Set<String> tokens(@Nullable Object value, int valueType)
        {

          final Set<String> result = new HashSet<>();
          if (valueType == 1)
          {
            addTo(result, value == null ? "" : value.toString(), valueType);
            return result;
          }

          if (value instanceof DatasourceListEntry)
          {
            DatasourceListEntry datasource = (DatasourceListEntry)value;
            super.addTo(result, datasource.getAlias(), valueType);
            // The database name is the display name of the first additional-information item whose
            // key is "Database", or empty if there is none.
            String database = datasource.getAdditionalInformation().stream()
                                        .filter(entry -> "Database".equals(entry.getKey()))
                                        .findFirst()//
                                        .map(LocalizedKey::getDisplayName)//
                                        .orElse("");

            // A blank database name is skipped. A non-blank one is added twice: tokenized by
            // addTo, and also as the whole string, so a name like "sales db" is kept as one token
            // as well.
            if (database.trim().length() > 0)
            {
              super.addTo(result, database, valueType);
              result.add(database);
            }
          }

          return result;
        }
      }, 50, () -> localize("datasources.search.dbname"));
      engine.addTag(dbname);

      SearchTag dbtype = new SearchTag("DBType", new TextSearchTokenizer()
      {
        @Nonnull
        @Override
        public Set<String> tokens(@Nullable Object value, int valueType)
        {
          final Set<String> result = new HashSet<>();
          if (valueType == 1)
          {
            addTo(result, value == null ? "" : value.toString(), valueType);
            return result;
          }

          if (value instanceof DatasourceListEntry)
          {
            DatasourceListEntry datasource = (DatasourceListEntry)value;
            super.addTo(result, datasource.getType(), valueType);
            // The type label is also kept whole, next to its addTo tokens.
            result.add(datasource.getType());
          }

          return result;
        }
      }, 50, () -> localize("datasources.search.dbtype"));
      engine.addTag(dbtype);

      SearchTag visibleto = new SearchTag("visibleTo", new TextSearchTokenizer()
      {
        @Nonnull
        @Override
        public Set<String> tokens(@Nullable Object value, int valueType)
        {
          final Set<String> result = new HashSet<>();
          if (valueType == 1)
          {
            addTo(result, value == null ? "" : value.toString(), valueType);
            return result;
          }

          if (value instanceof DatasourceListEntry)
          {
            DatasourceListEntry datasource = (DatasourceListEntry)value;
            super.addTo(result, datasource.getPermissions(), valueType);
            // The permission label is also kept whole, next to its addTo tokens.
            result.add(datasource.getPermissions());

            // The live configuration is looked up by uuid at tokenizing time, so group names come
            // from the current configuration, not from the entry's stored label. If no
            // configuration is found, only the permission tokens are returned.
            DataSourceConfiguration config = DataSourceConfigurationManager.getDataSource(datasource.getUuid());
            UserGroupManager ugm = UserGroupManager.getInstance();

            if (config != null)
            {
              Set<String> groupNames = config.getAllowedUserGroups().stream()//
                                             .map(ugm::getGroup)//
                                             .filter(Objects::nonNull)//
                                             .filter(UserGroupInfo::isActive)//
                                             .map(UserGroupInfo::getDisplayName)//
                                             .collect(Collectors.toSet());
              // Each active group name is added both through addTo and whole, and a set removes
              // duplicate names.
              if (!groupNames.isEmpty())
              {
                groupNames.forEach(group -> {
                  super.addTo(result, group, valueType);
                  result.add(group);
                });
              }
            }
          }

          return result;
        }
      }, 50, () -> localize("datasources.search.visibleto"));
      engine.addTag(visibleto);
      // The cache is passed only after all four tags have been added to the engine.
      engine.setData(dataCache);
    }
    catch (IOException e)
    {
      // ignored, the engine is returned as far as it was set up
    }
    return engine;
  }

  private String localize(String key)
  {
    // Resolved each time a supplier is called, using the locale of the calling thread, not the
    // locale at construction.
    return DatasourcesServerPlugin.MSG.getMsg(ClientLocale.getThreadLocale(), key);
  }

  /**
   * @return an iterator that returns the entries in the data source cache
   */
  public Iterator<DatasourceListEntry> entryIterator()
  {
    // Entries as loaded when the cache was created.
    return dataCache.iterator();
  }

  /**
   * @return the search engine
   */
  public IndexSearchEngine<DatasourceListEntry> getSearchEngine()
  {
    return searchEngine;
  }

}
