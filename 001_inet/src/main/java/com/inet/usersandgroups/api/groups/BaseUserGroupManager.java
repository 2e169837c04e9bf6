/*
 * Keeps all user groups in an in-memory map and applies each change to the persistence first, then
 * to that map and a search data cache, before notifying listeners and the event log. A read-write
 * lock guards the map: mutators validate and persist under the write lock, and readers use the
 * read lock. init must run once; it fixes group types and fields synchronously and starts a
 * background thread that loads groups, creates missing predefined groups and builds the index.
 * That thread then opens a latch that most public operations wait on. Hierarchical types are
 * checked for depth and cycles.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.cache.shutdown.ShutdownManager;
import com.inet.error.ServiceUnavailableException;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.GroupAvatar;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.UsersAndGroupsEventLogWrapper;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.groups.persistence.UserGroupNodeSynchronizer;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base implementation of the {@link UserGroupManager} for indexing the groups and calculating the hierarchy of the group members.
 *
 * @see UserGroupNodeSynchronizer
 * @see UserGroupSearchEngine
 */
public class BaseUserGroupManager extends UserGroupManager
{

    /**
     * Mutating methods hold the write lock for the whole validate, persist and cache sequence, so
     * readers holding the read lock never see groupInfoCache and searchDataCache out of step. The
     * write lock of ReentrantReadWriteLock is reentrant, which lets updateUserGroupMembership and
     * removeUserFromAllGroups call other locking mutators while they already hold it.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final Lock readLock = rwLock.readLock();

    private final Lock writeLock = rwLock.writeLock();

    /**
     * Every mutation is persisted here first; the UserGroupInfo the persistence returns then
     * replaces the cached entry.
     */
    private final UserGroupPersistence persistence;

    /**
     * Wraps the index; the background thread initialises it from searchDataCache, and it is handed
     * to callers only through getSearchEngineAfterInit, which waits for the init latch.
     */
    private final UserGroupSearchEngine searchEngine;

    /**
     * Supplies the members of authentication groups; withAuthGroupMembers asks it by group name on
     * every read instead of using the stored membership.
     */
    private final AuthGroupMembersProvider authMembersProvider;

    /**
     * Created in init under the write lock from the live groupInfoCache; every mutation passes it
     * the old and new group so the indexed data follows the cache.
     */
    private UserGroupSearchDataCache searchDataCache;

    /**
     * Null until init runs, and init fails with IllegalStateException when it is already set. Keys
     * are GroupType names, and getGroupTypeDef resolves every incoming type through this map.
     */
    private Map<String, GroupTypeDef> groupTypeDefs;

    /**
     * Unmodifiable copy of the fields passed to init; updateGroupData walks it to decide which
     * changes get an event log entry, and getField searches it case-insensitively.
     */
    private List<UserGroupField<Object>> groupFields;

    /**
     * Registered listeners, plus the UserGroupNodeSynchronizer that is added once background
     * initialisation has succeeded.
     */
    private final EventDispatcher<UserGroupEventListener> listeners = new EventDispatcher<>();

    /**
     * Optional plugin looked up in init; when it is null, newly created groups get no avatar
     * setup.
     */
    private NewUserGroupAvatarInitializer avatarInitializer;

    /**
     * Optional plugin looked up in init; when present, getBinaryData lets it update the group
     * avatar before the avatar bytes are loaded.
     */
    private GroupAvatarAutomaticUpdater avatarUpdater;

    /**
     * In-memory copy of every group, active and deactivated, keyed by group ID. It is a
     * ConcurrentHashMap subclass that counts put and remove calls, and getAllGroupDisplayNames
     * passes that count on together with its name map.
     */
    private final UserGroupInfoMap<GUID, UserGroupInfo> groupInfoCache = new UserGroupInfoMap<>();

    /**
     * Cache of the descendant groups by parent group ID, reset on every change.
     */
    private HashMap<GUID, Set<UserGroupInfo>> descendantsCache;

    /**
     * Called once per logged event; disableLoggingEvents replaces it with a lambda that does
     * nothing.
     */
    private UsersAndGroupsEventLogWrapper eventLogWrapper = UsersAndGroupsEventLog::log;

    /**
     * Opened once, after the background thread has loaded all groups and built the index;
     * awaitInitialization blocks on it.
     */
    private CountDownLatch initLatch = new CountDownLatch( 1 );

    /**
     * Groups that must always exist; read by createPredefinedGroups and verifyPredefinedGroupIndex
     * in the background thread and again by hardReset.
     */
    private List<PredefinedUserGroup> predefinedGroups;

    /**
     * @param persistence the persistence of the group data
     * @param searchEngine the search engine that indexes all groups
     * @param authGroupProvider the provider of data of authentication groups
     */
    public BaseUserGroupManager( UserGroupPersistence persistence, UserGroupSearchEngine searchEngine,
                                 AuthGroupMembersProvider authGroupProvider )
    {

        // Only argument checks happen here; group type definitions, fields and data stay unset
        // until init is called.
        if( persistence == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        if( searchEngine == null )
        {
            throw new IllegalArgumentException( "search engine must not be null" );
        }
        if( authGroupProvider == null )
        {
            throw new IllegalArgumentException( "provider of auth group members must not be null" );
        }

        this.persistence = persistence;
        this.searchEngine = searchEngine;
        this.authMembersProvider = authGroupProvider;
    }

    /**
     * Disables writing of event log entries.
     */
    public void disableLoggingEvents()
    {
        // Later mutations still run in full but write no event log entries.
        eventLogWrapper = ( a, b, c, d ) -> {
        };
    }

    /**
     * Initializes the user group manager. Loads the group data from the persistence and indexes it in a background thread.
     *
     * @param groupTypes list of group types
     * @param groupFields list of group fields
     * @param predefinedGroups the collection of the predefined groups
     * @throws IOException if the persistence can not be initialized
     */
    public void init( @Nonnull List<GroupTypeDef> groupTypes, @Nonnull List<UserGroupField<Object>> groupFields,
                      @Nonnull List<PredefinedUserGroup> predefinedGroups )
        throws IOException
    {
        this.predefinedGroups = predefinedGroups;
        // Validation runs before the lock is taken and before groupTypeDefs is set, so a rejected
        // argument leaves the manager uninitialised and init can be called again.
        UsersAndGroups.throwIfNullOrContainsNull( groupTypes, "list \"groupTypes\"" );
        if( groupTypes.isEmpty() )
        {
            throw new IllegalArgumentException( "there must be at least one group type" );
        }
        UsersAndGroups.throwIfNullOrContainsNull( predefinedGroups, "list \"predefinedGroups\"" );
        if( !predefinedGroups.isEmpty() )
        {
            /*
             * Check that list of group types contains all types of predefined groups.
             */
            List<GroupType> missingTypes =
                predefinedGroups.stream().map( PredefinedUserGroup::getType ).collect( Collectors.toList() );
            // removeAll drops every occurrence of each defined type, compared with GroupType
            // equals, leaving only the types of predefined groups that have no definition.
            // Example: predefined types [A, B] and definitions [A] leave [B], and the message
            // names B.
            missingTypes.removeAll(
                groupTypes.stream().map( GroupTypeDef::getGroupType ).collect( Collectors.toList() ) );
            if( !missingTypes.isEmpty() )
            {
                // reduce joins the names with a comma and space; get() cannot fail here because
                // the list was just found non-empty.
                String missingTypesStr = missingTypes.stream().map( GroupType::getName ).reduce( ( a, b ) -> a + ", " +
                    b ).get();
                throw new IllegalArgumentException(
                    "given group types must contain all types of predefined groups, " + "non-included types: " +
                        missingTypesStr );
            }

            /*
             * Check absence of duplicate values in given list of predefined groups.
             */
            if( predefinedGroups.size() != predefinedGroups.stream()
                .map( PredefinedUserGroup::getGroupKey )
                .distinct()
                .count() )
            {
                // Reached when two predefined groups share a group key: for keys k1, k2, k1 the
                // distinct count is 2 against a size of 3. The message lists every key, duplicates
                // included.
                List<String> pgKeys =
                    predefinedGroups.stream().map( pg -> pg.getGroupKey().toString() ).collect( Collectors.toList() );
                throw new IllegalArgumentException(
                    "given list of predefined groups must not contain duplicates: " + pgKeys );
            }
        }
        try
        {
            writeLock.lock();
            // A non-null map marks a completed init, so a second call fails here before anything
            // is replaced.
            if( this.groupTypeDefs != null )
            {
                throw new IllegalStateException( "user group manager is already initialized" );
            }
            HashMap<String, GroupTypeDef> hashMap = new HashMap<String, GroupTypeDef>();
            // Definitions are keyed by type name, so two definitions with the same name leave only
            // the later one in the map.
            groupTypes.forEach( gtd -> hashMap.put( gtd.getGroupType().getName(), gtd ) );
            groupTypeDefs = Collections.unmodifiableMap( hashMap );
            this.groupFields = Collections.unmodifiableList( new ArrayList<>( groupFields ) );

            // The persistence learns the group types before anything is loaded; an IOException
            // here leaves init by propagation, and the background thread is not started.
            persistence.init( new HashSet<>( groupTypeDefs.values() ) );
            // The search data cache receives the live groupInfoCache object, which is still empty
            // at this point and is filled by the background thread.
            searchDataCache = createSearchDataCache( groupInfoCache, groupFields );
        }
        finally
        {
            writeLock.unlock();
        }

        // Plugin lookups happen after the lock is released; either result may be null, and later
        // code checks for that.
        final ServerPluginManager pm = ServerPluginManager.getInstance();
        avatarInitializer = pm.getOptionalInstance( NewUserGroupAvatarInitializer.class );
        avatarUpdater = pm.getOptionalInstance( GroupAvatarAutomaticUpdater.class );

        // Loading and indexing run on a separate thread so init returns at once; callers that need
        // the data wait in awaitInitialization until the latch below opens.
        new Thread( "User Group Search Engine Init" )
        {
            @Override
            public void run()
            {
                // The work runs inside AccessController.doPrivileged, so it uses the permissions
                // of this code rather than those of the calling context.
                AccessController.doPrivileged( new PrivilegedAction<Void>()
                {
                    @Override
                    public Void run()
                    {
                        try
                        {
                            boolean isInitialized = false;
                            // Retries until one full pass succeeds: load groups, create missing
                            // predefined groups, build the index from the cache, check that
                            // predefined groups are indexed, then index administrator permissions.
                            // The order matters because createPredefinedGroups looks for existing
                            // groups in the loaded cache and the index is built from that cache.
                            while (!isInitialized)
                            {
                                try
                                {
                                    loadGroupsFromPersistence();
                                    createPredefinedGroups();
                                    searchEngine.init( searchDataCache );
                                    verifyPredefinedGroupIndex();
                                    searchDataCache.indexAllPermissionsForGroupAdministrators();
                                    isInitialized = true;
                                }
                                catch (Throwable e)
                                {
                                    // Any Throwable, including errors, is logged as fatal,
                                    // followed by a 30 second pause before the next attempt.
                                    LogManager.getApplicationLogger().fatal( e );
                                    try
                                    {
                                        Thread.sleep(TimeUnit.SECONDS.toMillis( 30 ));
                                    }
                                    catch (InterruptedException ie)
                                    {
                                        //ignore
                                    }

                                    // The partly filled cache is emptied so the next attempt
                                    // reloads everything from the persistence.
                                    groupInfoCache.clear();
                                }
                            }
                        }
                        finally
                        {
                            // Because every Throwable from an attempt is caught inside the loop,
                            // the latch opens only after a successful pass.
                            initLatch.countDown();
                        }
                        // The node synchronizer is attached only after the data is loaded; it
                        // shares groupInfoCache and listens both to this manager's group events
                        // and to the global Persistence.
                        UserGroupNodeSynchronizer synchronizer = new UserGroupNodeSynchronizer(persistence, groupInfoCache);
                        listeners.registerListener( synchronizer );

                        Persistence.getInstance().registerListener(synchronizer);

                        return null;
                    }
                } );
            }

        }.start();
    }

    /**
     * Called from {@link #init(List, List, List)} to create the search data cache.
     *
     * @param groupCache cache with all groups
     * @param userGroupFields group fields
     * @return the group field cache
     */
    protected UserGroupSearchDataCache createSearchDataCache( @Nonnull Map<GUID, UserGroupInfo> groupCache,
                                                              @Nonnull List<UserGroupField<Object>> userGroupFields )
    {
        // Overridable hook; it receives the live groupInfoCache instance, not a copy, and the
        // field list that init was given.
        return new UserGroupSearchDataCache( groupCache, userGroupFields );
    }

    /**
     * Creates predefined groups if needed.
     */
    private void createPredefinedGroups()
            throws IOException
    {
        // Runs during background startup and from hardReset. Lookups include deactivated groups,
        // so a predefined group that was deactivated is not recreated.
        for (PredefinedUserGroup pg : predefinedGroups)
        {
            UserGroupInfo existingPg = findGroupInState(pg.getName(), pg.getType(), true);
            if (existingPg == null)
            {
                MutableUserGroupData initialData = pg.getInitialData();
                // Only the fields associated with the predefined group's type are kept from its
                // initial data.
                initialData = initialData.copyWithSpecifiedFieldsOnly(
                        FieldAndGroupTypeAssociationMap.getFieldsFor(pg.getType()), true);
                // Predefined groups keep their fixed GUID and are created as roots, with a null
                // parent ID.
                UserGroupInfo newPg =
                    persistence.saveNew(pg.getGuid(), null, pg.getName(), pg.getType(), System.currentTimeMillis(),
                                        initialData);

                // Cache and search data are updated directly; for predefined groups no listener is
                // notified, only the event log.
                groupInfoCache.put(newPg.getID(), newPg);
                searchDataCache.groupCreated(newPg);

                String groupTypeDisplayName = groupTypeDefs.get(pg.getType().getName()).getDisplayName();
                eventLogWrapper.log(UsersAndGroupsEventLog.GroupCreated, newPg.getID(),
                                    UsersAndGroups.getFullGroupDisplayName(newPg), pg.getName(),
                                    groupTypeDisplayName);
            }
        }
    }

    /**
     * Verifies that the predefined groups are in the index and re-indexes otherwise.
     */
    private void verifyPredefinedGroupIndex()
            throws IOException
    {
        for (PredefinedUserGroup pg : predefinedGroups)
        {
            // Looks up each predefined group in the index with an exact AND query: its GUID string
            // in the groupname field and its type name in grouptype.
            AndSearchExpression search = new AndSearchExpression();
            search.add(new SearchCondition("groupname", SearchCondition.SearchTermOperator.Equals,
                                           pg.getGuid().toString()));
            search.add(new SearchCondition("grouptype", SearchCondition.SearchTermOperator.Equals,
                                           pg.getType().getName()));

            SearchResult<GUID> result = searchEngine.getSearchEngine().search(new SearchCommand(search));
            if (result.getEntries().isEmpty())
            {
                // One predefined group absent from the index is enough to rebuild the whole index,
                // so the loop stops after the first reindex.
                searchEngine.getSearchEngine().reIndex();
                break;
            }
        }
    }

    /**
     * Adds every stored group to the cache without clearing it first; the retry loop and hardReset
     * clear groupInfoCache before reloading.
     */
    private void loadGroupsFromPersistence()
    {
        for (Iterator<UserGroupInfo> it = persistence.getUserGroupInfoIterator(); it.hasNext(); )
        {
            UserGroupInfo info = it.next();
            groupInfoCache.put(info.getID(), info);
        }
    }

    /**
     * @return the Index search engine
     */
    private @Nonnull UserGroupSearchEngine getSearchEngineAfterInit()
    {
        // Returns the engine once the init latch has opened, or when a shutdown in progress ends
        // the wait.
        awaitInitialization();
        return searchEngine;
    }

    private void awaitInitialization()
    {
        // Once the latch is open, the check is a single count read. GUI threads never block here:
        // while initialisation is still running they get ServiceUnavailableException.
        if (initLatch.getCount() > 0)
        {
            if (ThreadUtils.isGuiThread())
            {
                throw new ServiceUnavailableException();
            }
            else while (!ShutdownManager.isShutDownInProgress())
            {
                // Other threads wait in one-second slices so that a shutdown in progress ends the
                // wait; the method then returns without the data being loaded. Interrupts are
                // swallowed and the wait continues.
                try
                {
                    if (initLatch.await(1, TimeUnit.SECONDS))
                    {
                        return ;
                    }
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * @see UserGroupManager#createGroup(String, GroupType, MutableUserGroupData)
     */
    @Override
    public @Nonnull GUID createGroup( @Nonnull String groupName, @Nonnull GroupType groupType,
                                      @Nonnull MutableUserGroupData groupData )
    {
        // Creates a root group, since a null parent skips every parent check.
        return createGroup( null, groupName, groupType, groupData );
    }

    /**
     * @see UserGroupManager#createGroup(GUID, String, GroupType, MutableUserGroupData)
     */
    @Override
    public @Nonnull GUID createGroup( @Nullable GUID groupParentID, @Nonnull String groupName,
                                      @Nonnull GroupType groupType, @Nonnull MutableUserGroupData groupData )
    {
        throwIfNull( groupData, "groupData" );
        throwIfNull( groupType, "groupType" );

        // The type checks run before the initialisation wait, because groupTypeDefs is set
        // synchronously in init; an unsupported type throws IllegalArgumentException from
        // getGroupTypeDef.
        GroupTypeDef groupTypeDef = getGroupTypeDef( groupType );
        if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation ) )
        {
            String msg = String.format(
                "group with name \"%s\" and type \"%s\" can not be created due to definition of its type", groupName,
                groupType.getName() );
            throw new IllegalArgumentException( msg );
        }

        awaitInitialization();

        UserGroupInfo groupInfo;
        try
        {
            writeLock.lock();
            // Parent validation and the name check read groupInfoCache under the same write lock
            // that inserts the new group, so two concurrent creations cannot both pass the
            // uniqueness check.
            validateParentForCreation( groupParentID, groupName, groupTypeDef );
            checkNewNameAvailable( groupName, groupTypeDef );
            // Fields not associated with the group's type are dropped from the data before saving.
            groupData = groupData
                    .copyWithSpecifiedFieldsOnly( FieldAndGroupTypeAssociationMap.getFieldsFor( groupType ), true );
            // A fresh GUID is generated for each created group; the UserGroupInfo returned by the
            // persistence becomes the cached entry.
            groupInfo = persistence.saveNew( GUID.generateNew(), groupParentID, groupName, groupType,
                                             System.currentTimeMillis(), groupData );
            groupInfoCache.put( groupInfo.getID(), groupInfo );
            searchDataCache.groupCreated( groupInfo );
            // Any change invalidates the descendant map; getChildGroupsByParent rebuilds it on the
            // next read.
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        // Avatar setup, listener calls and logging happen after the write lock is released, so
        // these callbacks do not run while the lock is held.
        if (avatarInitializer != null)
        {
            avatarInitializer.groupCreated( groupInfo );
        }

        // The lambda catches any Exception thrown by a listener and logs it, so the exception does
        // not reach the caller.
        listeners.dispatchEvent( el -> {
            try
            {
                el.groupCreated( groupInfo );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupCreated, groupInfo.getID(),
                             UsersAndGroups.getFullGroupDisplayName( groupInfo ), groupInfo.getName(),
                             groupTypeDef.getDisplayName() );
        return groupInfo.getID();
    }

    /**
     * Validates given parent group for creation of a group of given type with given name.
     *
     * @param parentGroupID ID of a parent group to be validated, may be <code>null</code>
     * @param groupName name of a group about to be created
     * @param groupTypeDef definition of a type of a group about to be created, must not be <code>null</code>
     */
    private void validateParentForCreation( @Nullable GUID parentGroupID, String groupName,
                                            GroupTypeDef groupTypeDef )
    {
        // Creation checks a group with no subtree below it: descendantsLevel 0 makes the new group
        // itself the deepest level counted.
        validateParentGroup( parentGroupID, groupTypeDef, s -> String.format(
            "group with name \"%s\" and type \"%s\" can not be created because %s", groupName,
            groupTypeDef.getGroupType().getName(), s ), 0 );
    }

    /**
     * Checks a re-parenting: the parent must exist, share the child's type and leave the moved
     * subtree within the type's maximum depth, and it must be neither the child nor one of its
     * descendants. A null parent, meaning the group becomes a root, passes without checks.
     */
    private void validateParentAssignment( @Nonnull UserGroupInfo childGroup, @Nullable GUID parentGroupID )
    {
        if( parentGroupID == null )
        {
            return;
        }

        final GroupTypeDef groupTypeDef = getGroupTypeDef( childGroup.getType() );
        final String groupTypeName = groupTypeDef.getGroupType().getName();

        Set<UserGroupInfo> groupList =
            groupInfoCache.entrySet().stream().map( Map.Entry::getValue ).collect( Collectors.toSet() );
        // The depth below the moved group is one less than UserGroupTreeUtils.checkTreeLevel
        // returns for it; it is passed on so the whole subtree, not just the group, has to fit
        // under the new parent.
        int descendantsLevel = UserGroupTreeUtils.checkTreeLevel( childGroup.getID(), groupList ) - 1;

        Function<String, String> errMsgCreator =
            s -> String.format( "group with ID \"%s\" and type \"%s\" can not be associated with specified parent " +
                                    "group because %s", childGroup.getID().toString(), groupTypeName, s );
        // This runs before the cycle walk below and has already thrown if the parent or any of its
        // ancestors is absent from the cache, so the walk never reads a null entry.
        validateParentGroup( parentGroupID, groupTypeDef, errMsgCreator, descendantsLevel );

        /*
         * Ensuring that new group's parent is not a group itself or its descendant.
         */
        if( parentGroupID.equals( childGroup.getID() ) )
        {
            throw new IllegalArgumentException( errMsgCreator.apply( "it would lead to cycle" ) );
        }
        // Walks from the proposed parent up to a root, collecting IDs; reaching the child means
        // the parent lies inside the child's own subtree. Example: child C with descendant D and
        // new parent D: the walk reads D's parent C, which is already in the set, so it throws.
        // The set also ends the walk on any loop already present in the data.
        Set<GUID> circleDetection = new HashSet<>();
        circleDetection.add( childGroup.getID() );
        UserGroupInfo groupInfo = groupInfoCache.get( parentGroupID );
        while( groupInfo.getParentID() != null )
        {
            GUID guid = groupInfo.getParentID();
            if( circleDetection.contains( guid ) )
            {
                throw new IllegalArgumentException( errMsgCreator.apply( "it would lead to cycle" ) );
            }
            circleDetection.add( guid );
            groupInfo = groupInfoCache.get( guid );
        }
    }

    /**
     * Validates given parent group for a group of given type.
     *
     * @param parentGroupID ID of a parent group to be validated, may be <code>null</code>
     * @param groupTypeDef definition of a type of the group, must not be <code>null</code>
     * @param errMsgCreator creator of an error message for {@link IllegalArgumentException}, must not be <code>null</code>
     * @param descendantsLevel the depth that has the descendant group tree branch
     */
    private void validateParentGroup( @Nullable GUID parentGroupID, GroupTypeDef groupTypeDef,
                                      Function<String, String> errMsgCreator, int descendantsLevel )
    {
        // A null parent means a root group, which is valid for every type.
        if( parentGroupID == null )
        {
            return;
        }

        GroupType groupType = groupTypeDef.getGroupType();
        UserGroupInfo parent = groupInfoCache.get( parentGroupID );
        if( parent == null )
        {
            throw new IllegalArgumentException(
                UsersAndGroups.MSG.getMsg( "error.parentGroupDoesNotExist", parentGroupID ) );
        }
        GroupType parentGroupType = parent.getType();
        // Trees never mix types: a parent of a different type is rejected with a message naming
        // that type.
        if( !parentGroupType.equals( groupType ) )
        {
            String msg = String.format( "group with ID \"%s\", which is specified as parent group, has different type: \"%s\"", parentGroupID, parentGroupType.getName() );
            throw new IllegalArgumentException( errMsgCreator.apply( msg ) );
        }
        int maxTreeLevel = groupTypeDef.getMaxTreeLevel();
        // maxTreeLevel 1 means a flat structure, in which no group of this type may have any
        // parent.
        if( maxTreeLevel == 1 )
        {
            throw new IllegalArgumentException(
                errMsgCreator.apply( "its type definition imposes flat structure" ) );
        }
        // Throws as soon as a counted level exceeds maxTreeLevel, with the root counted as level
        // 1.
        Consumer<Integer> levelChecker = layer -> {
            if( layer > maxTreeLevel )
            {
                throw new IllegalArgumentException(
                    errMsgCreator.apply( "its type definition limits levels in tree structure to " + maxTreeLevel ) );
            }
        };
        /*
         * Ensuring that parent group's level in tree doesn't exceeed max tree level for this group type.
         */
        int i = 2 + descendantsLevel;
        // Counting starts at the deepest level of the new or moved subtree under a root parent, 2
        // plus descendantsLevel, and adds one per ancestor of the parent. Example: maxTreeLevel 3,
        // descendantsLevel 0 and a parent whose parent is a root: the checks see 2, then 3, and
        // pass; a parent with two ancestors reaches 4 and throws.
        levelChecker.accept( i );
        UserGroupInfo groupInfo = parent;
        while( groupInfo.getParentID() != null )
        {
            GUID guid = groupInfo.getParentID();
            groupInfo = groupInfoCache.get( guid );
            if( groupInfo == null )
            {
                // An ancestor ID absent from the cache means the tree data is inconsistent, so it
                // is reported as IllegalStateException rather than as an argument error.
                throw new IllegalStateException( String.format(
                    "one of the ancestors (ID \"%s\") of the group specified as parent (ID " + "\"%s\"), does not " +
                        "exist", guid, parentGroupID ) );
            }
            levelChecker.accept( ++i );
        }
    }

    /**
     * Types that allow non-unique names skip the check. Otherwise only an active group with the
     * same key blocks the name, so the name of a deactivated group can be reused.
     */
    private void checkNewNameAvailable( String groupName, GroupTypeDef groupTypeDef )
    {
        if( groupTypeDef.allowsNonUniqueNames() )
        {
            return;
        }
        UserGroupInfo existingGroup = findGroupInState( groupName, groupTypeDef.getGroupType(), false );
        if( existingGroup != null )
        {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupAlreadyExists",
                                                                           existingGroup.getName(),
                                                                           groupTypeDef.getDisplayName() ) );
        }
    }

    /**
     * Used on reactivation: a match on the group itself is ignored, so a group does not collide
     * with its own name.
     */
    private void checkNameAvailableForGroup( @Nonnull GUID groupToSkip, @Nonnull String name,
                                             @Nonnull GroupTypeDef groupTypeDef )
    {
        if( groupTypeDef.allowsNonUniqueNames() )
        {
            return;
        }
        UserGroupInfo existingGroup = findGroupInState( name, groupTypeDef.getGroupType(), false );
        if( existingGroup != null && existingGroup.isActive() && !groupToSkip.equals( existingGroup.getID() ) )
        {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupAlreadyExists",
                                                                           existingGroup.getName(),
                                                                           groupTypeDef.getDisplayName() ) );
        }
    }

    /**
     * @param groupName group name
     * @param groupType groupt type
     * @param includeDeactivated whether result can be group with inactive state
     * @return active or inactive group info
     */
    private UserGroupInfo findGroupInState( String groupName, GroupType groupType, boolean includeDeactivated )
    {
        // Matching uses UserGroupKey equality built from name and type, not the raw name string;
        // the first match in map iteration order is returned.
        UserGroupKey key = UserGroupKey.of( groupName, groupType );
        for( Map.Entry<GUID, UserGroupInfo> entry : groupInfoCache.entrySet() )
        {
            UserGroupInfo group = entry.getValue();
            if( key.equals( group.getGroupKey() ) && (includeDeactivated || group.isActive()) )
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Finds a group in a cache of all groups, including deactivated ones.<br>
     * <b>Call of this method is not synchronized. This should be called within a lock.</b>
     *
     * @param groupName name of a target group
     * @param groupType type of a target group
     * @return a group or <code>null</code> is group is not found
     */
    private @Nullable UserGroupInfo findGroupByName( @Nonnull String groupName, @Nonnull GroupType groupType )
    {
        // Unlike findGroupInState, deactivated groups are always included here.
        UserGroupKey key = UserGroupKey.of( groupName, groupType );
        for( GUID id : groupInfoCache.keySet() )
        {
            UserGroupInfo groupInfo = groupInfoCache.get( id );
            if( key.equals( groupInfo.getGroupKey() ) )
            {
                return groupInfo;
            }
        }
        return null;
    }

    /**
     * Iterates the values view of the ConcurrentHashMap; the callers hold the read lock while it
     * runs.
     */
    private void forEachGroup( Consumer<UserGroupInfo> consumer )
    {
        for( UserGroupInfo info : groupInfoCache.values() )
        {
            consumer.accept( info );
        }
    }

    /**
     * @see UserGroupManager#setParentGroup(GUID, GUID)
     */
    @Override
    public void setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentGroupID )
    {
        throwIfNull( groupID, "groupID" );

        awaitInitialization();

        UserGroupInfo currentGroup;
        UserGroupInfo newGroup;
        try
        {
            writeLock.lock();
            // Existence and active state are checked before the no-change test, so an unknown or
            // deactivated group throws even when the parent would stay the same.
            currentGroup = groupInfoCache.get( groupID );
            requireGroupExists( currentGroup, groupID );
            throwIfGroupDeactivated( groupID );
            if( Objects.equals( currentGroup.getParentID(), parentGroupID ) )
            {
                return; // nothing to change
            }
            validateParentAssignment( currentGroup, parentGroupID );

            //we want to remove all parent group references from the inactive groups and set the new parent id
            if (parentGroupID != null)
            {
                throwIfGroupDeactivated(parentGroupID);
            }
            // Only inactive direct children of the moved group are detached, each with its own
            // persistence write and cache update; putting existing keys into a ConcurrentHashMap
            // while streaming over it is permitted. Active children keep their parent ID and move
            // along with the group.
            groupInfoCache.entrySet().stream().map(Map.Entry::getValue)
                .filter(grInfo -> !grInfo.isActive() && groupID.equals(grInfo.getParentID()) && !(groupID.equals(grInfo.getID())))
                .forEach(inactiveGroupWithParent -> {
                    UserGroupInfo enabledGroup = persistence.setParentGroup(inactiveGroupWithParent.getID(), null, System.currentTimeMillis());
                    groupInfoCache.put(inactiveGroupWithParent.getID(), enabledGroup);
                    searchDataCache.groupUpdated(inactiveGroupWithParent, enabledGroup);
                });

            // The group itself is updated last, after its inactive children have become roots.
            newGroup = persistence.setParentGroup( groupID, parentGroupID, System.currentTimeMillis() );
            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        // Listeners receive only the moved group, not the inactive children that were detached.
        listeners.dispatchEvent( el -> {
            try
            {
                el.groupParentChanged( newGroup );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupDataChanged, groupID,
                             UsersAndGroups.getFullGroupDisplayName( currentGroup ), "parentGroup" );
    }

    /**
     * @see UserGroupManager#deleteGroup(GUID)
     */
    @Override
    public void deleteGroup( @Nonnull GUID groupID )
    {
        throwIfNull( groupID, "groupID" );
        // Declared outside the try so the finally block can report whichever groups were deleted
        // before any failure.
        List<UserGroupInfo> groups = new ArrayList<>();
        awaitInitialization();
        try
        {
            writeLock.lock();

            UserGroupInfo groupInfo = groupInfoCache.get( groupID );
            // Deleting an unknown ID does nothing; the finally block still runs, but with an empty
            // list, so no events are sent.
            if( groupInfo == null )
            {
                // nothing to delete
                return;
            }
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupInfo.getType() );
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRemoval ) )
            {
                throw new IllegalArgumentException(
                        String.format( "group with ID \"%s\" can not be deleted due to definition of its type", groupID ) );
            }
            List<UserGroupInfo> selectedGroups = new ArrayList<>();
            // For hierarchical types the whole subtree is removed along with the group; flat types
            // remove only the group. The group is appended after its descendants, so it is deleted
            // last.
            if (groupTypeDef.getMaxTreeLevel() > 1)
            {
                Set<UserGroupInfo> allGroups = groupInfoCache.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toSet());
                selectedGroups = UserGroupTreeUtils.findDescendantGroups(groupInfo, allGroups).getDescendantGroups();
            }
            selectedGroups.add(groupInfo);

            // Each group is removed from persistence, cache and search data in turn; it is added
            // to the groups list only after all three steps have succeeded for it.
            selectedGroups.forEach(group -> {
                persistence.delete(group.getID());
                groupInfoCache.remove(group.getID());
                searchDataCache.groupDeleted(group);
                groups.add(group);
            });

            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
            // Notification and logging sit in finally, after unlocking, so they also run when a
            // deletion throws partway and then cover only the groups already deleted; the
            // exception still propagates afterwards.
            listeners.dispatchEvent( el -> groups.forEach(gr -> {
                try
                {
                    el.groupDeleted(gr );
                }
                catch( Exception ex )
                {
                    UsersAndGroups.LOGGER.error( ex );
                }
            }));
            for (UserGroupInfo deletedGroup : groups)
            {
                // The type's display name is looked up for each deleted group's own type.
                String groupTypeDisplayName = groupTypeDefs.get( deletedGroup.getType().getName() ).getDisplayName();
                eventLogWrapper.log( UsersAndGroupsEventLog.GroupDeleted, deletedGroup.getID(),
                                     UsersAndGroups.getFullGroupDisplayName( deletedGroup ), deletedGroup.getName(),
                                     groupTypeDisplayName );
            }
        }
    }

    /**
     * @see UserGroupManager#getBinaryData(GUID, BinaryDataKey)
     */
    @Override
    public @Nullable InputStream getBinaryData( @Nonnull GUID groupID, @Nonnull BinaryDataKey key )
    {
        throwIfNull( groupID, "groupID" );
        throwIfNull( key, "key" );

        awaitInitialization();

        try
        {
            readLock.lock();
            // Only the existence check holds the read lock; an unknown group returns null without
            // touching the persistence.
            if( !groupInfoCache.containsKey( groupID ) )
            {
                return null;
            }
        }
        finally
        {
            readLock.unlock();
        }

        // Only the group avatar key triggers the optional automatic update, which runs before the
        // data is loaded.
        if (avatarUpdater != null && Objects.equals( GroupAvatar.BINARYKEY_GROUPAVATAR, key ))
        {
            avatarUpdater.updateAvatarIfNeeded( groupID );
        }

        // The load happens outside the lock and reads the persistence directly, using the key's
        // string form.
        return persistence.loadBinaryData( groupID, key.getKey() );
    }

    /**
     * @see UserGroupManager#storeBinaryData(GUID, BinaryDataKey, InputStream, int)
     */
    @Override
    public void storeBinaryData( @Nonnull GUID groupID, @Nonnull BinaryDataKey key, @Nonnull InputStream inputStream,
                                 int length )
    {
        throwIfNull( groupID, "groupID" );
        throwIfNull( key, "key" );
        throwIfNull( inputStream, "input stream" );

        awaitInitialization();

        UserGroupInfo currentGroup;
        UserGroupInfo newGroup;
        try
        {
            writeLock.lock();
            currentGroup = groupInfoCache.get( groupID );
            requireGroupExists( currentGroup, groupID );
            // A deactivated group cannot receive binary data; throwIfGroupDeactivated throws
            // IllegalArgumentException.
            if (!currentGroup.isActive())
            {
                throwIfGroupDeactivated(groupID);
            }
            // The persistence returns updated group info, which replaces the cached entry and is
            // passed to the search data cache together with the previous entry.
            newGroup = persistence.saveBinaryData( groupID, key.getKey(), inputStream, length,
                                                   System.currentTimeMillis() );
            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        listeners.dispatchEvent( el -> {
            try
            {
                el.groupBinaryDataStored( newGroup, key );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    /**
     * @see UserGroupManager#deleteBinaryData(GUID, BinaryDataKey)
     */
    @Override
    public void deleteBinaryData( @Nonnull GUID groupID, @Nonnull BinaryDataKey key )
    {
        throwIfNull( groupID, "groupID" );
        throwIfNull( key, "key" );

        awaitInitialization();

        UserGroupInfo currentGroup;
        UserGroupInfo newGroup;
        try
        {
            writeLock.lock();
            currentGroup = groupInfoCache.get( groupID );
            // Unlike storing, deleting binary data is allowed on deactivated groups, and an
            // unknown group is ignored without an error.
            if( currentGroup == null )
            {
                return;
            }
            newGroup = persistence.deleteBinaryData( groupID, key.getKey(), System.currentTimeMillis() );
            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        listeners.dispatchEvent( el -> {
            try
            {
                el.groupBinaryDataDeleted( newGroup, key );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    /**
     * @see UserGroupManager#deactivateGroup(GUID, boolean)
     */
    @Override
    public void deactivateGroup( @Nonnull GUID groupID, boolean unlinkMembers )
    {
        throwIfNull( groupID, "groupID" );
        List<UserGroupInfo> groups = new ArrayList<>();
        awaitInitialization();
        try
        {
            writeLock.lock();

            UserGroupInfo groupInfo = groupInfoCache.get( groupID );
            requireGroupExists( groupInfo, groupID );

            GroupTypeDef groupTypeDef = getGroupTypeDef( groupInfo.getType() );
            // The type restriction is checked before the active state, so a restricted type throws
            // even for a group that is already inactive; an inactive group of any other type
            // returns without changes.
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventDeactivation ) )
            {
                throw new IllegalArgumentException( String.format(
                    "group with ID \"%s\" can not be deactivated due to definition of its type", groupID ) );
            }
            if( !groupInfo.isActive() )
            {
                return;
            }
            List<UserGroupInfo> selectedGroups = new ArrayList<>();
            // Hierarchical types deactivate the whole subtree, with the group appended last. Every
            // selected descendant is passed to persistence.deactivate, whether or not it is
            // already inactive, and is reported to listeners and the event log.
            if (groupTypeDef.getMaxTreeLevel() > 1)
            {
                Set<UserGroupInfo> allGroups = groupInfoCache.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toSet());
                selectedGroups = UserGroupTreeUtils.findDescendantGroups(groupInfo, allGroups).getDescendantGroups();
            }
            selectedGroups.add(groupInfo);

            selectedGroups.forEach(group -> {
                UserGroupInfo oldGroupInfo = groupInfoCache.get( group.getID() );
                // unlinkMembers is passed through unchanged for every group in the subtree.
                UserGroupInfo newGroupInfo =
                        persistence.deactivate( group.getID(), unlinkMembers, System.currentTimeMillis() );
                groupInfoCache.put( group.getID(), newGroupInfo );
                searchDataCache.groupUpdated( oldGroupInfo, newGroupInfo );
                groups.add( newGroupInfo );
            });

            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
            // As in deleteGroup, notification runs in finally after unlocking and covers only the
            // groups processed before any failure.
            listeners.dispatchEvent( el -> groups.forEach(group -> {
                try
                {
                    el.groupDeactivated( group );
                }
                catch( Exception ex )
                {
                    UsersAndGroups.LOGGER.error( ex );
                }
            }));
            for (UserGroupInfo deletedGroup : groups)
            {
                String groupTypeDisplayName = groupTypeDefs.get( deletedGroup.getType().getName() ).getDisplayName();
                eventLogWrapper.log( UsersAndGroupsEventLog.GroupDeactivated, deletedGroup.getID(),
                                     UsersAndGroups.getFullGroupDisplayName( deletedGroup ), deletedGroup.getName(),
                                     groupTypeDisplayName );
            }
        }
    }

    /**
     * @see UserGroupManager#reactivateGroup(GUID)
     */
    @Override
    public void reactivateGroup( @Nonnull GUID groupID )
    {
        reactivateGroup( groupID, false );
    }

    @Override
    public void reactivateGroup( @Nonnull GUID groupID, boolean includeDescendants )
    {
        throwIfNull( groupID, "groupID" );
        List<UserGroupInfo> groups = new ArrayList<>();
        awaitInitialization();

        try
        {
            writeLock.lock();

            UserGroupInfo groupInfo = groupInfoCache.get( groupID );
            requireGroupExists( groupInfo, groupID );

            GroupTypeDef groupTypeDef = getGroupTypeDef( groupInfo.getType() );
            // Reactivation is refused for types that forbid deactivation, using the same
            // PreventDeactivation restriction.
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventDeactivation ) )
            {
                throw new IllegalArgumentException( String.format(
                    "group with ID \"%s\" can not be reactivated due to definition of its type", groupID ) );
            }
            if( groupInfo.isActive())
            {
                return;
            }
            List<UserGroupInfo> selectedGroups = new ArrayList<>();

            // The requested group is added first, so it is reactivated before any descendant.
            selectedGroups.add(groupInfo);

            // Descendants are included only when requested and the type is hierarchical.
            if (includeDescendants && groupTypeDef.getMaxTreeLevel() > 1)
            {
                Set<UserGroupInfo> allGroups = groupInfoCache.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toSet());
                /* parent elements should be reactivated last */
                List<UserGroupInfo> descendantGroups = new ArrayList(UserGroupTreeUtils.findDescendantGroups(groupInfo, allGroups).getDescendantGroups());
                Collections.reverse(descendantGroups);
                for (UserGroupInfo userGroupInfo : descendantGroups)
                {
                    /* reactivate only deactivated groups */
                    if (!userGroupInfo.isActive())
                    {
                        selectedGroups.add(userGroupInfo);
                    }
                }
            }

            for (UserGroupInfo group : selectedGroups)
            {
                // The cache is read again for each group, so a group reactivated earlier in this
                // loop counts as an active parent. Example: inactive A under an active root, with
                // inactive child B: A is reactivated first, then B finds A active and passes the
                // parent check.
                UserGroupInfo oldGroupInfo = groupInfoCache.get(group.getID());
                /* reactivate only deactivated groups (it may be changed from the for loop) */
                if (oldGroupInfo != null && !oldGroupInfo.isActive())
                {
                    GroupTypeDef oldGroupTypeDef = getGroupTypeDef( oldGroupInfo.getType() );
                    GUID parentID = oldGroupInfo.getParentID();
                    if( parentID != null )
                    {
                        // A group whose parent is still deactivated throws, which ends the loop;
                        // groups already reactivated stay active and are still reported in
                        // finally.
                        throwIfGroupDeactivated(parentID);
                    }
                    // The name must not be held by another active group of the same type, because
                    // a deactivated group's name can be taken while it is inactive.
                    checkNameAvailableForGroup( oldGroupInfo.getID(), oldGroupInfo.getName(), oldGroupTypeDef );

                    UserGroupInfo newGroupInfo = persistence.reactivate( oldGroupInfo.getID(), System.currentTimeMillis() );
                    groupInfoCache.put( oldGroupInfo.getID(), newGroupInfo );
                    searchDataCache.groupUpdated( oldGroupInfo, newGroupInfo );
                    groups.add( newGroupInfo );
                }
            }

            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
            listeners.dispatchEvent( el -> groups.forEach(group -> {
                try
                {
                    el.groupReactivated( group );
                }
                catch( Exception ex )
                {
                    UsersAndGroups.LOGGER.error( ex );
                }
            }));
            for (UserGroupInfo deletedGroup : groups)
            {
                String groupTypeDisplayName = groupTypeDefs.get( deletedGroup.getType().getName() ).getDisplayName();
                eventLogWrapper.log( UsersAndGroupsEventLog.GroupReactivated, deletedGroup.getID(),
                                     UsersAndGroups.getFullGroupDisplayName( deletedGroup ), deletedGroup.getName(),
                                     groupTypeDisplayName );
            }
        }
    }

    /**
     * @see UserGroupManager#hasInactiveDescendants(GUID)
     */
    @Override
    public boolean hasInactiveDescendants( @Nonnull GUID groupID )
    {
        throwIfNull( groupID, "groupID" );
        awaitInitialization();

        try
        {
            readLock.lock();

            UserGroupInfo groupInfo = groupInfoCache.get( groupID );
            requireGroupExists( groupInfo, groupID );

            GroupTypeDef groupTypeDef = getGroupTypeDef( groupInfo.getType() );
            // Flat types have no descendants, so the answer is false without walking the tree.
            if( groupTypeDef.getMaxTreeLevel() <= 1 )
            {
                return false;
            }
            Set<UserGroupInfo> allGroups =
                groupInfoCache.entrySet().stream().map( Map.Entry::getValue ).collect( Collectors.toSet() );
            List<UserGroupInfo> descendantGroups =
                UserGroupTreeUtils.findDescendantGroups( groupInfo, allGroups ).getDescendantGroups();
            // Returns on the first inactive descendant; an empty descendant list gives false.
            for( UserGroupInfo userGroupInfo : descendantGroups )
            {
                if( !userGroupInfo.isActive() )
                {
                    return true;
                }
            }
            return false;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#renameGroup(GUID, String)
     */
    @Override
    public void renameGroup( @Nonnull GUID groupID, @Nonnull String newGroupName )
    {
        throwIfNull( groupID, "groupID" );

        awaitInitialization();

        UserGroupInfo currentGroup;
        UserGroupInfo newGroup;
        try
        {
            writeLock.lock();
            currentGroup = groupInfoCache.get( groupID );
            requireGroupExists( currentGroup, groupID );
            // Deactivated groups cannot be renamed; the type's PreventRenaming restriction is
            // checked only after that.
            throwIfGroupDeactivated(groupID);

            GroupTypeDef groupTypeDef = getGroupTypeDef( currentGroup.getType() );
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRenaming ) )
            {
                throw new IllegalArgumentException( String.format(
                    "group with ID \"%s\" can not be renamed due to definition of its type", groupID ) );
            }
            String oldName = currentGroup.getName();
            // An identical name returns before the persistence is touched, so no event is sent or
            // logged.
            if( oldName.equals( newGroupName ) )
            {
                return; // nothing to change
            }

            UserGroupKey currentGroupKey = currentGroup.getGroupKey();
            UserGroupKey newGroupKey = UserGroupKey.of( newGroupName, currentGroup.getType() );
            if( !currentGroupKey.equals( newGroupKey ) )
            {
                // the new name is different, so it should be verified that it doesn't violate the setting
                // that doesn't approve groups with non-unique names. (this check is skipped in case of rename
                // to different case e.g. from this -> THIS)
                checkNewNameAvailable( newGroupKey.getName(), groupTypeDef );
            }
            // The name is stored exactly as given.
            newGroup = persistence.setGroupName( groupID, newGroupName, System.currentTimeMillis() );
            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        listeners.dispatchEvent( el -> {
            try
            {
                // currentGroup still holds the info from before the rename, so listeners get the
                // old name together with the renamed group.
                el.groupRenamed( currentGroup.getName(), newGroup );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
        // The log entry uses the group's display name from before the rename.
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupDataChanged, groupID,
                             UsersAndGroups.getFullGroupDisplayName( currentGroup ), "groupName" );
    }

    /**
     * @see UserGroupManager#addUserToGroup(GUID, GUID, MembershipType...)
     */
    @Override
    public void addUserToGroup( @Nonnull GUID userID, @Nonnull GUID groupID,
                                @Nonnull MembershipType @Nonnull ... membershipTypes )
    {
        // userID is not checked here; a null ID becomes a null key in the map and is rejected by
        // checkMembershipMap inside updateGroupMembers.
        checkMembershipTypes( membershipTypes );
        Map<GUID, Set<MembershipType>> membersToAdd = new HashMap<>();
        // The varargs are turned into a set, so repeated membership types collapse into one.
        membersToAdd.put( userID, new HashSet<>( Arrays.asList( membershipTypes ) ) );
        updateGroupMembers( groupID, membersToAdd, Collections.emptyMap() );
    }

    /**
     * @see UserGroupManager#removeUserFromGroup(GUID, GUID, MembershipType...)
     */
    @Override
    public void removeUserFromGroup( @Nonnull GUID userID, @Nonnull GUID groupID,
                                     @Nonnull MembershipType @Nonnull ... membershipTypes )
    {
        checkMembershipTypes( membershipTypes );
        Map<GUID, Set<MembershipType>> membersToRemove = new HashMap<>();
        membersToRemove.put( userID, new HashSet<>( Arrays.asList( membershipTypes ) ) );
        // Goes through updateGroupMembers with an empty add map, so a removal is allowed even on a
        // deactivated group.
        updateGroupMembers( groupID, Collections.emptyMap(), membersToRemove );
    }

    /**
     * A null array and a null element both throw; an empty array passes and yields an empty
     * membership set.
     */
    private void checkMembershipTypes( MembershipType... members )
    {
        if( members != null )
        {
            for( MembershipType membershipType : members )
            {
                if (membershipType == null)
                {
                    throw new IllegalArgumentException( "array of membership types must not contain null" );
                }
            }
        }
        else
        {
            throw new IllegalArgumentException( "membership types must not be null" );
        }
    }

    /**
     * @see UserGroupManager#updateGroupData(GUID, MutableUserGroupData)
     */
    @Override
    public void updateGroupData( @Nonnull GUID groupID, @Nonnull MutableUserGroupData groupData )
    {
        throwIfNull( groupID, "groupID" );
        throwIfNull( groupData, "groupData" );

        awaitInitialization();
        UserGroupInfo currentGroup;
        UserGroupInfo newGroup;

        try
        {
            writeLock.lock();
            currentGroup = groupInfoCache.get( groupID );
            requireGroupExists( currentGroup, groupID );
            throwIfGroupDeactivated(groupID);

            GroupTypeDef groupTypeDef = getGroupTypeDef( currentGroup.getType() );
            // The restriction is checked before the emptiness test, so a restricted type throws
            // even for empty data.
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventDataEditing ) )
            {
                throw new IllegalArgumentException(
                    String.format( "data of group with ID \"%s\" can not be edited due to definition of its type",
                                   groupID ) );
            }
            if( groupData.isEmpty() )
            {
                return; // nothing to change
            }
            // Fields not associated with the group's type are dropped before saving, so they are
            // neither stored nor logged below.
            groupData = groupData.copyWithSpecifiedFieldsOnly( FieldAndGroupTypeAssociationMap
                                                                   .getFieldsFor( currentGroup.getType() ), false );

            newGroup = persistence.updateGroupData( groupID, System.currentTimeMillis(), groupData );
            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        listeners.dispatchEvent( el -> {
            try
            {
                el.groupDataUpdated( newGroup );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );

        // Writes one log entry per loggable field whose new value differs from the cached value
        // before the update; fields absent from the filtered data are skipped. Logging happens
        // after unlocking and uses the display name from before the update.
        for( UserGroupField<Object> field : groupFields )
        {
            if( groupData.containsField( field ) )
            {
                Object oldValue = currentGroup.getValue( field );
                Object newValue = groupData.get( field );
                if( field.isValueChangeLoggable() && !Objects.equals( oldValue, newValue ) )
                {
                    eventLogWrapper.log( UsersAndGroupsEventLog.GroupDataChanged, groupID,
                                         UsersAndGroups.getFullGroupDisplayName( currentGroup ), field.getKey() );
                }
            }
        }
    }

    /**
     * @see UserGroupManager#updateGroupMembers(GUID, Map, Map)
     */
    @Override
    public void updateGroupMembers( @Nonnull GUID groupID,
                                    @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> membersToAdd,
                                    @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> membersToRemove )
    {
        throwIfNull( groupID, "groupID" );

        awaitInitialization();
        UserGroupInfo newGroup;

        try
        {
            writeLock.lock();
            UserGroupInfo currentGroup = groupInfoCache.get( groupID );
            requireGroupExists( currentGroup, groupID );

            // Restriction and membership-type checks run under the write lock against the stored
            // group's type, so membership types outside the type's allowed set are rejected before
            // anything is written.
            GroupTypeDef groupTypeDef = getGroupTypeDef( currentGroup.getType() );
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) )
            {
                throw new IllegalArgumentException( String.format(
                    "membership data of group with ID \"%s\" can not be edited due to definition of its type",
                    groupID ) );
            }
            Set<MembershipType> allowedMemberTypes = groupTypeDef.getMembershipTypes();
            checkMembershipMap( membersToAdd, "map \"membersToAdd\"", allowedMemberTypes );
            checkMembershipMap( membersToRemove, "map \"membersToRemove\"", allowedMemberTypes );

            // Only adding members needs an active group; removals alone still go through on a
            // deactivated group.
            if( !membersToAdd.isEmpty() )
            {
                throwIfGroupDeactivated(groupID);
            }

            // Additions and removals go to the persistence in a single call, and the returned info
            // replaces the cached group.
            newGroup = persistence.updateMembers( groupID, System.currentTimeMillis(), membersToAdd, membersToRemove );
            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;

        }
        finally
        {
            writeLock.unlock();
        }

        listeners.dispatchEvent( el -> {
            try
            {
                // Listeners receive read-only copies of both maps holding read-only views of the
                // sets, so they cannot modify the caller's maps or sets.
                el.groupMembersUpdated( newGroup,
                                        Collections.unmodifiableMap( membersToAdd.entrySet().stream()
                                            .collect( Collectors.toMap( Map.Entry::getKey,
                                                entry -> Collections.unmodifiableSet( entry.getValue() ) ) ) ),
                                        Collections.unmodifiableMap( membersToRemove.entrySet().stream()
                                            .collect( Collectors.toMap( Map.Entry::getKey,
                                                entry -> Collections.unmodifiableSet( entry.getValue() ) ) ) ) );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );

        // A user present in both maps counts as neither added nor removed for the event log.
        // Example: user U only in membersToAdd logs GroupMemberAdded; U in both maps logs nothing.
        for( GUID userID : membersToAdd.keySet() )
        {
            if( !membersToRemove.containsKey( userID ) )
            {
                eventLogWrapper.log( UsersAndGroupsEventLog.GroupMemberAdded, groupID,
                                     UsersAndGroups.getFullGroupDisplayName( newGroup ), userID.toString() );
            }
        }
        for( GUID userID : membersToRemove.keySet() )
        {
            if( !membersToAdd.containsKey( userID ) )
            {
                eventLogWrapper.log( UsersAndGroupsEventLog.GroupMemberRemoved, groupID,
                                     UsersAndGroups.getFullGroupDisplayName( newGroup ), userID.toString() );
            }
        }
    }

    /**
     * @see UserGroupManager#updateUserGroupMembership(GUID, Map, Map)
     */
    @Override
    public void updateUserGroupMembership( @Nonnull GUID userID,
                                           @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> groupsToAddUserTo,
                                           @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> groupsToRemoveUserFrom )
    {
        throwIfNull( userID, "userAccountID" );
        // Membership types are not checked against any type definition here (null allowedTypes);
        // updateGroupMembers does that for each group.
        checkMembershipMap( groupsToAddUserTo, "map \"groupsToAddUserTo\"", null );
        checkMembershipMap( groupsToRemoveUserFrom, "map \"groupsToRemoveUserFrom\"", null );
        awaitInitialization();

        try
        {
            // The write lock is held across all per-group updates; updateGroupMembers takes it
            // again reentrantly, and its listener dispatch and logging run while this outer lock
            // is still held.
            writeLock.lock();

            // Every group that receives an addition is checked for deactivation before any group
            // is changed; unknown IDs pass this check.
            Iterator<GUID> it = groupsToAddUserTo.keySet().iterator();
            while( it.hasNext() )
            {
                GUID groupID = it.next();
                throwIfGroupDeactivated(groupID);
            }

            // The union of both key sets gives one updateGroupMembers call per group, carrying
            // that group's additions and removals together.
            Set<GUID> targetGroups = new HashSet<>( groupsToAddUserTo.keySet() );
            targetGroups.addAll( groupsToRemoveUserFrom.keySet() );

            for( GUID groupID : targetGroups )
            {
                Set<MembershipType> membership;

                membership = groupsToAddUserTo.get( groupID );
                Map<GUID, Set<MembershipType>> membersToAdd = new HashMap<>();
                if( membership != null )
                {
                    membersToAdd.put( userID, membership );
                }

                membership = groupsToRemoveUserFrom.get( groupID );
                Map<GUID, Set<MembershipType>> membersToRemove = new HashMap<>();
                if( membership != null )
                {
                    membersToRemove.put( userID, membership );
                }

                updateGroupMembers( groupID, membersToAdd, membersToRemove );
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#updateGroupPermissions(GUID, Set, Set)
     */
    @Override
    public void updateGroupPermissions( @Nonnull GUID groupID,
                                        @Nonnull Set<@Nonnull Permission> permissionsToAdd,
                                        @Nonnull Set<@Nonnull Permission> permissionsToRemove )
    {
        throwIfNull( groupID, "groupID" );
        // Both sets are rejected when they are null or contain null.
        UsersAndGroups.throwIfNullOrContainsNull( permissionsToAdd, "set \"permissionsToAdd\"" );
        UsersAndGroups.throwIfNullOrContainsNull( permissionsToRemove, "set \"permissionsToRemove\"" );
        // Keeps only additions whose key resolves through Permission.valueOf; the others are
        // dropped without an error. Removals are not filtered, so a permission whose key no longer
        // resolves can still be removed.
        Predicate<Permission> existsPermission = p -> {
            try
            {
                Permission.valueOf( p.getKey() );
                return true;
            }
            catch( IllegalArgumentException e )
            {
                return false;
            }
        };
        permissionsToAdd = permissionsToAdd.stream().filter( existsPermission ).collect( Collectors.toSet() );

        awaitInitialization();
        UserGroupInfo newGroup;

        try
        {
            writeLock.lock();
            UserGroupInfo currentGroup = groupInfoCache.get( groupID );
            requireGroupExists( currentGroup, groupID );
            throwIfGroupDeactivated(groupID);

            GroupTypeDef groupTypeDef = getGroupTypeDef( currentGroup.getType() );
            if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing ) )
            {
                throw new IllegalArgumentException( String.format(
                    "permissions of group with ID \"%s\" can not be edited due to definition of its type", groupID ) );
            }

            // The resulting set is computed only to detect a no-op. Example: current {A}, add {A},
            // remove {} gives {A}, so the method returns without writing, notifying or logging.
            Set<Permission> permissions = new HashSet<>( currentGroup.getPermissions() );
            permissions.addAll( permissionsToAdd );
            permissions.removeAll( permissionsToRemove );

            if( permissions.equals( currentGroup.getPermissions() ) )
            {
                return; // no change
            }

            // The persistence receives permission keys as strings, not the permission objects.
            Set<String> keysToAdd = permissionsToAdd.stream().map( Permission::getKey ).collect( Collectors.toSet() );
            Set<String> keysToRemove =
                permissionsToRemove.stream().map( Permission::getKey ).collect( Collectors.toSet() );

            newGroup = persistence.updatePermissions( groupID, System.currentTimeMillis(), keysToAdd, keysToRemove );

            groupInfoCache.put( groupID, newGroup );
            searchDataCache.groupUpdated( currentGroup, newGroup );
            descendantsCache = null;
        }
        finally
        {
            writeLock.unlock();
        }

        listeners.dispatchEvent( el -> {
            try
            {
                el.groupDataUpdated( newGroup );
            }
            catch( Exception ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );

        // The logged sets are the filtered additions and the removals as given, even when some of
        // them did not change the stored permissions.
        if( permissionsToAdd.size() > 0 )
        {
            eventLogWrapper.log( UsersAndGroupsEventLog.GroupPermissionsAdded, groupID,
                                 UsersAndGroups.getFullGroupDisplayName( newGroup ), permissionsToAdd );
        }
        if( permissionsToRemove.size() > 0 )
        {
            eventLogWrapper.log( UsersAndGroupsEventLog.GroupPermissionsRemoved, groupID,
                                 UsersAndGroups.getFullGroupDisplayName( newGroup ), permissionsToRemove );
        }
    }

    /**
     * @see UserGroupManager#removeUserFromAllGroups(GUID)
     */
    @Override
    public void removeUserFromAllGroups( @Nonnull GUID userID )
    {
        throwIfNull( userID, "userAccountID" );

        awaitInitialization();

        try
        {
            writeLock.lock();
            // Group IDs are collected from the cached memberships first, and then each group is
            // updated; holding the write lock here lets the nested calls take it again
            // reentrantly. Membership reported by the authentication provider is not consulted.
            // removeUserFromGroup is called with no membership types, so each update maps the user
            // to an empty set.
            Set<GUID> currentGroups = findGroupIdsOfMember( userID );
            for( GUID groupID : currentGroups )
            {
                removeUserFromGroup( userID, groupID );
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#getAllGroupDisplayNames()
     */
    @Override
    public @Nonnull Map<String, String> getAllGroupDisplayNames()
    {
        // Does not wait for initialisation; during startup it covers whatever groups are already
        // cached.
        try
        {
            readLock.lock();
            // The builder maps each group's key to its full display name, deactivated groups
            // included; the cache's mutation count is handed to DisplayableMapCache together with
            // this manager.
            return DisplayableMapCache.getMap( () -> {
                HashMap<String, String> groupNames = new HashMap<String, String>();
                for( UserGroupInfo info : groupInfoCache.values() )
                {
                    String displayName = UsersAndGroups.getFullGroupDisplayName( info );
                    groupNames.put( info.getKey(), displayName );
                }
                return groupNames;
            }, this, groupInfoCache.getMutationCount() );
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#getAllGroups()
     */
    @Override
    public @Nonnull Set<@Nonnull UserGroupInfo> getAllGroups()
    {
        return collectGroups( false );
    }

    /**
     * @see UserGroupManager#getAllGroupsIncludingDeactivated()
     */
    @Override
    public @Nonnull Set<@Nonnull UserGroupInfo> getAllGroupsIncludingDeactivated()
    {
        return collectGroups( true );
    }

    /**
     * Authentication groups are collected separately and returned as copies whose membership comes
     * from the authentication provider; all other groups are returned as cached.
     */
    private @Nonnull Set<@Nonnull UserGroupInfo> collectGroups( boolean includeDeactivated )
    {
        awaitInitialization();

        try
        {
            readLock.lock();
            Set<UserGroupInfo> result = new HashSet<>();
            Set<UserGroupInfo> authGroups = new HashSet<>();
            forEachGroup( group -> {
                if( group.isActive() || includeDeactivated )
                {
                    if( group.isAuthenticationGroup() )
                    {
                        authGroups.add( group );
                    }
                    else
                    {
                        result.add( group );
                    }
                }
            } );
            result.addAll(
                authGroups.stream().map( this::withAuthGroupMembers ).collect( Collectors.toSet() ) );
            return result;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#getGroups(GroupType)
     */
    @Override
    public @Nonnull Set<@Nonnull UserGroupInfo> getGroups( @Nonnull GroupType groupType )
    {
        return getGroupsOfType( groupType, false );
    }

    /**
     * @see UserGroupManager#getGroupsIncludingDeactivated(GroupType)
     */
    @Override
    public @Nonnull Set<@Nonnull UserGroupInfo> getGroupsIncludingDeactivated( @Nonnull GroupType groupType )
    {
        return getGroupsOfType( groupType, true );
    }

    private @Nonnull Set<@Nonnull UserGroupInfo> getGroupsOfType( @Nonnull GroupType groupType,
                                                                  boolean includeDeactivated )
    {
        throwIfNull( groupType, "groupType" );
        awaitInitialization();

        try
        {
            readLock.lock();
            // Called only for its check: an unsupported type throws IllegalArgumentException.
            getGroupTypeDef( groupType );
            Set<UserGroupInfo> result = new HashSet<>();
            forEachGroup( group -> {
                if( group.getType().equals( groupType ) && (group.isActive() || includeDeactivated) )
                {
                    result.add( group );
                }
            } );
            // Only the authentication type has its members filled in; for any other type the
            // matching cached groups are returned as they are.
            if( !UsersAndGroups.GROUPTYPE_AUTH.equals( groupType ) )
            {
                return result;
            }
            else
            {
                return result.stream().map( this::withAuthGroupMembers ).collect( Collectors.toSet() );
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Returns a copy whose membership is the list of member IDs the provider gives for the group's
     * name; the copy is not stored in the cache.
     */
    private UserGroupInfo withAuthGroupMembers( UserGroupInfo authGroupInfo )
    {
        return authGroupInfo.copyWith( new UserGroupMembership(
            authMembersProvider.getAuthGroupMemberIDs( authGroupInfo.getName() ) ) );
    }

    /**
     * Builds, or returns from the cache, a map from each group ID to the groups below it in the
     * tree. Groups that have members of their own are left out as entries, though their IDs can
     * still be keys for their own children.
     */
    private @Nonnull HashMap<GUID, Set<UserGroupInfo>> getChildGroupsByParent()
    {
        // The field is read into a local once, so a concurrent reset of the field cannot make the
        // result null partway through.
        HashMap<GUID, Set<UserGroupInfo>> descendants = descendantsCache;
        if( descendants == null )
        {
            descendants = new HashMap<>();
            // Insert direct parent -> child relation.
            for( UserGroupInfo group : groupInfoCache.values() )
            {
                GUID parentID = group.getParentID();
                if( parentID != null )
                {
                    // groups with own members are excluded from the children cache
                    if (!group.hasMembers()) {
                        Set<UserGroupInfo> childSet = descendants.get( parentID );
                        if (childSet == null) {
                            descendants.put(parentID, childSet = new HashSet<UserGroupInfo>());
                        }
                        childSet.add(group);
                    }
                }
            }
            // Add child of every child into the parent set.
            for( Set<UserGroupInfo> children : descendants.values() )
            {
                // The second pass merges each child's set into its parent's set; iterating over a
                // copy lets the set grow while it is walked. Example: A over B over C gives
                // {A:{B}, B:{C}}, and the merge turns A's set into {B, C}.
                for( UserGroupInfo child : new HashSet<>( children ) )
                {
                    Set<UserGroupInfo> grandChildren = descendants.get( child.getID() );
                    if( grandChildren != null )
                    {
                        children.addAll( grandChildren );
                    }
                }
            }

            // The finished map is kept for later calls and dropped by every mutating method.
            descendantsCache = descendants;
        }
        return descendants;
    }

    /**
     * @see UserGroupManager#getGroupsForUser(GUID, boolean, boolean)
     */
    @Override
    public @Nonnull Set<@Nonnull UserGroupInfo> getGroupsForUser( @Nonnull GUID userID, boolean includeDeactivated,
                                                                  boolean includeParents )
    {
        throwIfNull( userID, "userAccountID" );

        awaitInitialization();
        try
        {
            readLock.lock();
            // Direct memberships come from the cached groups; authentication groups that the
            // provider reports for the user are added by matching their keys against the cached
            // groups.
            Set<GUID> userGroups = findGroupIdsOfMember( userID );
            Set<UserGroupKey> authGroupsForUSer = authMembersProvider.getAuthGroupsForUser( userID );
            addGroupIdsByKeys( userGroups, authGroupsForUSer );
            HashMap<GUID, Set<UserGroupInfo>> childGroupsByParent = getChildGroupsByParent();
            Set<UserGroupInfo> result = new HashSet<>();
            for( GUID group : userGroups )
            {
                UserGroupInfo groupInfo = groupInfoCache.get( group );
                // Unknown IDs are skipped, and so are deactivated groups unless includeDeactivated
                // is set.
                if( groupInfo == null || !groupInfo.isActive() && !includeDeactivated )
                {
                    continue;
                }
                if( groupInfo.isAuthenticationGroup() )
                {
                    groupInfo = withAuthGroupMembers( groupInfo );
                }

                result.add( groupInfo );
                // includeParents adds the groups filed under this group in the descendant map,
                // that is, groups below it without members of their own, filtered by the same
                // active rule.
                if( includeParents )
                {
                    Set<UserGroupInfo> childGroups = childGroupsByParent.get( group );
                    if( childGroups != null )
                    {
                        result.addAll( childGroups.stream().filter( g -> g.isActive() || includeDeactivated ).collect(
                            Collectors.toSet() ) );
                    }
                }
            }
            // every non-temporary user account belongs to the all users group
            UserAccount userAccount = UserManager.getInstance().getUserAccount( userID );
            // The all-users group is added for any non-temporary account even if it is deactivated
            // and includeDeactivated is false; unknown user IDs do not get it.
            if( userAccount != null && !userAccount.getAccountType().equals( UserAccountType.Temp ) )
            {
                UserGroupInfo allUserGroup = groupInfoCache.get( UsersAndGroups.GROUPID_ALLUSERS );
                if( allUserGroup != null )
                {
                    result.add( allUserGroup );
                }
            }
            return result;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Scans every cached group, so the cost grows with the number of groups; the result set is
     * presized to the cache size.
     */
    private @Nonnull Set<GUID> findGroupIdsOfMember( GUID userID )
    {
        Set<GUID> userGroups = new HashSet<>( groupInfoCache.size() );
        for( UserGroupInfo groupInfo : groupInfoCache.values() )
        {
            if( groupInfo.hasMember( userID ) )
            {
                userGroups.add( groupInfo.getID() );
            }
        }
        return userGroups;
    }

    /**
     * Adds the IDs of cached groups whose key is in the given set; keys with no cached group are
     * ignored.
     */
    private void addGroupIdsByKeys( @Nonnull Set<GUID> groupIds, @Nonnull Set<UserGroupKey> authGroupsForUSer )
    {
        for( UserGroupInfo groupInfo : groupInfoCache.values() )
        {
            if( authGroupsForUSer.contains( groupInfo.getGroupKey() ) )
            {
                groupIds.add( groupInfo.getID() );
            }
        }
    }

    /**
     * @see UserGroupManager#getGroup(GUID)
     */
    @Override
    public @Nullable UserGroupInfo getGroup( @Nonnull GUID groupID )
    {
        throwIfNull( groupID, "groupID" );

        awaitInitialization();
        try
        {
            readLock.lock();
            UserGroupInfo groupInfo = groupInfoCache.get( groupID );
            // Authentication groups are returned as copies holding the provider's members; other
            // groups, and null for an unknown ID, come straight from the cache.
            if( groupInfo == null || !groupInfo.isAuthenticationGroup() )
            {
                return groupInfo;
            }
            else
            {
                return withAuthGroupMembers( groupInfo );
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#getGroup(String, GroupType)
     */
    @Override
    public @Nullable UserGroupInfo getGroup( @Nonnull String groupName, @Nonnull GroupType groupType )
    {
        throwIfNull( groupType, "groupType" );
        // A lookup by name needs unique names, so types that allow duplicates are refused. This
        // check runs before the initialisation wait, because groupTypeDefs is filled synchronously
        // in init.
        if( getGroupTypeDef( groupType ).allowsNonUniqueNames() )
        {
            throw new UnsupportedOperationException(
                "this method does not work with groups of types that allow nonUnique names" );
        }

        awaitInitialization();
        try
        {
            readLock.lock();
            // Deactivated groups are included, and the first group with a matching key is
            // returned.
            return findGroupByName( groupName, groupType );
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * @see UserGroupManager#registerListener(UserGroupEventListener)
     */
    @Override
    public void registerListener( @Nonnull UserGroupEventListener listener )
    {
        // Registration does not wait for initialisation.
        listeners.registerListener( listener );
    }

    /**
     * @see UserGroupManager#unregisterListener(UserGroupEventListener)
     */
    @Override
    public void unregisterListener( @Nonnull UserGroupEventListener listener )
    {
        listeners.unregisterListener( listener );
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull List<UserGroupField<?>> getAllFields()
    {
        // Returns the unmodifiable list stored by init, through a raw cast.
        return (List)groupFields;
    }

    @Override
    public UserGroupField<Object> getField( @Nonnull String key )
    {
        // Keys are compared case-insensitively; the result is null when no field matches.
        for( UserGroupField<Object> field : groupFields )
        {
            if( field.getKey().equalsIgnoreCase( key ) )
            {
                return field;
            }
        }
        return null;
    }

    @Override
    public @Nonnull
    SearchResult<GUID> search( @Nonnull String query,
                                  @Nonnull List<SearchExpression> additionalFilters,
                                  @Nonnull List<SearchExpression> boostingFilters,
                                  int samplesPerPage,
                                  @Nullable SearchID searchID )
    {
        // Arguments are checked before the wait, so invalid calls fail even during startup; the
        // search then runs under the read lock, so no mutation holding the write lock runs at the
        // same time.
        checkSearchArguments( query, additionalFilters,
                              boostingFilters, samplesPerPage );
        awaitInitialization();
        try
        {
            readLock.lock();
            // getSearchEngineAfterInit waits again, and that wait returns at once when the latch
            // is already open.
            return getSearchEngineAfterInit().search( query, additionalFilters, boostingFilters, samplesPerPage,
                                                      searchID );
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public @Nonnull
    SearchResult<GUID> search( @Nonnull String query,
                                  @Nonnull List<SearchExpression> additionalFilters,
                                  @Nonnull List<SearchExpression> boostingFilters,
                                  int maximumResultSize,
                                  @Nullable SearchID searchID,
                                  @Nonnull Set<SearchTag> tags,
                                  @Nullable List<TokenMatcher<GUID>> tokenMatcher )
    {
        checkSearchArguments( query, additionalFilters,
                              boostingFilters, maximumResultSize );
        awaitInitialization();
        try
        {
            readLock.lock();
            // Same as the paged search, with search tags and optional token matchers passed
            // through to the engine.
            return getSearchEngineAfterInit().search( query, additionalFilters, boostingFilters, maximumResultSize,
                                                      searchID, tags, tokenMatcher );
        }
        finally
        {
            readLock.unlock();
        }

    }

    private void checkSearchArguments( String query, List<SearchExpression> additionalFilters,
                                       List<SearchExpression> boostingFilters,
                                       int maximumResultSize )
    {
        if( query == null )
        {
            throw new IllegalArgumentException( "phrase must not be null" );
        }
        if( additionalFilters == null )
        {
            throw new IllegalArgumentException( "list of additional expressions must not be null" );
        }
        if( boostingFilters == null )
        {
            throw new IllegalArgumentException( "list of boosting expressions must not be null" );
        }
        // Zero and negative sizes are rejected; for the paged search this check applies to
        // samplesPerPage.
        if( maximumResultSize <= 0 )
        {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }
    }

    /**
     * @see UserGroupManager#getSearchEngine()
     */
    @Override
    public @Nonnull IndexSearchEngine<GUID> getSearchEngine()
    {
        // Waits for initialisation but takes no lock, so the caller works on the engine directly.
        return getSearchEngineAfterInit().getSearchEngine();
    }

    /**
     * @param groupType the group type
     * @return the associated group type definition
     * @throws IllegalArgumentException in case the group type is not supported
     */
    private @Nonnull GroupTypeDef getGroupTypeDef( @Nonnull GroupType groupType )
    {
        // Types are looked up by name, so two GroupType objects with equal names resolve to the
        // same definition.
        GroupTypeDef groupTypeDef = groupTypeDefs.get( groupType.getName() );
        if( groupTypeDef == null )
        {
            throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );
        }
        return groupTypeDef;
    }

    /**
     * Checks keys and value sets for null and, when allowedTypes is given, that every membership
     * type is allowed. Example: allowed {A} and value {A, B}: removing the allowed types leaves
     * {B}, so it throws and names B.
     */
    private void checkMembershipMap( Map<GUID, Set<MembershipType>> membershipMap, String info,
                                     @Nullable Set<MembershipType> allowedTypes )
    {
        throwIfNull( membershipMap, info );

        for( GUID key : membershipMap.keySet() )
        {
            if( key == null )
            {
                throw new IllegalArgumentException(
                    String.format( "%s must not contain null elements: key=\"%s\"", info, membershipMap.keySet() ) );
            }
            Set<MembershipType> valueSet = membershipMap.get( key );
            if( valueSet == null || valueSet.contains( null ) )
            {
                String msg = String.format( "%s must not contain null elements: key=\"%s\", value=\"%s\"", info, key,
                                            valueSet );
                throw new IllegalArgumentException( msg );
            }
            if( allowedTypes != null )
            {
                Set<MembershipType> remembered = new HashSet<>( valueSet );
                remembered.removeAll( allowedTypes );
                if( !remembered.isEmpty() )
                {
                    String msg = String.format( "%s must not contain elements with invalid membership types: " +
                                                    "key=\"%s\", value=\"%s\", invalid=\"%s\"", info, key, valueSet,
                                                remembered );
                    throw new IllegalArgumentException( msg );
                }
            }
        }
    }

    private void throwIfNull( Object obj, String info )
    {
        if( obj == null )
        {
            throw new IllegalArgumentException( info + " must not be null" );
        }
    }

    /**
     * Existence check used by the mutators; an unknown ID produces a localised error message.
     */
    private static void requireGroupExists( @Nullable UserGroupInfo groupInfo, @Nonnull GUID groupID )
    {
        if( groupInfo == null )
        {
            throw new IllegalArgumentException(
                UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
        }
    }

    /**
     * An unknown ID passes; callers that need the group to exist check that separately with
     * requireGroupExists.
     */
    private void throwIfGroupDeactivated(@Nonnull GUID groupID)
    {
        UserGroupInfo groupInfo = groupInfoCache.get( groupID );
        if (groupInfo != null && !groupInfo.isActive())
        {
            throw new IllegalArgumentException(
                UsersAndGroups.MSG.getMsg( "error.groupIsDeactivated", groupID ) );
        }
    }

    /**
     * Reset the groups and build a default structure.
     *
     * @throws IOException on error
     */
    @Override
    public void hardReset() throws IOException
    {
        // Applies only with file system persistence; with any other persistence the call does
        // nothing.
        if( persistence instanceof FileSystemUserGroupPersistence)
        {
            FileSystemUserGroupPersistence fsPersistence = (FileSystemUserGroupPersistence)persistence;
            try
            {
                writeLock.lock();
                // The cache and the descendant map are dropped and reloaded from the persistence
                // under the write lock, and predefined groups that are not found are recreated.
                // The index is then rebuilt asynchronously through the recovery-enabled manager
                // instance.
                groupInfoCache.clear();
                descendantsCache = null;

                loadGroupsFromPersistence();
                createPredefinedGroups();

                UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                userGroupManager.getSearchEngine().reIndexAsync();
            }
            finally
            {
                writeLock.unlock();
            }
        }
    }

    /**
     * Map which counts the calls of put and remove.
     *
     * @param <K> the kind of the key
     * @param <V> the kind of the value
     */
    private static class UserGroupInfoMap<K, V> extends ConcurrentHashMap<K, V>
    {

        /**
         * Counts each put and each remove call whether or not the map actually changed; replacing
         * an existing entry counts too.
         */
        private int mutationCount;

        /**
         * Get the mutation count.
         *
         * @return the mutation count
         */
        int getMutationCount()
        {
            return mutationCount;
        }

        @Override
        public V put( K key, V value )
        {
            mutationCount++;
            return super.put( key, value );
        }

        @Override
        public V remove( Object key )
        {
            mutationCount++;
            return super.remove( key );
        }
    }
}
