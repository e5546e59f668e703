package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Message;
import android.os.Messenger;

import com.dortelix.sdk.ZappoTVController;
import com.drataza.cinexplayer.HostDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events that the service sends go to the analytics session, uploaded ten at a time and at shutdown. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

	@Test
	public void eventsFromTheServiceAreUploadedInTensAndTheRestAtShutdown() throws Exception {
		ZappoTVController2 controller = Casting.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		AnalyticsSession analytics = new AnalyticsSession(RuntimeEnvironment.getApplication(), "YOUR_LOCALYTICS_APP_KEY");
		Casting.field("analytics").set(controller, analytics);
		Messenger client = new Messenger(controller.new ControllerHandler());
		for (int i = 1; i <= 11; i++) {
			Message message = Message.obtain(null, ZappoTVController2.MessageType.MSG_SEND_LOCALYTICS_EVENT.ordinal());
			message.getData().putInt("event", ZappoTVController2.LocalyticsEvent.PLAYBACK_STARTED.ordinal());
			client.send(message);
			HostDevice.runUntil(() -> false, 10);
			assertEquals("after " + i, i < 10 ? 0 : 10, analytics.uploaded().size());
		}
		assertEquals("Content Playback Started", analytics.uploaded().get(0));
		ZappoTVController.close();
		assertEquals(Collections.nCopies(11, "Content Playback Started"), analytics.uploaded());
	}
}
