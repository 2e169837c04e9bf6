package com.inet.lib.util;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Detects a dead lock if the GUI thread running in a dead lock with another thread.
 * <p>
 * It periodically posts a task to the Event Dispatch Thread (EDT) and checks whether
 * the task has acknowledged its tick before the next check. If it has not, the stack
 * traces of all threads are dumped to a file in the output directory or to <code>System.err</code>.
 */
public class DeadLockDetector {
    
    /**
     * Task posted to the EDT which acknowledges a tick and records the priority of the EDT.
     */
    private final class PriorityProbe implements Runnable {
        private final long tick;
        private int priority = Integer.MIN_VALUE;
        
        /**
         * @param tick The current tick count of the monitor thread.
         */
        private PriorityProbe(long tick) {
            this.tick = tick;
        }
        
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            acknowledge(tick);
            // The priority is recorded only when the probe runs on the EDT.
            if (SwingUtilities.isEventDispatchThread()) {
                priority = Thread.currentThread().getPriority();
            }
        }
        
        
        /**
         * @return the priority of the EDT, or Integer.MIN_VALUE if it was not recorded yet
         */
        public final int getPriority2() {
            return priority;
        }
        
        
        
    }
    
    /**
     * The task which runs the detection.
     */
    private final class MonitorTask implements Runnable {
        
        private long delay = 1000;
        
        private MonitorTask() {
            super();
        }
        
        
        public final void setDelay(long delay) {
            this.delay = delay;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // This name identifies the monitor thread in its own dumps.
            Thread.currentThread().setName("DeadLock Detector");
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt during the initial delay clears running, so the loop is skipped.
                running = false;
            }
            
            // The loop runs until stop() clears running or an interrupt arrives during one of the
            // sleeps.
            while (running) {
                PriorityProbe probe = new PriorityProbe(issueTick());
                EventQueue.invokeLater(probe);
                try {
                    Thread.sleep(detectorInterval);
                } catch (InterruptedException e) {
                    running = false;
                }
                
                // The priority is still Integer.MIN_VALUE unless the EDT ran this probe during the
                // sleep, so the priority is copied only from a probe that actually ran.
                if (probe.getPriority2() > Integer.MIN_VALUE) {
                    /*
                     * Match our priority to that of the Event Dispatch Thread (EDT)
                     */
                    try {
                        if (Thread.currentThread().getPriority() != probe.getPriority2()) {
                            Thread.currentThread().setPriority(probe.getPriority2());
                        }
                    } catch (SecurityException e) {
                        // ignore
                    }
                }
                // After a dump this thread waits 60 seconds before posting the next probe, so a
                // long hang does not write a new dump every interval.
                if (dumpThreads()) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
            }
            running = false;
        }
    }
    
    /**
     * Temporary directory for output.
     */
    private String outputDirectory = null;
    
    /**
     * Issue counter.
     */
    private long issuedCount = 0;
    /**
     * Number of acknowledges.
     */
    private long acknowledgedCount = 0;
    
    public static final String THREAD_DUMP_PREFIX = "thread_dump_";
    
    /**
     * Default output directory
     */
    private static String findTempDirectory() {
        try {
            String tmpDirName = System.getProperty("java.io.tmpdir");  // get system `temp' directory
            if (tmpDirName != null) {
                File dir = new File(tmpDirName);
                // A missing or read-only temp directory yields null, which sends dumps to
                // System.err.
                if (!dir.exists() || !dir.canWrite())
                    tmpDirName = null;
            }
            return tmpDirName;
        } catch (SecurityException e) {
            return null; // access to the property or the directory is not allowed
        }
    }
    
    /**
     * Amount of time to wait between checks for deadlock condition
     */
    private int detectorInterval = 10000; // 10 sec
    
    
    private Thread monitorThread = null;
    
    private boolean running = true;
    
    private static DeadLockDetector defaultInstance = null;
    
    
    private void resetCounters() {
        issuedCount = 0;
        acknowledgedCount = 0;
        running = true;
    }
    
    private DeadLockDetector(String outputDir) {
        outputDirectory = outputDir;
    }
    
    private DeadLockDetector() {
        this(findTempDirectory());
    }
    
    public void stop() {
        running = false;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }
    
    /**
     * Starts the Event Dispatch Thread (EDT) responsiveness checker thread.
     *
     * @param delay Number of milliseconds to wait before the first check
     */
    public void start(long delay) {
        // The counters start from zero, so counts from an earlier run cannot cause a dump.
        resetCounters();
        MonitorTask task = new MonitorTask();
        task.setDelay(delay);
        monitorThread = new Thread(task);
        monitorThread.start();
    }
    
    /**
     * Increment the issue counter
     */
    private synchronized long issueTick() {
        // The counter is incremented before it is returned, so the first tick is 1 and differs
        // from the initial acknowledged value 0.
        return ++issuedCount;
    }
    
    /**
     * Indicate that the EDT has responded to an issued tick
     */
    private synchronized void acknowledge(long evt) {
        // This stores the tick carried by the probe that ran, not a count. It equals issuedCount
        // only when that probe was the latest one issued.
        acknowledgedCount = evt;
    }
    
    /**
     * Dumps the stack traces of all threads if the EDT has not acknowledged the last issued tick.
     * @return true if a dump was written
     */
    private boolean dumpThreads() {
        // A dump happens only when the newest tick is unanswered. For example, with issuedCount 5
        // and acknowledgedCount 4, the probe posted in this round has not run on the EDT within
        // the whole interval.
        if (acknowledgedCount != issuedCount) {
            OutputStream out = openDumpStream();
            PrintWriter writer = new PrintWriter(out);
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            String time = DateFormat.getInstance().format(new Date());
            writer.println("Begin of thread dump, time is " + time);
            try {
                writer.println("Operating System: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
                writer.println("JVM Version     : " + System.getProperty("java.version"));
            } catch (SecurityException e) {
                // ignore
            }
            writer.println();
            if (traces != null) {
                for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                    Thread thread = entry.getKey();
                    StackTraceElement[] stl = entry.getValue();
                    if (thread != null) {
                        writer.println("Thread: '" + thread.getName() + "', State is '" + thread.getState().toString() + "'");
                    }
                    if (stl != null) {
                        for (StackTraceElement st : stl) {
                            writer.println("\t" + st);
                        }
                    }
                    writer.println();
                }
            }
            writer.println("End of thread dump");
            // System.err must stay open for the rest of the process, so it is only flushed. A file
            // stream is closed, which also flushes it.
            if (out == System.err) {
                // keep System.err open for later output
                writer.flush();
            } else {
                writer.close();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Opens a OutputStream for the thread dump.
     * @return an open OutputStream to write the dump.
     */
    private OutputStream openDumpStream() {
        if (outputDirectory != null) {
            // The name includes the current milliseconds, e.g. thread_dump_123456.txt, so each
            // dump gets its own file.
            File f = new File(new File(outputDirectory), THREAD_DUMP_PREFIX + System.currentTimeMillis() + ".txt");
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e1) {
                // do nothing
            }
        }
        // Dumps go here when no directory is known or the file cannot be created.
        return System.err;
    }
    
    /**
     * Starts a Thread which checks for deadlock every detector interval
     *
     * @param interval Number of milliseconds to wait before the first check
     */
    public static void startMonitoring(long interval) {
        if (defaultInstance == null) {
            defaultInstance = new DeadLockDetector();
        } else {
            // The previous monitor thread is stopped first, so two threads never post probes on
            // the same counters.
            defaultInstance.stop();
            Thread oldThread = defaultInstance.monitorThread;
            if (oldThread != null) {
                try {
                    oldThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            defaultInstance.resetCounters();
        }
        defaultInstance.start(interval);
    }

    /**
     * Get or create the default instance with default directory.
     * @return Return the default DeadLockDetector
     */
    public static DeadLockDetector getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new DeadLockDetector();
        }
        return defaultInstance;
    }

    /**
     * Get or create the default instance with the given directory. This method does not start the thread dump task.
     * @param outputDirectory the directory for the dump.
     * @return Return the default DeadLockDetector
     */
    public static DeadLockDetector getDefaultInstance(String outputDirectory) {
        // If an instance already exists, the given directory is ignored.
        if (defaultInstance == null) {
            defaultInstance = new DeadLockDetector(outputDirectory);
        }
        return defaultInstance;
    }
    
    /**
     * @return the detectorInterval
     */
    public int getDetectorInterval() {
        return detectorInterval;
    }
    
    /**
     * @param detectorInterval the detectorInterval to set
     */
    public void setDetectorInterval(int detectorInterval) {
        // The new value applies from the next sleep of the monitor loop.
        this.detectorInterval = detectorInterval;
    }
    
    /**
     * @return the outputDirectory
     */
    public String getOutputDirectory() {
        return outputDirectory;
    }
    
}
