package com.drataza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the processor's features for the bitrate recommendation.
 */
public final class LVPlatformAnalyzer {

	private LVPlatformAnalyzer() {
	}

	/**
	 * @return true if /proc/cpuinfo lists NEON ("neon" on 32-bit ARM, "asimd" on 64-bit ARM)
	 */
	public static boolean isNeonCpu() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) {
					return true;
				}
			}
		} catch (IOException e) {
			// no cpuinfo: no NEON
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return false;
	}
}
