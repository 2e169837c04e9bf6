/*
 * Remembers, for each notification generator, which users were already handled, kept apart for web
 * and external dispatchers, and persists that state plus each generator's period key under one
 * persistence entry. isEvaluated is the entry point: when a generator reports a period key that
 * differs from the stored one, both user sets are wiped and the new key is saved, so users become
 * eligible again. User sets load lazily through cacheFor and change only inside the generator's
 * semaphore block, while the period key map uses its own monitor.
 */
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores the evaluated notification
 */
public class NotificationGeneratorCache {

    /**
     * The constant name is also the suffix of the storage entry, such as "<generator id>.web", and
     * selects which map cacheFor uses.
     */
    public enum DispatcherType {
        web, external
    }

    /**
     * Maps a generator id to the user ids already evaluated; the inner HashSets are read and
     * changed only inside the per-generator semaphore block.
     */
    private Map<GUID, Set<GUID>> externalEvaluated = new ConcurrentHashMap<>();
    private Map<GUID, Set<GUID>> webEvaluated = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so every access here synchronizes on the map itself; it is filled from
     * storage once, in the constructor.
     */
    private Map<GUID, String> periodKeys = new HashMap<>();
    private PersistenceEntry storage;

    public NotificationGeneratorCache() {
        storage = Persistence.getInstance().resolve("" + "notificationgeneratorcache");
        loadPeriodKeys();
    }

    /**
     * Sets which user were already evaluated for the generator.
     * 
     * @param generatorID
     * @param userIDs wich user were evaluated for the generator. They would not get the notifications anymore
     * @param dispatcherType the type the cache must be set for
     */
    public void setGeneratorEvaluated(GUID generatorID, Set<GUID> userIDs, DispatcherType dispatcherType) {
        // The lock is selected by the generator id, and clearGeneratorCache and
        // isUserEvaluatedForGeneratorId take it the same way before touching the same set.
        try(ThreadUtils.Semaphore sema = ThreadUtils.getSemaphore(generatorID)){
            synchronized (sema) {
                Map<GUID, Set<GUID>> storedState = cacheFor(dispatcherType, generatorID);
                Set<GUID> guids = storedState.get(generatorID);
                if (guids == null) {
                    guids = new HashSet<GUID>();
                    storedState.put(generatorID, guids);
                }
                // Merges rather than replaces, then writes the whole set: stored {A} plus userIDs
                // {B} is saved as {A, B}.
                guids.addAll(userIDs);
                saveEntry(generatorID, storedState, dispatcherType);
            }
        }
    }

    private Map<GUID, Set<GUID>> cacheFor(DispatcherType dispatcherType, GUID generatorID) {
        Map<GUID, Set<GUID>> storedState = dispatcherType == DispatcherType.web ? webEvaluated : externalEvaluated;
        // The first access for a generator loads its set from storage, or an empty set if none
        // exists; callers hold the generator lock around this check-then-put.
        if (!storedState.containsKey(generatorID)) {
            storedState.put(generatorID, loadEntry(dispatcherType, generatorID));
        }
        return storedState;
    }

    /**
     * Removes the evaluated users and the period key of the generator.
     * 
     * @param generatorID
     */
    public void clearGeneratorCache(GUID generatorID) {
        try (ThreadUtils.Semaphore sema = ThreadUtils.getSemaphore(generatorID)) {
            synchronized (sema) {
                for (DispatcherType dt : DispatcherType.values()) {
                    Map<GUID, Set<GUID>> storedState = cacheFor(dt, generatorID);
                    // cacheFor has just put an entry, so the removal finds a set, and saveEntry
                    // then sees no set and deletes the stored file.
                    if (storedState.remove(generatorID) != null) {
                        saveEntry(generatorID, storedState, dt);
                    }
                }
            }
        }
        synchronized (periodKeys) {
            if (periodKeys.remove(generatorID) != null) {
                savePeriodKeys();
            }
        }
    }

    /**
     * @param generator
     * @param userID
     * @param dispatcherType the type the cache must be set for
     * @return Value of boolean
     */
    public boolean isEvaluated(NotificationGenerator generator, GUID userID, DispatcherType dispatcherType) {
        GUID generatorID = generator.getId();
        String genPeriod = generator.getPeriodKey();
        String storedPeriod;
        synchronized (periodKeys) {
            storedPeriod = periodKeys.get(generatorID);
        }
        // Objects.equals treats two nulls as equal, and a generator never seen before has no
        // stored key. For example, stored "a" with the generator now reporting "b" clears both
        // sets, stores "b" and returns false.
        if (!Objects.equals(storedPeriod, genPeriod)) {
            // reset the user data and store the new period key
            clearGeneratorCache(generatorID);
            synchronized (periodKeys) {
                periodKeys.put(generatorID, genPeriod);
                savePeriodKeys();
            }
            // Returns false after a reset; the answer becomes true only after
            // setGeneratorEvaluated records the user for the new period.
            return false;
        }
        return isUserEvaluatedForGeneratorId(generatorID, userID, dispatcherType);
    }

    /**
     * @param generatorID
     * @param userID
     * @param dispatcherType the type the cache must be set for
     * @return Value of boolean
     */
    public boolean isUserEvaluatedForGeneratorId(GUID generatorID, GUID userID, DispatcherType dispatcherType) {
        try (ThreadUtils.Semaphore sema = ThreadUtils.getSemaphore(generatorID)) {
            synchronized (sema) {
                Map<GUID, Set<GUID>> storedState = cacheFor(dispatcherType, generatorID);
                Set<GUID> guids = storedState.get(generatorID);
                if (guids == null) {
                    return false;
                }
                return guids.contains(userID);
            }
        }
    }

    private Set<GUID> loadEntry(DispatcherType storageDirID, GUID generatorID) {
        PersistenceEntry currentGenerator = storage.resolve(generatorID.toString() + "." + storageDirID.name());
        if (!currentGenerator.exists()) {
            return new HashSet<>();
        }
        // Any parse failure falls back to an empty set, so the users in it count as not evaluated
        // and may be notified again.
        try {
            return (Set<GUID>) new Json().fromJson(currentGenerator.getString(), new JsonParameterizedType(HashSet.class, GUID.class));
        } catch (Throwable e) {
            LogManager.getApplicationLogger().error("Found corrupt '" + generatorID.toString() + "." + storageDirID.name()
                    + "' file. Will be ignored. Some notifications may be sent again.");
            return new HashSet<>();
        }
    }

    private void loadPeriodKeys() {
        PersistenceEntry currentGenerator = storage.resolve("generatorperiods.keys");
        if (currentGenerator.exists()) {
            try {
                periodKeys.putAll((Map<GUID, String>) new Json().fromJson(currentGenerator.getString(), new JsonParameterizedType(HashMap.class, GUID.class, String.class)));
            } catch (Throwable e) {
                LogManager.getApplicationLogger().error("Found corrupt 'generatorperiods.keys' file. Will be ignored. Some notifications may be sent again.");
            }
        }
    }

    private void savePeriodKeys() {
        PersistenceEntry currentGenerator = storage.resolve("generatorperiods.keys");
        // Rewrites the full map each time; both callers hold the periodKeys monitor while calling
        // this.
        currentGenerator.setString(new Json().toJson(periodKeys));

    }

    private void saveEntry(GUID generatorID, Map<GUID, Set<GUID>> storedState, DispatcherType storageDirID) {
        PersistenceEntry currentGenerator = storage.resolve(generatorID.toString() + "." + storageDirID.name());
        Set<GUID> state = storedState.get(generatorID);
        // A missing set means the generator was cleared, so the stored file is removed instead of
        // written.
        if (state == null) {
            if (currentGenerator.exists()) {
                currentGenerator.deleteTree();
            }
            return;
        }
        currentGenerator.setString(new Json().toJson(state));
    }

}
