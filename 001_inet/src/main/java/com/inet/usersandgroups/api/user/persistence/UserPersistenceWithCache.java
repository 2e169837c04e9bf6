/*
 * Wraps another UserPersistence and keeps UserAccount objects in an in-memory map keyed by account
 * GUID, so repeated loads can skip the delegate. Each write goes to the delegate first and only
 * afterwards puts or removes the cache entry, so a delegate call that throws leaves the cache
 * unchanged. Batch loads combine cache hits with a single delegate load for the rest and return
 * them in the requested order. Binary data is never cached; reads, writes and deletes of it are
 * serialized per account and file name through a server lock.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.user.persistence.PersistenceKey2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This will add a cache to an existing {@link UserPersistence}.
 * 
 */
public class UserPersistenceWithCache implements UserPersistence
{
    /**
     * Holds the accounts last loaded or written through this wrapper; entries are subject to the
     * age limit passed to the constructor.
     */
    private final MemoryStoreMap<GUID, UserAccount> cache;

    /**
     * The delegate
     */
    private final UserPersistence delegate;

    /**
     * Initializes the instance with the given instance as delegate.
     * 
     * @param delegate the instance to extend with a cache (not null)
     */
    public UserPersistenceWithCache( UserPersistence delegate )
    {
        // Uses an age limit of 3600 for cache entries, interpreted by MemoryStoreMap.
        this( delegate, 3600 );
    }

    private UserPersistenceWithCache( UserPersistence delegate, int maxCacheAge )
    {
        if( delegate == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        // Rejects stacking a second cache layer, so at most one cached copy of an account exists
        // in this chain.
        if( delegate instanceof UserPersistenceWithCache )
        {
            throw new IllegalArgumentException( "duplicate persistence cache" );
        }
        this.delegate = delegate;
        this.cache = new MemoryStoreMap<>( maxCacheAge, true );

        DynamicExtensionManager extensionManager = DynamicExtensionManager.getInstance();
        // When the registered UserField extensions change, every cached account is dropped so
        // later loads go to the delegate again.
        extensionManager.registerListener( UserField.class, dynamicList -> hardReset() );
    }

    @Override
    public void init()
    {
        delegate.init();

    }

    @Override
    public UserAccount saveNew( GUID accountID, UserAccountType accountType, long lastModified, long lastAccess,
                                boolean active, MutableUserData userData )
    {
        UserAccount result = delegate.saveNew( accountID, accountType, lastModified, lastAccess, active, userData );
        // The entry is stored under the ID of the returned account, not under the accountID
        // argument.
        cache.put( result.getID(), result );
        return result;
    }

    @Override
    public UserAccount updateData( GUID userID, long lastModified, MutableUserData userData )
    {
        UserAccount result = delegate.updateData( userID, lastModified, userData );
        cache.put( userID, result );
        return result;
    }

    @Override
    public void removeData( GUID accountID, List<UserField<?>> fields )
    {
        // The delegate runs first; if it throws, the cached entry stays as it was.
        delegate.removeData( accountID, fields );

        // remove from cache
        cache.remove( accountID );
    }

    @Override
    public UserAccount updateLoginSettings( GUID userID, long time, List<LoginSettings> loginEntriesToAdd,
                                            List<LoginSettings> loginEntriesToRemove )
    {
        UserAccount result = delegate.updateLoginSettings( userID, time, loginEntriesToAdd, loginEntriesToRemove );
        cache.put( userID, result );
        return result;
    }

    @Override
    public UserAccount updatePermissions( GUID userID, long time, Set<String> permissionsToAdd,
                                          Set<String> permissionsToRemove )
    {
        UserAccount result = delegate.updatePermissions( userID, time, permissionsToAdd, permissionsToRemove );
        cache.put( userID, result );
        return result;
    }

    @Override
    public UserAccount setAccountActive( GUID account, long actionTime, boolean newActive )
    {
        UserAccount result = delegate.setAccountActive( account, actionTime, newActive );
        cache.put( account, result );
        return result;
    }

    @Override
    public UserAccount setLastModified( GUID account, long time )
    {
        UserAccount result = delegate.setLastModified( account, time );
        cache.put( account, result );
        return result;
    }

    @Override
    public UserAccount setLastAccess( GUID account, long time )
    {
        UserAccount result = delegate.setLastAccess( account, time );
        cache.put( account, result );
        return result;
    }

    @Override
    public void delete( GUID accountID )
    {
        delegate.delete( accountID );

        // remove from cache
        cache.remove( accountID );
    }

    @Override
    public void deleteAll()
    {
        delegate.deleteAll();

        // clear cache
        cache.clear();
    }

    @Override
    public UserAccount load( GUID accountID )
    {
        // A cache hit returns without calling the delegate; a null from the delegate is not
        // cached, so an unknown ID is looked up in the delegate on every call.
        UserAccount userAccount = cache.get( accountID );
        if( userAccount != null )
        {
            return userAccount;
        }

        userAccount = delegate.load( accountID );
        if( userAccount != null )
        {
            cache.put( accountID, userAccount );
        }
        return userAccount;
    }

    @Override
    public List<UserAccount> load( List<GUID> accountIDs, int maxNumberOfUserAccounts )
    {
        Map<GUID, UserAccount> idToAccount = new HashMap<>();
        List<GUID> toLoad = new ArrayList<>();

        // try to find accounts in cache
        for( GUID accountID : accountIDs )
        {
            // Stops once enough cache hits are found; later IDs are neither checked nor queued.
            // Example: IDs A, B, C with a maximum of 2 and A, B cached breaks before C, leaving no
            // budget, so the delegate is not called. A maximum of 0 yields an empty list.
            if( idToAccount.size() == maxNumberOfUserAccounts )
            {
                break;
            }

            UserAccount account = cache.get( accountID );
            if( account != null )
            {
                idToAccount.put( accountID, account );
            }
            else
            {
                toLoad.add( accountID );
            }
        }

        // load not cached accounts from delegate
        int maxNumberOfLoadAccounts = maxNumberOfUserAccounts - idToAccount.size();
        // The delegate gets only the remaining budget. Example: a maximum of 5 with 2 cache hits
        // and 4 uncached IDs asks the delegate for at most 3 accounts.
        if( !toLoad.isEmpty() && maxNumberOfLoadAccounts > 0 )
        {
            List<UserAccount> loadAccounts = delegate.load( toLoad, maxNumberOfLoadAccounts );
            for( UserAccount account : loadAccounts )
            {
                GUID accountID = account.getID();
                idToAccount.put( accountID, account );
                // Delegate results are keyed by their own ID, so toLoad entries the delegate did
                // not return simply stay absent.
                cache.put( accountID, account );
            }
        }

        // return result in same order like accountIDs
        List<UserAccount> result = new ArrayList<>();
        // A second pass restores the order of accountIDs. IDs found in neither the cache nor the
        // delegate are skipped, and an ID listed twice yields its account twice.
        for( GUID accountID : accountIDs )
        {
            UserAccount account = idToAccount.get( accountID );
            if( account != null )
            {
                result.add( account );
            }
        }
        return result;
    }

    @Override
    public Iterator<GUID> getUserAccountIdIterator( @Nullable String filterString )
    {
        return delegate.getUserAccountIdIterator( filterString );
    }

    @Override
    public boolean hasUserDataFor( GUID accountID )
    {
        // A cached entry answers true without asking the delegate.
        return cache.containsKey( accountID ) || delegate.hasUserDataFor( accountID );
    }

    @Override
    public InputStream loadBinaryData( GUID accountId, String fileName )
    {
        // The lock for this account and file stays held until the returned stream is closed, so
        // the caller must close it.
        ServerLock lock = ThreadUtils.getLock( PersistenceKey2.of( accountId, fileName ) );
        InputStream in;
        try
        {
            in = delegate.loadBinaryData( accountId, fileName );
        }
        catch( Throwable e )
        {
            // Releases the lock before rethrowing, because no stream will exist to release it
            // later.
            lock.close();
            throw e;
        }
        if( in == null )
        {
            // With no data there is no stream to close, so the lock is released here.
            lock.close();
            return null;
        }
        // Closing the wrapper releases the lock in a finally block, even when closing the
        // underlying stream throws.
        return new FilterInputStream( in )
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    super.close();
                }
                finally
                {
                    lock.close();
                }
            }
        };
    }

    @Override
    public void saveBinaryData( GUID accountId, String fileName, InputStream inputStream, int size )
    {
        // Holds the same per-file lock for the whole write, so it cannot overlap a read or delete
        // of that file.
        try( @SuppressWarnings("unused")
             ServerLock lock = ThreadUtils.getLock( PersistenceKey2.of( accountId, fileName ) ) )
        {
            delegate.saveBinaryData( accountId, fileName, inputStream, size );
        }
    }

    @Override
    public void deleteBinaryData( GUID accountId, String fileName )
    {
        try( @SuppressWarnings("unused")
             ServerLock lock = ThreadUtils.getLock( PersistenceKey2.of( accountId, fileName ) ) )
        {
            delegate.deleteBinaryData( accountId, fileName );
        }
    }

    /**
     * Drops one entry without touching the delegate; the next load of that ID fetches it again.
     */
    void removeFromCache( GUID entryId )
    {
        cache.remove( entryId );
    }

    public void hardReset()
    {
        // Only the in-memory entries are discarded; the delegate's stored data is unaffected.
        cache.clear();
    }

    @Override
    public long getAccountFileSize( GUID accountId )
    {
        return delegate.getAccountFileSize( accountId );
    }

    @Override
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID accountId )
    {
        return delegate.getBinaryDataIterator( accountId );
    }
}
