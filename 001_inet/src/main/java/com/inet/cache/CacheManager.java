package com.inet.cache;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.internal.MemoryObserver;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Controller for memory and heap measurement
 */
public class CacheManager
{
    /**
     * Size of a GUID in pool in memory
     */
    private static final int GUID_POOL_ENTRY_SIZE = Version.getJavaVersion().getMajor() <= 8 ? 112 : 88;

    /**
     * The same fixed id is used to register the generator and to remove it again, so repeated
     * checks never stack up notifications.
     */
    private static final GUID DISK_SPACE_NOTIFICATION_ID = GUID.valueOf("ef156vkvawtxp2dflfvlspp1u");

    /**
     * Maximum heap in MB, never below 256. For example, a 2 GiB heap gives 2048. Free disk space
     * below this value raises the low disk space notification.
     */
    private static final int MAX_MEMORY_MB = Math.max( 256, (int)( Runtime.getRuntime().maxMemory() / ( 1024 * 1024 ) ) );

    private CacheManager()
    {
    }

    /**
     * Check if there is enough memory for more cache.
     *
     * @return true, if there is enough available memory.
     */
    public static boolean checkMemory()
    {
        return MemoryObserver.checkMemory();
    }

    /**
     * Check if there is enough disk space in the default directory. A reserve of 50 MB is added to the needed size.
     *
     * @param minimum minimum number of bytes on the disk
     * @throws IllegalStateException thrown if not enough disk space is free
     */
    public static void checkHardDiskSpace( long minimum ) throws IllegalStateException
    {
        // A null directory selects the default directory of the disk cache.
        checkHardDiskSpace( minimum, null );
    }

    /**
     * Check if there is enough disk space. A reserve of 50 MB is added to the needed size.
     *
     * @param minimum minimum number of bytes on the disk
     * @param dir the directory to test, or null for the default directory
     * @throws IllegalStateException thrown if not enough disk space is free
     */
    public static void checkHardDiskSpace( long minimum, @Nullable File dir ) throws IllegalStateException
    {
        if ( dir == null )
        {
            dir = HardDiskExternalDataWriterFactory.getDefaultDir();
        }
        // The 50 MB reserve is added in bytes before converting to whole MB, and the division
        // truncates. For example, a minimum of 10_000_000 gives 60_000_000 / 1_048_576 = 57 MB.
        checkHardDiskSpace( dir, (int)( ( minimum + 50_000_000 ) / 1024 / 1024 ), "disk cache" );
    }

    /**
     * Check if there is enough disk space. If the free space is lower than the maximum heap size then a notification
     * about low disk space is registered, otherwise it is removed.
     *
     * @param tempDir the directory to test
     * @param minimum minimum number of MB needed
     * @param reason the reason that is part of the exception text
     * @throws IllegalStateException thrown if not enough disk space is free
     */
    public static void checkHardDiskSpace( File tempDir, int minimum, String reason ) throws IllegalStateException
    {
        long availableDisk = HardDiskExternalDataWriterFactory.freeSpace( tempDir );
        // In this case no exception is thrown and the notification state is left as it was.
        if ( availableDisk <= 0 )
        {
            // free disk space is not provided
            return;
        }

        // Rounds up to whole MB, so any remainder counts as a full MB. For example, 1_048_577
        // bytes gives 2 MB.
        final long freeSpaceMB = ( availableDisk + 1024 * 1024 - 1 ) / ( 1024 * 1024 );

        // Notifications are only registered or removed when a core plugin is set. The minimum
        // check below runs either way.
        if ( ServerPluginManager.getInstance().getCorePluginId() != null )
        {
            NotificationManager manager = NotificationManager.getInstance();
            if( freeSpaceMB < MAX_MEMORY_MB )
            {
                manager.registerGenerator( new PermissionNotificationGenerator()
                {
                    @Override
                    public String getPeriodKey()
                    {
                        return null;
                    }

                    @Override
                    public GUID getId()
                    {
                        return DISK_SPACE_NOTIFICATION_ID;
                    }

                    @Override
                    public Notification createNotification()
                    {
                        // freeSpaceMB is captured when the generator is created, so the message
                        // shows the value from the check that registered it.
                        return new Notification(  NotificationManager.I18N.getMsg( "msg.diskspace.title" ),
                                                  NotificationManager.I18N.getMsg( "msg.diskspace", freeSpaceMB ) );
                    }
                } );
            }
            else
            {
                // Enough space again: the generator and its stored state are both dropped.
                manager.unregisterGenerator( DISK_SPACE_NOTIFICATION_ID );
                manager.clearGeneratorState( DISK_SPACE_NOTIFICATION_ID );
            }
        }

        if ( freeSpaceMB < minimum )
        {
            throw new IllegalStateException( "Not enough free disk space. " + minimum + " MB is minimum for " + reason +
                                             ". Current free space is: " + freeSpaceMB + " MB Location: " + tempDir );
        }
    }

    /**
     * stop the memory observer
     */
    public static void stopMemoryObserver()
    {
        MemoryObserver.stopMemoryObserver();
    }

    /**
     * Add a new memory listener this will be informed on low memory events.
     *
     * @param listener the new listener
     */
    public static void addMemoryListener( MemoryListener listener )
    {
        MemoryObserver.addMemoryListener( listener );
    }

    /**
     * Get the size of memory cache at the moment
     *
     * @return count of bytes in memory
     */
    public static long getMemorySize()
    {
        // The GUID pool is not part of the observer's figure and is added here. The entry size
        // depends on the Java major version.
        return MemoryObserver.getMemorySize() + GUID.getPoolCount() * GUID_POOL_ENTRY_SIZE;
    }
}
