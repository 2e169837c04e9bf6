/*
 * Stores each user account as one JSON record in a per-account node directory under a users
 * directory, with separate ".binary" entries for binary fields. Every read-modify-write of the
 * record runs under a semaphore obtained for the record's entry and a synchronized block on that
 * semaphore. Inside it, the current UserPersistenceUnit is read, a replacement is built and
 * serialized back. Field values are stored as JSON strings keyed by field key, and buildAccount
 * decodes them into typed values using the field list from UserManager. When PersistenceUtils
 * reports read-only mode, nothing is written, but callers still get the account they would have
 * seen.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadUtils;
import com.inet.thread.ThreadUtils.Semaphore;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.PersistenceUtils;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.persistence.UserPersistenceUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This {@link UserPersistence} implementation saves the data on the local file system using the given
 * {@link PersistenceEntry} object.
 */
public class FileSystemUserPersistence implements UserPersistence {

  /**
   * Maps an account id to its node directory, its JSON data file and the ids found on disk; every
   * per-account method goes through it.
   */
  private final FileSystemPersistenceDirectoryStructure directoryStructure;

  /**
   * Root that holds the data of every account; deleteAll removes it as a whole tree.
   */
  private final PersistenceEntry usersDirectory;

  /**
   * Creates a new instance that will save its data in the given root {@link Persistence} object.
   *
   * @param persistence
   *          the persistence where the data will be saved
   */
  public FileSystemUserPersistence( @Nonnull Persistence persistence ) {
    // Resolves the "usersandgroups/users" sub-path and hands it to the other constructor, so both
    // share one directory layout.
    this( persistence.resolve( "usersandgroups/users" ) );
  }

  /**
   * Creates a new instance that will save its data in the given User Directory.
   *
   * @param usersDir
   *          the persistence where the data will be saved
   */
  public FileSystemUserPersistence( @Nonnull PersistenceEntry usersDir ) {
    this.usersDirectory = usersDir;
    this.directoryStructure = new FileSystemPersistenceDirectoryStructure( usersDir );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount saveNew( GUID id, UserAccountType type, long created, long lastAccessed, boolean active,
                              MutableUserData data ) {

    try {
      if( !PersistenceUtils.isReadOnly() ) {
        // there is no previous record, so the new record is written directly
        byte[] bytes = serializeUnit( type, created, lastAccessed, active, data, Collections.emptyList(),
                                      Collections.emptySet() );
        PersistenceEntry entry = directoryStructure.getJsonDataFile( id );
        // The semaphore returned for this entry is closed by try-with-resources and also used as
        // the monitor; each access to a JSON record in this class uses the same pair of steps.
        try( Semaphore semaphore = lockEntry( entry ) ) {
          synchronized( semaphore ) {
            entry.setBytes( bytes );
          }
        }
      }
      // Built from the given values rather than from the file, with no login settings and no
      // permissions, matching what was serialized; this also runs in read-only mode.
      return UserAccount.create( id, type, created, lastAccessed, data, Collections.emptyList(), Collections.emptySet(),
                                 active );
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * Builds the stored form of a new account. A null value is stored as an explicit null entry only
   * when the field has a non-null default; otherwise the key is left out. For example, a null
   * email (default "") is stored as key "email" with value null, while a null blocking notice
   * (default null) gets no key at all.
   */
  private static byte[] serializeUnit( UserAccountType type, long created, long lastAccessed, boolean active,
                                       MutableUserData data, List<LoginSettings> loginSettings,
                                       Set<String> permissions ) {
    try {
      Set<UserField<Object>> fields = data.getIncludedFields();
      HashMap<String, String> dataMap = new HashMap<>( fields.size() );
      for( UserField<?> field : fields ) {
        Object value = data.get( field );
        if( value != null || field.getDefaultValue() != null ) {
          // Non-null values are JSON-encoded, so a String is stored as a quoted JSON string
          // literal, not as the raw text.
          String valueString = value == null ? null : new Json().toJson( value );
          dataMap.put( field.getKey(), valueString );
        }
      }
      UserPersistenceUnit unit = new UserPersistenceUnit( type, created, lastAccessed, active, dataMap, loginSettings,
                                                          permissions );
      return PersistenceUtils.serialize( unit );
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount updateData( GUID id, long lastModified, MutableUserData userData ) {
    // Merges into the existing field map: only fields included in userData are touched, and other
    // stored keys keep their values. A null value with a null default removes the key instead of
    // storing null.
    return updateUnit( id, oldUnit -> {
      HashMap<String, String> fields = oldUnit.getFields();
      for( UserField<?> field : userData.getIncludedFields() ) {
        Object value = userData.get( field );
        if( value != null || field.getDefaultValue() != null ) {
          String valueString = value == null ? null : new Json().toJson( value );
          fields.put( field.getKey(), valueString );
        } else {
          fields.remove( field.getKey() );
        }
      }
      // The second constructor argument is the modification time; saveNew fills the same position
      // with the creation time.
      return new UserPersistenceUnit( oldUnit.getAccountType(), lastModified, oldUnit.getLastAccess(),
                                      oldUnit.isActive(), fields, oldUnit.getLoginSettings(),
                                      oldUnit.getPermissions() );
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeData( GUID userId, List<UserField<?>> fields ) {
    // Checked before locking or reading, so in read-only mode the record is not even opened.
    if( PersistenceUtils.isReadOnly() ) {
      return;
    }
    PersistenceEntry entry = directoryStructure.getJsonDataFile( userId );
    try {
      try( Semaphore semaphore = lockEntry( entry ) ) {
        synchronized( semaphore ) {
          UserPersistenceUnit persistenceUnit = readUnit( entry );
          HashMap<String, String> dataMap = persistenceUnit.getFields();
          // Sizes are compared before and after removal to see whether any key was present. With
          // stored keys {email, note}, removing [note, telephone] shrinks the map from 2 to 1 and
          // the record is rewritten; removing only [telephone] leaves 2, and the file is not
          // touched.
          int count = dataMap.size();
          for( UserField<?> field : fields ) {
            dataMap.remove( field.getKey() );
          }
          // write new user persistence unit to the file if data was removed
          if( count != dataMap.size() ) {
            // Everything except the field map is copied unchanged, including lastModified, so
            // removing data does not change the modification time.
            byte[] bytes = PersistenceUtils.serialize( new UserPersistenceUnit( persistenceUnit.getAccountType(),
                                                                                persistenceUnit.getLastModified(),
                                                                                persistenceUnit.getLastAccess(),
                                                                                persistenceUnit.isActive(), dataMap,
                                                                                persistenceUnit.getLoginSettings(),
                                                                                persistenceUnit.getPermissions() ) );
            entry.setBytes( bytes );
          }
        }
      }
    } catch( JsonException | IOException e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount updateLoginSettings( GUID id, long lastModified, List<LoginSettings> setToAdd,
                                          List<LoginSettings> setToRemove ) {
    return updateUnit( id, oldUnit -> {
      List<LoginSettings> settings = UserPersistenceUnit.updateLoginSettings( oldUnit.getLoginSettings(), setToAdd,
                                                                              setToRemove );
      return new UserPersistenceUnit( oldUnit.getAccountType(), lastModified, oldUnit.getLastAccess(),
                                      oldUnit.isActive(), oldUnit.getFields(), settings, oldUnit.getPermissions() );
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount updatePermissions( GUID id, long lastModified, Set<String> setToAdd, Set<String> setToRemove ) {
    return updateUnit( id, oldUnit -> {
      // Works on a copy, with additions applied before removals, so a permission in both sets ends
      // up absent. Old {a}, add {b}, remove {b} gives {a}.
      Set<String> permissions = new HashSet<>( oldUnit.getPermissions() );
      permissions.addAll( setToAdd );
      permissions.removeAll( setToRemove );
      return new UserPersistenceUnit( oldUnit.getAccountType(), lastModified, oldUnit.getLastAccess(),
                                      oldUnit.isActive(), oldUnit.getFields(), oldUnit.getLoginSettings(),
                                      permissions );
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount setAccountActive( GUID id, long lastModified, boolean active ) {
    return updateUnit( id, oldUnit -> new UserPersistenceUnit( oldUnit.getAccountType(), lastModified,
                                                               oldUnit.getLastAccess(), active, oldUnit.getFields(),
                                                               oldUnit.getLoginSettings(), oldUnit.getPermissions() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount setLastModified( GUID id, long lastModified ) {
    return updateUnit( id, oldUnit -> new UserPersistenceUnit( oldUnit.getAccountType(), lastModified,
                                                               oldUnit.getLastAccess(), oldUnit.isActive(),
                                                               oldUnit.getFields(), oldUnit.getLoginSettings(),
                                                               oldUnit.getPermissions() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount setLastAccess( GUID id, long lastAccess ) {
    // The only update function here that keeps the stored lastModified; the others overwrite it
    // with the given value.
    return updateUnit( id, oldUnit -> new UserPersistenceUnit( oldUnit.getAccountType(), oldUnit.getLastModified(),
                                                               lastAccess, oldUnit.isActive(), oldUnit.getFields(),
                                                               oldUnit.getLoginSettings(), oldUnit.getPermissions() ) );
  }

  /**
   * Updates the persistence unit by first retrieving it locked by the {@link ThreadUtils} mechanism and then applying
   * the delivered function to update the unit and save that to the local file system.
   *
   * @param id
   *          the id of the unit that should be updated
   * @param updateFunction
   *          the function that updates the unit
   * @return a new {@link UserAccount} instance representing the updated account
   */
  private UserAccount updateUnit( GUID id,
                                  Function<UserPersistenceUnit, UserPersistenceUnit> updateFunction ) {
    PersistenceEntry entry = directoryStructure.getJsonDataFile( id );
    try {
      try( Semaphore semaphore = lockEntry( entry ) ) {
        synchronized( semaphore ) {
          UserPersistenceUnit persistenceUnit = readUnit( entry );
          // The function runs while the lock is held, so reading, changing and writing form one
          // step per account against other locked sections.
          persistenceUnit = updateFunction.apply( persistenceUnit );
          // In read-only mode the changed unit is only used to build the returned account and is
          // lost afterwards.
          if( !PersistenceUtils.isReadOnly() ) {
            byte[] bytes = PersistenceUtils.serialize( persistenceUnit );
            entry.setBytes( bytes );
          }
          // Builds the result from the unit in memory rather than reading the file again.
          return buildAccount( id, UserManager.getAllFields(), persistenceUnit );
        }
      }
    } catch( JsonException | IOException e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * JSON or IO failures, including those raised while opening or closing the stream, are logged,
   * and createReplacementForCorruptedData is returned. Callers therefore get a unit instead of an
   * exception for unreadable records.
   */
  private UserPersistenceUnit readUnit( PersistenceEntry entry )
    throws IOException {
    try( Reader reader = new EncodedReader( entry.getInputStream() ) ) {
      return new Json().fromJson( reader, UserPersistenceUnit.class );
    } catch( JsonException | IOException e ) {
      UsersAndGroups.LOGGER.error( "Could not read persisted user data: " + entry );
      UsersAndGroups.LOGGER.error( e );
      return UserPersistenceUnit.createReplacementForCorruptedData();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete( GUID id ) {
    // Deletes the account's whole node directory tree, which holds both the JSON record and its
    // ".binary" entries.
    directoryStructure.getNodeDirectory( id ).deleteTree();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteAll() {
    try {
      usersDirectory.deleteTree();
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserAccount load( GUID id ) {
    PersistenceEntry entry = directoryStructure.getJsonDataFile( id );
    // A missing record yields null without taking the lock.
    if( !entry.exists() ) {
      return null;
    }
    try {
      try( Semaphore semaphore = lockEntry( entry ) ) {
        synchronized( semaphore ) {
          UserPersistenceUnit persistenceUnit = readUnit( entry );
          return buildAccount( id, UserManager.getAllFields(), persistenceUnit );
        }
      }
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * Loads the accounts one after another; the file system implementation does not benefit from batched loading.
   */
  @Override
  public List<UserAccount> load( List<GUID> ids, int limit ) {
    // The limit is checked before each load, and ids without a record are skipped and do not
    // count. With ids [a, b, c], limit 2 and no record for b, the loop loads a, gets null for b,
    // loads c, and returns [a, c]. A limit of 0 returns an empty list before any load.
    List<UserAccount> result = new ArrayList<>();
    for( GUID id : ids ) {
      if( result.size() == limit ) {
        return result;
      }
      UserAccount account = load( id );
      if( account != null ) {
        result.add( account );
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<GUID> getUserAccountIdIterator( @Nullable String wildcardSuffix ) {
    if( wildcardSuffix != null ) {
      // Appends ".binary" so the suffix matches names built by getBinaryEntry; "photo" becomes
      // "photo.binary". Null is passed on unchanged, which is how the interface's no-argument
      // variant asks for every account.
      wildcardSuffix += ".binary";
    }
    return directoryStructure.getNodeIdIterator( wildcardSuffix );
  }

  @Override
  public InputStream loadBinaryData( GUID id, String fieldKey ) {
    PersistenceEntry entry = getBinaryEntry( id, fieldKey );
    if( !entry.exists() ) {
      // A missing binary entry yields null rather than an empty stream.
      return null;
    }
    try {
      // The open stream is handed to the caller, who must close it.
      return entry.getInputStream();
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  @Override
  public void saveBinaryData( GUID id, String key, InputStream stream, int dataSize ) {
    PersistenceEntry entry = getBinaryEntry( id, key );
    try {
      if( !PersistenceUtils.isReadOnly() ) {
        // In read-only mode the stream is not consumed.
        entry.setInputStream( stream );
      }
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteBinaryData( GUID id, String key ) {
    PersistenceEntry entry = getBinaryEntry( id, key );
    try {
      if( !PersistenceUtils.isReadOnly() ) {
        entry.deleteValue();
      }
    } catch( Exception e ) {
      throw new PersistenceException( e );
    }
  }

  @Override
  public boolean hasUserDataFor( GUID id ) {
    // Only the JSON record counts; binary entries alone do not make this true.
    return directoryStructure.getJsonDataFile( id ).exists();
  }

  private PersistenceEntry getBinaryEntry( GUID id, String fieldKey ) {
    // The key is lower-cased, so "Photo" and "photo" address the same entry "photo.binary".
    return directoryStructure.getNodeDirectory( id ).resolve( fieldKey.toLowerCase() + ".binary" );
  }

  /**
   * Build the account for the given raw data from the persistence.
   *
   * @param userId
   *          the id of the user to build the account for
   * @param fields
   *          the list of fields that should be contained in this account
   * @param deserialized
   *          the raw data values loaded from the persistence
   * @return the assembled user account data
   */
  private UserAccount buildAccount( GUID userId, List<UserField<Object>> fields,
                                    UserPersistenceUnit deserialized ) {
    // Only keys of the given fields are read, so stored keys that match no field are ignored.
    HashMap<String, String> fieldValuesJson = deserialized.getFields();
    Map<UserField<Object>, Object> fieldValues = new HashMap<>();
    for( UserField<Object> field : fields ) {
      String key = field.getKey();
      // Fields with no stored key are left out of the map, while a stored null becomes an explicit
      // null value.
      if( fieldValuesJson.containsKey( key ) ) {
        String json = fieldValuesJson.get( key );
        try {
          // Both a Java null and the JSON literal "null" decode to null without calling the
          // parser.
          Object fieldValue = json == null || json.equals( "null" ) ? null : new Json().fromJson( json,
                                                                                                  field.getGenericType() );
          fieldValues.put( field, fieldValue );
        } catch( JsonException e ) {
          String message = String.format( "Could not deserialize value of field \"%s\" "
                                            + "defined for user account with ID \"%s\". " + "Default value "
                                            + "will be used instead.", key, userId );
          UsersAndGroups.LOGGER.warn( message );
          UsersAndGroups.LOGGER.warn( e );
        }
      }
    }

    // Any field left out of fieldValues is handled by createAndFillWithValidValues.
    MutableUserData data = MutableUserData.createAndFillWithValidValues( userId, fields, fieldValues );
    Set<Permission> perms = new HashSet<>();
    for( String permission : deserialized.getPermissions() ) {
      // Stored permission names are turned back into Permission objects, creating one when the
      // name is not already known.
      perms.add( Permission.valueOfExistingOrCreate( permission ) );
    }
    return UserAccount.create( userId, deserialized.getAccountType(), deserialized.getLastModified(),
                               deserialized.getLastAccess(), data, deserialized.getLoginSettings(), perms,
                               deserialized.isActive() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getAccountFileSize( GUID accountId ) {
    PersistenceEntry nodeDirectory = directoryStructure.getNodeDirectory( accountId );
    // if the node directory does not exist, the account didn't have any data stored yet
    if( !nodeDirectory.exists() ) {
      // An account with no node directory has nothing stored, so its size is 0.
      return 0;
    }
    long size = 0;
    // Sums the sizes of whatever the "*" search returns in the node directory, which can include
    // the JSON record and binary entries.
    for( PersistenceEntry entry : nodeDirectory.search( "*" ) ) {
      size += entry.size();
    }
    return size;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID accountID ) {
    return directoryStructure.getBinaryDataIterator( accountID );
  }

  @Nonnull
  private static Semaphore lockEntry( PersistenceEntry entry ) {
    // Every locked section in this class gets its semaphore here, keyed on the persistence entry
    // of the account's JSON record.
    return ThreadUtils.getSemaphore( entry );
  }
}
