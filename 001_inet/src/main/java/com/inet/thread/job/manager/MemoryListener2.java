/*
 * Memory monitor callback: reports reclaimable bytes and receives low and good memory signals.
 */
package com.inet.thread.job.manager;

public interface MemoryListener2 {

    public void onLowMemory();

    public void onGoodMemory();

    public long getReclaimableMemory();
}
