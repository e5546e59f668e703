/*
 * Checks ZappoTVController.initialize with FREE registration in two cases. A real RSA public key
 * is accepted, but no dispatcher is created while the vendor's key check keeps refusing. Secrets
 * that are not RSA keys make initialize throw InvalidKeyException. setUp sets the webservices
 * property before building the Activity, and tearDown closes the controller after each test.
 */
package com.dortelix.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dortelix.sdk.playback.ZappoTVController2;

import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FREE registration checks that the app's secret is an RSA public key before anything starts. */
@RunWith(RobolectricTestRunner.class)
public class ZappoTVKeyCheckTest {

	private Activity activity;

	@Before
	public void setUp() {
		// The vendor's directory is not reachable: the key check keeps refusing.
		System.setProperty("zappotv.webservices", "http://127.0.0.1:9/");
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		ZappoTVController.close();
	}

	@Test
	public void aRealPublicKeyPassesButNothingStartsBeforeTheVendorCheck() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The X.509 encoding of a fresh 1024-bit RSA public key, Base64 encoded, is the form
		// initialize must accept.
		String publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

		ZappoTVController.initialize(activity, "app-key", publicKey, RendererRegistrationMethod.FREE);

		assertNotNull(ZappoTVController2.getInstance());
		// The dispatcher stays null because the key check never gets an OK from the unreachable
		// directory, even though the instance itself exists.
		assertNull("no player and no service until the vendor's key check says OK",
				ZappoTVController2.getInstance().dispatcher);
	}

	@Test
	public void somethingThatIsNoKeyThrows() {
		// Three secrets that are not RSA public keys, null among them; each must throw
		// InvalidKeyException, and fail runs if any is accepted.
		for (String secret : new String[] {"YOUR_BASE64_ENCODED_PUBLIC_KEY", "aGVsbG8=", null}) {
			try {
				ZappoTVController.initialize(activity, "app-key", secret, RendererRegistrationMethod.FREE);
				fail("accepted " + secret);
			} catch (InvalidKeyException expected) {
				// Closing after each rejection means every iteration starts from a closed
				// controller.
				ZappoTVController.close();
			}
		}
	}
}
