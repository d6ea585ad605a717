package com.renmevia.gse;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the device's memory from /proc/meminfo, for when the system reports none.
 */
public class SysMemReader {

    /**
     * The device's total memory in bytes, from the MemTotal line (given there in kB). 0 when it
     * can't be read.
     */
    public static long getTotalMem() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return Long.parseLong(kb) * 1024;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
