/*
 * Starts the app with silence on the microphone. It checks that the Facebook app ID reaches both
 * the session and Settings, and that destroying the Activity ends the recorder's thread.
 */
package com.valleto.Estate1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.Settings;

import org.junit.Test;

public class Estate1ActivityTest extends AppTestBase
{
	@Test
	public void startsThePartsAndTakesThemThroughTheLifecycle() throws Exception
	{
		microphone.feed(0f, 0f);
		start();

		awaitHeard("copycatBecameIdle", 1);
		// Robolectric's device has no billing service: the layer still reaches its listener.
		assertTrue(heard().contains("onInAppLayerFailedToStart"));
		String appId = activity.getString(R.string.facebook_app_id);
		assertEquals(appId, Session.getActiveSession().getApplicationId());
		assertEquals(appId, Settings.getApplicationId());
		activity.facebookHelper.setFacebookApplicationID("42");
		// The session keeps the ID it had, so setting a new ID afterwards does not reach the
		// active session.
		assertEquals(appId, Session.getActiveSession().getApplicationId());

		controller.saveInstanceState(new Bundle()).pause().stop().destroy();
		// Cleared so that shutDown does not destroy the Activity a second time.
		controller = null;
		microphone.recordingThread.join(5000);
		assertFalse(microphone.recordingThread.isAlive());
	}
}
