package com.drataza.cinexplayer.activities;

import android.app.Application;

import com.drataza.cinexplayer.HostDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone the player tests run on: the app's services bound, the outside services pointing at
 * this machine, and a folder for the videos to put on its storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application app;

	@Before
	public void switchOn() throws Exception {
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		app = RuntimeEnvironment.getApplication();
		HostDevice.bindServices(app);
	}
}
