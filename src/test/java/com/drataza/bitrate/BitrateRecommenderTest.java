/*
 * Checks BitrateRecommender for device profiles set through ShadowBuild. A device listed in
 * deviceAdaptationDb.xml gets 400 with either codec. An unlisted device gets 2000 with hardware
 * decoding, and with software decoding one of six tiers.
 */
package com.drataza.bitrate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The recommendation for a device profile, by the rules of the shipped deviceAdaptationDb.xml. */
@RunWith(RobolectricTestRunner.class)
public class BitrateRecommenderTest {

	/**
	 * The hardwareCodec flag picks between the hardware default and the software tier for unlisted
	 * devices.
	 */
	private int recommend(boolean hardwareCodec) {
		return new BitrateRecommender().getRecommendedBitrate(RuntimeEnvironment.getApplication(), hardwareCodec);
	}

	@Test
	public void aListedDeviceGetsItsOwnBitrate() {
		ShadowBuild.setDevice("generic_x86");
		assertEquals(400, recommend(false));
		assertEquals(400, recommend(true));
	}

	@Test
	public void anUnlistedDeviceGetsTheDefaultHardwareBitrate() {
		ShadowBuild.setDevice("unlisted");
		// Device and model are both set to a name absent from the database, so neither field can
		// match an entry.
		ShadowBuild.setModel("unlisted");
		assertEquals(2000, recommend(true));
	}

	@Test
	public void anUnlistedDeviceDecodingInSoftwareGetsTheBitrateOfItsCpuScore() {
		ShadowBuild.setDevice("unlisted");
		ShadowBuild.setModel("unlisted");
		int bitrate = recommend(false);
		// Only membership in the six tiers is checked, not one exact value.
		assertEquals(true, java.util.Arrays.asList(300, 500, 800, 1200, 1800, 2500).contains(bitrate));
	}
}
