package com.drataza.bitrate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Utility static methods able to retrieve info from the CPU file system
 * tree.
 */
public final class CpuInfo {

    /**
     * Retrieves the highest available CPU frequency from its filesystem
     * entry.
     *
     * @return the highest supported CPU frequency, or -1 if unavailable
     */
    public static int readMaxCpuFreq() {

        int result = -1;
        FileReader fileReader = null;
        BufferedReader bufferedReader;
        String freq;

        // Only cpu0 is read, and the kernel reports the value in kHz. Returns -1 when the file is
        // absent, empty or unreadable.
        File cpuInfoMaxFreqFile =
            new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

        try {
            fileReader = new FileReader(cpuInfoMaxFreqFile);
            bufferedReader = new BufferedReader(fileReader);
            freq = bufferedReader.readLine();

            if (null != freq) {
                result = Integer.parseInt(freq.trim());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fileReader) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }



    /**
     * Reads the range of present CPUs from the CPU filesystem tree and
     * counts its dash-separated entries: more than one means several cores.
     *
     * @return the number of entries in the present CPU range, or -1 if
     *         unavailable
     */
    public static int countCpuCores() {

        int result = -1;
        FileReader fileReader = null;
        BufferedReader bufferedReader;
        String cpuNumbers;

        // The file holds a range such as "0-3", which splits into 2 tokens, while a single-core
        // "0" gives 1. The count is of range ends, not cores, so it only tells one core from
        // several.
        File cpuNumbersFile = new File("/sys/devices/system/cpu/present");

        try {
            fileReader = new FileReader(cpuNumbersFile);
            bufferedReader = new BufferedReader(fileReader);
            cpuNumbers = bufferedReader.readLine();

            if (null != cpuNumbers) {
                StringTokenizer stringTokenizer =
                    new StringTokenizer(cpuNumbers.trim(), "-");

                result = stringTokenizer.countTokens();

                Log.d("PlatformBenchmark",
                        "nb of CPU: " + stringTokenizer.countTokens());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fileReader) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
