/*
 * Checks three thread utilities under temporary preference and data folders. It checks that a
 * named lock held by one thread makes tryLock fail in another until it is closed, that a task on
 * the default timer runs with the log id "timer", and that a thread dump names the current thread.
 */
package com.inet.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.logging.LogID;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Locks per key, a timer task and the thread dump.
 */
public class ThreadUtilsTest
{

    @TempDir
    static Path tmp;

    @BeforeAll
    static void tempFolders()
    {
        // The properties are set before any utility reads configuration or data paths.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.toString() );
    }

    @Test
    public void lockPerKeyExcludesOtherThreads() throws Exception
    {
        try( ServerLock lock = ThreadUtils.getLock( "key" ) )
        {
            // supplyAsync runs on a common pool thread, so tryLock comes from another thread and
            // gets null while this thread holds "key".
            assertNull( CompletableFuture.supplyAsync( () -> ThreadUtils.tryLock( "key" ) ).get() );
            assertTrue( ThreadUtils.hasLock( "key" ) );
        }
        // Once the try block has closed the lock, another thread can take it; it closes the lock
        // at once, so no lock stays held after the test.
        ServerLock other = CompletableFuture.supplyAsync( () -> {
            ServerLock l = ThreadUtils.tryLock( "key" );
            l.close();
            return l;
        } ).get();
        assertNotNull( other );
    }

    @Test
    public void timerTaskRunsWithLogId() throws Exception
    {
        CompletableFuture<String> ran = new CompletableFuture<>();
        // The task runs on the timer's thread after the given delay of 10, and the test waits for
        // its result for up to 5 seconds.
        DefaultTimer.getInstance().schedule( new DefaultTimerTask()
        {
            @Override
            public void runImpl()
            {
                ran.complete( LogID.getID() );
            }
        }, 10 );
        assertEquals( "timer", ran.get( 5, TimeUnit.SECONDS ) );
    }

    @Test
    public void threadDumpListsThreads() throws Exception
    {
        StringWriter out = new StringWriter();
        ThreadUtils.threadDump( out );
        // The dump puts each thread name in double quotes, and the current thread must appear.
        assertTrue( out.toString().contains( '"' + Thread.currentThread().getName() + '"' ), out.toString() );
    }
}
