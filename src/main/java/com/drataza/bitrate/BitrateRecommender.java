/*
 * Computes a recommended encoding bitrate for the running device. getRecommendedBitrate reloads
 * the XML reference database through ReferenceDatabase on each call. It then tries the hardware or
 * software per-device map, the generic per-device map, the database default (hardware codec only),
 * and finally a score table indexed by a CPU benchmark built from CpuInfo readings, NEON support
 * and the SDK level. Device keys are matched by lookupBitrate against the "id" or "id;level" keys
 * that DeviceDatabase builds with the same ";" separator. Any non-positive result is replaced by
 * the database fallback bitrate.
 */
package com.drataza.bitrate;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.drataza.LVPlatformAnalyzer;

import java.util.Map;

/**
 * This class computes a recommended bitrate according to the device on which
 * PerTracker is running. This feature requires to parse an XML file to extract
 * device specific adaption information.
 */
public final class BitrateRecommender {

    public interface BitrateCallback {
    }
    /**
     * Ascending thresholds on the overall benchmark: a benchmark strictly above scoreLimits[i],
     * for the highest such i, gives scaled score i + 1, so scores run from 1 to 5, and 0 when the
     * benchmark is 11 or less.
     */
    private static final double[] scoreLimits = {11, 14, 22, 26, 32};
    private static final double[] legacyScoreLimits = {18, 26, 29, 34, 40};
        /** Value of the computed device score */
    private int cpuScore = -1;
    private int recommendedBitrate = 0;
    /**
     * Replaced by the database loaded in each call; null when the asset cannot be read or parsed.
     */
    private ReferenceDatabase.DeviceDatabase database = null;
    private BitrateCallback callback = null;
    private Context appContext = null;
    private String deviceKey = null;
    private boolean initialized = false;
    private boolean loaded = false;
    private boolean failed = false;



    /**
     * Returns the value of the first key present, tried in this order: device codename,
     * codename;SDK level, model name, model;SDK level. It returns -1 when none is present, so a
     * key with the exact name wins over a version-specific one. Values must be Integer, as the
     * DeviceDatabase add methods store them.
     */
    private static int lookupBitrate(
            final Map map, final String devicePropertyGlue) {
        int ret = -1;

        if (map.containsKey(Build.DEVICE)) {
            ret = (Integer) map.get(Build.DEVICE);
        } else if (
                map.containsKey(
                        Build.DEVICE
                        + devicePropertyGlue + Build.VERSION.SDK_INT)) {
            ret = (Integer) map.get(
                    Build.DEVICE
                    + devicePropertyGlue + Build.VERSION.SDK_INT);
        } else if (map.containsKey(Build.MODEL)) {
            ret = (Integer) map.get(Build.MODEL);
        } else
        if (map.containsKey(
                Build.MODEL + devicePropertyGlue + Build.VERSION.SDK_INT)) {
            ret = (Integer) map.get(
                    Build.MODEL + devicePropertyGlue + Build.VERSION.SDK_INT);
        }

        return ret;
    }



    /**
     * Do a basic check on the parsed database: do we have all the required
     * data?
     *
     * @param database the parsed database structure
     * @return <code>true</code> if the database appears to be ok
     */
    private static boolean isDatabaseIntact(
            final ReferenceDatabase.DeviceDatabase database) {
        // Requires the score map keys to be exactly 0 to size-1, because getRecommendedBitrate
        // indexes the map by scaled score and by size-1; keys {0,1,3} fail because 0, 1 and 2 are
        // checked and 2 is missing.
        boolean integrity = true;
        Map scoreMap = database.getScoreMap();

        for (int i = 0; i < scoreMap.size(); i++) {
            if (false == scoreMap.containsKey(i)) {
                Log.w(
                        "PerTracker",
                        "db integrity warning, missing score " + i);
                integrity = false;
            }
        }
        return integrity;
    }



    /**
     * Get the recommended bitrate of the platform, from the device specific
     * entries of the database or, failing that, from the device score.
     *
     * @return      recommended bitrate, or -1 if the database cannot be read
     */
    public final int getRecommendedBitrate(final Context context, final boolean isHardwareCodecUsed) {
        int bitrate = -1;
        int bitrateTmp = recommendedBitrate;
        ReferenceDatabase.DeviceDatabase databaseTmp = database;

        //Reference database value parsed from XML file
        final ReferenceDatabase referenceDatabase = new ReferenceDatabase();

        // A fresh ReferenceDatabase parses the asset on every call; a null result means the asset
        // was missing or the XML was rejected, and the method then returns -1.
        this.database = referenceDatabase.loadDatabase(context);

        if (this.database != null) {

            int cpuFrequency;
            int nbOfCpu;
            boolean isCpuCompatibleNeon;

            // cpuinfo_max_freq is reported in kHz; when it is unreadable, 800000 is assumed, which
            // gives a CPU score of 8 before the multipliers.
            cpuFrequency = CpuInfo.readMaxCpuFreq();
            Log.d("PerTracker","max CPU freq: " + cpuFrequency);
            if (-1 == cpuFrequency) {
                cpuFrequency = 800000;
                Log.w("PerTracker", "WARNING, defaulting to max CPU freq: " + cpuFrequency);
            } else {
                Log.d("PerTracker","max CPU freq: " + cpuFrequency);
            }

            // countCpuCores counts the dash-separated parts of the present range, so "0-3" gives 2
            // and "0" gives 1; only the difference between one and more than one matters here.
            nbOfCpu = CpuInfo.countCpuCores();
            if (-1 == nbOfCpu){
                nbOfCpu = 1;
                Log.w("PerTracker", "WARNING, defaulting to nb of CPU: " + nbOfCpu);
            } else {
                Log.d("PerTracker","nb of CPU: " + nbOfCpu);
            }

            isCpuCompatibleNeon = LVPlatformAnalyzer.isNeonCpu();
            Log.d("PerTracker","support of NEON: " + isCpuCompatibleNeon);

            double cpuScore;
            // Frequency in MHz divided by 100, then multiplied by 1.5 for several cores and 1.2
            // for NEON; for example 1500000 kHz with several cores and NEON gives 15 × 1.5 × 1.2 =
            // 27.
            cpuScore = (cpuFrequency / 1e3) / 100;
            if(nbOfCpu > 1){
                cpuScore *= 1.5;
            }

            if(isCpuCompatibleNeon){
                cpuScore *= 1.2;
            }
            Log.d("PerTracker", "CPU score: " + cpuScore);

            double androidVersion;
            double overallBenchmark;

            // Bonus added to the CPU score: 3 for SDK 14 and above, smaller values for SDK 8 to
            // 13, and 0 for anything older.
            if (Build.VERSION.SDK_INT >= 14) {
                androidVersion = 3;
            } else {
                switch (Build.VERSION.SDK_INT) {
                    case 8:
                        androidVersion = 1;
                        break;
                    case 9:
                    case 10:
                        androidVersion = 2;
                        break;
                    case 11:
                    case 12:
                        androidVersion = 2.1;
                        break;
                    case 13:
                        androidVersion = 2.5;
                        break;
                    default:
                        androidVersion = 0;
                        break;
                }//end switch
            }//end if/else

            Log.d("PerTracker","Android version bonus: " + androidVersion);
            overallBenchmark = androidVersion + cpuScore * (double)1;

            int scaledScore = -1;
            // Scans from the highest threshold down, so the first match is the largest threshold
            // exceeded; continuing the example on SDK 14+, 27 + 3 = 30 does not exceed 32 but
            // exceeds 26, so i = 3 and the scaled score is 4.
            for (int i = scoreLimits.length-1; i >= 0; i--)
            {
                if (overallBenchmark > scoreLimits[i])
                {
                    scaledScore = i + 1;
                    break;
                }
            }
            // A benchmark of 11 or less matches no threshold and is clamped to score 0.
            if (scaledScore < 0) {
                Log.e("PerTracker", "Device score < 0");
                scaledScore = 0;
            }
            Log.d("PerTracker", "Overall benchmark score: " + overallBenchmark);
            Log.d("PerTracker", "Scaled score: " + scaledScore);

            this.cpuScore = scaledScore;
            scaledScore = this.cpuScore; //Non optimal !!!!

            if(null == database){
                Log.e("PerTracker","Database is null");
                bitrate = -1;
            }else {
                ReferenceDatabase.DeviceDatabase db = database;
                // The codec choice decides whether the hardware or the software per-device map is
                // tried first.
                if (true == isHardwareCodecUsed) {
                    recommendedBitrate = lookupBitrate(database.getHwBitrateMap(), ";");
                } else {
                    recommendedBitrate = lookupBitrate(database.getSwBitrateMap(), ";");
                }
                // FIRST CASE BITRATE ADAPTATION FOUND FOR DEVICE
                if (recommendedBitrate > 0) {
                    bitrate = recommendedBitrate;
                } else
                { // FALLBACK IF DEVICE BITRATE NOT FOUND => BITRATE ADAPTATION FOUND FOR DEVICE
                    // Second step: the per-device map that does not depend on the codec type.
                    recommendedBitrate = lookupBitrate(database.getBitrateMap(), ";");
                    if (recommendedBitrate > 0) {
                        bitrate = recommendedBitrate;
                    } else
                    {// DEFAULT DATABASE BITRATE
                        // IF BITRATE MUST BE HARDWARE ACCELERATED AND BITRATE FOR DEVICE IS NOT AVAILABLE
                        if (true == isHardwareCodecUsed) {
                            // DATABASE DEFAULT BITRATE
                            int defaultBitrate = database.getDefaultBitrate();
                            // Only a hardware-codec request consults the database default, which
                            // is a hw_bitrate given outside any limit group and stays -1 when
                            // absent.
                            if (defaultBitrate > 0) {
                                recommendedBitrate = defaultBitrate;
                                bitrate = recommendedBitrate;
                            }
                        }
                        // DEFAULT SCORE BITRATE ADAPTATION PROCESSING
                        if (recommendedBitrate <= 0) {
                            // Last step: the score table is used only when its keys are contiguous
                            // from 0; otherwise the result is -1 and the fallback below applies.
                            boolean corrupted = !isDatabaseIntact(db);
                            if (corrupted) {
                                Log.w("PerTracker", "Database is corrupted");
                                bitrate = -1;
                            } else {
                                if (scaledScore < 0) {
                                    Log.e("PerTracker", "Device score < 0");
                                    bitrate = -2;
                                } else {
                                    Map scoreMap = db.getScoreMap();
                                    // An empty table yields -1. A score beyond the last key takes
                                    // the last entry, so score 4 with keys 0 to 2 uses key 2. Any
                                    // other score takes its own entry.
                                    if (scoreMap.isEmpty()) {
                                        scaledScore = -1;
                                    } else if (scaledScore >= scoreMap.size()) {
                                        scaledScore = (Integer) scoreMap.get(scoreMap.size() - 1);
                                    } else {
                                        scaledScore = (Integer) scoreMap.get(scaledScore);
                                    }
                                    recommendedBitrate = scaledScore;
                                    bitrate = recommendedBitrate;
                                }
                            }
                        }
                    }
                }//end if fallback
            }//end if/else

            // Any non-positive result, including the -1 from a corrupted score table, is replaced
            // by the fallback bitrate, which is itself -1 when the XML has no fallback_bitrate.
            if (bitrate <= 0) {
                Log.e("PerTracker","Error while getting Recommended bitrate : use fallback");
                bitrate = this.database.getFallbackBitrate();
            }
        } else {
            Log.e("PerTracker","Error while reading database");
            bitrate = -1;
        }

        return bitrate;

    }


} // END CLASS
