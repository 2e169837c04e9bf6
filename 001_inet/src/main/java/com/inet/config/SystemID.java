/*
 * Collects identifiers for the current machine by running operating system tools, parsing their
 * text output, and caching the result for later calls. Windows tries PowerShell CIM queries and
 * then WMIC for the baseboard and BIOS serials, and finally the system drive's volume serial;
 * macOS reads system_profiler; other systems try lsblk, dmidecode and lshal in turn. Each further
 * source is tried only while the list is still empty, and values shorter than four characters are
 * dropped. A failing command is logged at debug level and treated as giving no result, so the list
 * can end up empty.
 */
package com.inet.config;

import com.inet.lib.core.OS;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.logging.LogManager;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Collect IDs that identify this system.
 *
 */
public class SystemID {

    /**
     * Filled on the first get call and never refreshed; an empty result is cached too, so the
     * commands do not run again.
     */
    private static List<@Nonnull String> cachedIds;

    /**
     * Get a list of IDs for this system. The IDs are collected once and cached.
     * @return list of IDs
     */
    public static @Nonnull List<@Nonnull String> get() {
        if( cachedIds == null ) {
            cachedIds = collectIds();
        }
        // Returns a copy so callers cannot change the cached list.
        return new ArrayList<>(cachedIds);
    }

    private static List<@Nonnull String> collectIds() {
        List<@Nonnull String> systemIDs = new ArrayList<>();
        // Exactly one platform branch runs, chosen by OS detection.
        if (OS.isWindows()) {
            readWindowsIds(systemIDs);
        } else if (OS.isMac()) {
            readMacSerial(systemIDs);
        } else {
            readLinuxIds(systemIDs);
        }
        return systemIDs;
    }

    /**
     * Load the serial number of the baseboard, the BIOS or the volume of the system drive.
     */
    private static void readWindowsIds(List<@Nonnull String> systemIDs) {
        runPowerShellQuery( systemIDs, "Get-CimInstance Win32_BaseBoard | Select-Object SerialNumber", "SerialNumber" );
        // Each later query runs only if the earlier ones found nothing, and each query adds at
        // most one value, so Windows yields at most one id.
        if( systemIDs.size() == 0 ) {
            runPowerShellQuery( systemIDs, "Get-CimInstance Win32_BIOS | Select-Object SerialNumber", "SerialNumber" );
        }
        if( systemIDs.size() == 0 ) {
            // fallback to WMIC
            runWmicQuery(systemIDs, "WMIC baseboard GET SerialNumber", "SerialNumber");
        }
        if( systemIDs.size() == 0 ) {
            runWmicQuery(systemIDs, "WMIC bios GET SerialNumber", "SerialNumber");
        }
        if( systemIDs.size() == 0 ) {
            String cmd;
            String drive = System.getenv("SystemDrive");
            // Defaults to C: when the SystemDrive environment variable is not set.
            if (drive == null) {
                drive = "C:";
            }
            // The filter selects the logical disk whose DeviceID equals the system drive, e.g.
            // DeviceID='C:'.
            cmd = "Get-CimInstance Win32_LogicalDisk -Filter \\\"DeviceID='" + drive + "'\\\" | Select-Object VolumeSerialNumber";
            runPowerShellQuery( systemIDs, cmd, "VolumeSerialNumber");
            if (systemIDs.size() == 0) {
                cmd = "WMIC logicaldisk WHERE name='" + drive + "' GET VolumeSerialNumber";
                runWmicQuery(systemIDs, cmd, "VolumeSerialNumber" );
            }
        }
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification="No client parameter are used")
    private static void runPowerShellQuery(List<@Nonnull String> systemIDs, String cmd, String searchKey) {
        try {
            // The argument array hands the whole query to powershell as one -Command argument.
            Process process = Runtime.getRuntime().exec(new String[]{"powershell", "-Command", cmd});
            try (Scanner scanner = new Scanner(process.getInputStream())) {
                // Scans whitespace-separated tokens for the header name and takes the next token
                // as the value, e.g. the tokens SerialNumber, ------------, ABC123 give ABC123
                // once the dash line is skipped.
                while (scanner.hasNext()) {
                    if (searchKey.equalsIgnoreCase(scanner.next())) {
                        if (scanner.hasNext()) {
                            String uuid = scanner.next();
                            if( uuid.chars().allMatch( c -> c == '-' ) && scanner.hasNext() ) {
                                // skip the separator line of dashes below the header
                                uuid = scanner.next();
                            }
                            // Values shorter than four characters are discarded, and scanning
                            // stops after the first header match either way.
                            if (uuid.length() >= 4) {
                                systemIDs.add(uuid);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable th) {
            LogManager.getApplicationLogger().debug(th);
        }
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification="No client parameter are used")
    private static void runWmicQuery(List<@Nonnull String> systemIDs, String cmd, String searchKey) {
        try {
            // The single-string form of exec splits the command on whitespace into the program and
            // its arguments.
            Process process = Runtime.getRuntime().exec(cmd);
            try (Scanner scanner = new Scanner(process.getInputStream())) {
                while (scanner.hasNext()) {
                    if (searchKey.equalsIgnoreCase( scanner.next())) {
                        if (scanner.hasNext()) {
                            String uuid = scanner.next();
                            if( uuid.equals("=")) {
                                // skip an equal sign between key and value
                                uuid = scanner.next();
                            }
                            // Same four-character minimum and single match as the PowerShell
                            // query.
                            if (uuid.length() >= 4) {
                                systemIDs.add(uuid);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable th) {
            LogManager.getApplicationLogger().debug(th);
        }
    }

    private static void readMacSerial(List<@Nonnull String> systemIDs) {
        try {
            Process process = Runtime.getRuntime().exec("/usr/sbin/system_profiler SPHardwareDataType");
            try (BufferedReader reader = new BufferedReader(new UTF8StreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first line containing "Serial Number" is used, and its text after
                    // the first colon is the value.
                    int serialPos = line.indexOf("Serial Number");
                    if (serialPos >= 0) {
                        // A matching line without a colon makes index 1 out of range; the catch
                        // below logs this and leaves the list unchanged.
                        String serial = line.split(":")[1].trim();
                        if (serial.length() >= 4) {
                            systemIDs.add(serial);
                        }
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            LogManager.getApplicationLogger().debug(th);
        }
    }

    /**
     * Load the partition uuid of the disk mounted on "/". When no uuid is found use the system ID from dmidecode or
     * the hardware serial of lshal as fallback.
     */
    private static void readLinuxIds(List<@Nonnull String> systemIDs) {
        readLsblkUuids(systemIDs);
        if (systemIDs.size() == 0) {
            readDmidecodeSerial(systemIDs);
        }
        if (systemIDs.size() == 0) {
            readLshalSerial(systemIDs);
        }
    }

    private static void readLsblkUuids(List<@Nonnull String> systemIDs) {
        // PARTUUID is tried first and the filesystem UUID second; the labeled continue moves on to
        // the next command when the root partition's id is too short.
        commands:
        for (String partUuidCommand : new String[]{"lsblk -o KNAME,MOUNTPOINT,PARTUUID", "lsblk -o KNAME,MOUNTPOINT,UUID"}) {
            try {
                Process process = Runtime.getRuntime().exec(partUuidCommand);
                try (BufferedReader reader = new BufferedReader(new UTF8StreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        /*
                         * expect a line with the mount point "/", for example:
                         *
                         * nvme0n1 / b4416bd7-2cdc-48c2-bdb1-93e47b7da3f4
                         */
                        String[] parts = line.trim().split("\\s+");
                        // Only rows with exactly three columns and mount point "/" count; rows
                        // with no mount point or id have fewer columns and are skipped.
                        if (parts.length != 3 || !"/".equals(parts[1])) {
                            continue;
                        }
                        String partUUID = parts[2];
                        if (partUUID.length() < 4) {
                            continue commands;
                        }
                        systemIDs.add(partUUID);
                        // Returns at the first accepted root id, so the second command runs only
                        // when the first gave none.
                        return;
                    }
                }
            } catch (Throwable th) {
                LogManager.getApplicationLogger().debug(th);
            }
        }
    }

    private static void readDmidecodeSerial(List<@Nonnull String> systemIDs) {
        try {
            Process process = Runtime.getRuntime().exec("dmidecode -t system");
            try (BufferedReader reader = new BufferedReader(new UTF8StreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Both keys are checked on every line, and the break leaves only this inner
                    // loop, so reading continues and several lines may each add an id.
                    for( String key : new String[]{"Serial Number", "UUID"} ) {
                        int serialPos = line.indexOf(key);
                        if (serialPos >= 0) {
                            // The line is replaced by its text after the key, so if that value is
                            // too short, the next key is searched only in this remainder.
                            line = line.split(key)[1].trim();
                            if (line.length() >= 4) {
                                systemIDs.add(line);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            LogManager.getApplicationLogger().debug(th);
        }
    }

    private static void readLshalSerial(List<@Nonnull String> systemIDs) {
        try {
            // read the hardware serial from lshal
            Process process = Runtime.getRuntime().exec("lshal");
            try (BufferedReader reader = new BufferedReader(new UTF8StreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first line holding the hardware serial is used.
                    if( line.contains("system.hardware.serial =")) {
                        // Removes the "(string)" type marker and single quotes, e.g.
                        // system.hardware.serial = 'ABCD1234'  (string) gives ABCD1234.
                        String serial = line.split("system.hardware.serial =")[1].replaceAll("\\(string\\)|(\\')", "").trim();
                        if (serial.length() >= 4) {
                            systemIDs.add(serial);
                        }
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            LogManager.getApplicationLogger().debug(th);
        }
    }
}
