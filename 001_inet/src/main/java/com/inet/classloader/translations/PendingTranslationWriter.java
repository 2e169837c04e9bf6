/*
 * Buffers translations that are not yet saved in a concurrent map and writes them in batches. Each
 * putUnsaved stores the label and calls scheduleSave. On the common pool, scheduleSave reports the
 * pending count to every listener and, if no writer task exists, schedules one for 20 seconds
 * later that hands the map to ResourceManager.saveLabels. The instance monitor guards writerTask.
 * After a save the task clears it and schedules again if entries remain, otherwise it reports the
 * count once more.
 */
package com.inet.classloader.translations;

import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.thread.timer.VirtualThreadTimerTask;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Collects pending translations and writes them with a delay.
 *
 */
class PendingTranslationWriter {

    /**
     * Latest label per key; a later put for the same key replaces the pending one.
     */
    final ConcurrentHashMap<TranslationKey, String> unsavedTranslations = new ConcurrentHashMap<>();

    /**
     * Non-null only while a write is scheduled or running; read and written only under this
     * instance's monitor.
     */
    DefaultTimerTask writerTask;

    final CopyOnWriteArrayList<ResourceEventListener> listeners;

    PendingTranslationWriter( CopyOnWriteArrayList<ResourceEventListener> listeners ) {
        this.listeners = listeners;
    }

    /**
     * Put another label that should be translated.
     *
     * @param key name of a primary text we like to translate
     * @param label the string that release the text into the current language.
     */
    void putUnsaved( TranslationKey key, String label ) {
        // ConcurrentHashMap rejects null values, so a missing label is stored as an empty string.
        if( label == null ) {
            label = "";
        }
        unsavedTranslations.put( key, label );
        scheduleSave();
    }

    @Nonnull
    Set<Map.Entry<TranslationKey, String>> entrySet() {
        // A live view of the pending map, not a snapshot.
        return unsavedTranslations.entrySet();
    }

    final void scheduleSave() {
        // Runs asynchronously so callers of putUnsaved never wait on listeners or the lock.
        ForkJoinPool.commonPool().execute( () -> {
            for( ResourceEventListener l : listeners ) {
                l.sendUnsavedTranslations( unsavedTranslations.size() );
            }

            synchronized( PendingTranslationWriter.this ) {
                // At most one task is pending, so every put within the 20 second window joins the
                // same write.
                if( writerTask == null ) {
                    writerTask = new VirtualThreadTimerTask( "TranslationWriter" ) {
                        @Override
                        protected void runInVirtualThread() throws Throwable {
                            try {
                                // The map itself is passed, not a copy.
                                ResourceManager.getInstance().saveLabels( unsavedTranslations );
                            } finally {
                                synchronized( PendingTranslationWriter.this ) {
                                    // Cleared before the emptiness check so the recursive
                                    // scheduleSave can create a new task.
                                    writerTask = null;
                                    if( !unsavedTranslations.isEmpty() ) {
                                        // Returns here so listeners are notified by the new round
                                        // rather than twice.
                                        scheduleSave();
                                        return;
                                    }
                                }
                                for( ResourceEventListener l : listeners ) {
                                    l.sendUnsavedTranslations( unsavedTranslations.size() );
                                }
                            }
                        }
                    };
                    DefaultTimer.getInstance().schedule( writerTask, 20000L );
                }
            }
        } );
    }
}
