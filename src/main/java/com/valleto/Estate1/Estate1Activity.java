/*
 * Builds the Facebook helper, the purchasing layer and the recorder in that order in onCreate, and
 * releases them in the reverse order in onDestroy. A result from a started activity goes first to
 * the purchasing layer and reaches the Facebook helper only when the layer returns false. Apart
 * from playing a take, the callbacks only log their names under TAG, with the purchase callback
 * adding the SKU. The tests read these log lines back as the record of what the Activity heard.
 */
package com.valleto.Estate1;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garlano.audio.GarlanoAudioCopycatJava;
import com.garlano.commerce.InAppLayer;
import com.garlano.commerce.InAppLayerException;
import com.garlano.commerce.InAppLayerGoogleImpl;
import com.garlano.commerce.InAppLayerListener;
import com.garlano.utils.social.KBRUiLifecycleHelper;

import java.io.File;

/**
 * The app's start. It creates the Facebook helper, the in-app layer and the voice copycat, hands
 * them the lifecycle, and does the game engine's part as their listener.
 */
public class Estate1Activity extends Activity implements InAppLayerListener, GarlanoAudioCopycatJava.AudioCopycatListener
{
	/**
	 * All callbacks log under this tag, and the tests filter the log by this exact string, so
	 * renaming it breaks them.
	 */
	private static final String TAG = "Estate1Activity";

	KBRUiLifecycleHelper facebookHelper;
	InAppLayer inAppLayer;
	GarlanoAudioCopycatJava copycat;
	File recordingFile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		facebookHelper = new KBRUiLifecycleHelper(this, null);
		facebookHelper.onCreate(savedInstanceState);
		facebookHelper.setFacebookApplicationID(getString(R.string.facebook_app_id));

		inAppLayer = new InAppLayerGoogleImpl();
		// Fake purchases are on for debug builds and off for release builds. A test shows that a
		// fake purchase reports the SKU android.test.purchased instead of the one asked for.
		inAppLayer.setDebugFakePurchases(BuildConfig.DEBUG);
		// The listener is set before init because the base class drops any outcome reported while
		// no listener is set.
		inAppLayer.setmInAppLayerListener(this);
		try
		{
			// The boolean result is ignored. A test shows that on a device without billing the
			// failure still arrives through onInAppLayerFailedToStart.
			inAppLayer.initInAppPurchasing(this);
		}
		catch (InAppLayerException e)
		{
			// A thrown failure is only logged, and onCreate goes on to set up the recorder.
			Log.e(TAG, "In-app purchasing failed to start", e);
		}

		// Each take is written to this app-private file and replaces the previous one, and the
		// tests read it as a WAV.
		recordingFile = new File(getFilesDir(), "copycat.wav");
		// The two values are the start level and the stop level, as fractions of full scale. A
		// test shows that a block at 0.6 starts no take until changeVolumeThresholds(0.5f, 0.3f)
		// is called.
		copycat = new GarlanoAudioCopycatJava(recordingFile.getPath(), 0.7f, 0.5f, this);
		// Recording goes on in the copycat's own thread, and the copycat callbacks below arrive
		// from that thread.
		copycat.configureVoiceRecorder();
		copycat.startRecording();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		facebookHelper.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		facebookHelper.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		facebookHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (!inAppLayer.handleActivityResult(requestCode, resultCode, data))
		{
			facebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stopping the recorder ends its thread, which the lifecycle test joins after destroy.
		copycat.stopRecording();
		inAppLayer.dispose();
		facebookHelper.onDestroy();
		super.onDestroy();
	}

	/** Called on the copycat's thread: the take is played on the main thread. */
	@Override
	public void copycatReadyToSpeak()
	{
		Log.d(TAG, "copycatReadyToSpeak");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The player is released in its completion callback, and only then is the copycat
				// signalled.
				MediaPlayer player = MediaPlayer.create(Estate1Activity.this, Uri.fromFile(recordingFile));
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer finishedPlayer)
					{
						finishedPlayer.release();
						// The test for listening again shows that the copycat reports idle a
						// second time only after this signal.
						copycat.signalRecordedFilePlayed();
					}
				});
				player.start();
			}
		});
	}

	@Override
	public void copycatStartedRecording()
	{
		Log.d(TAG, "copycatStartedRecording");
	}

	@Override
	public void copycatBecameIdle()
	{
		Log.d(TAG, "copycatBecameIdle");
	}

	@Override
	public void onInAppLayerSucessfullyStarted()
	{
		Log.d(TAG, "onInAppLayerSucessfullyStarted");
	}

	@Override
	public void onInAppLayerFailedToStart()
	{
		Log.d(TAG, "onInAppLayerFailedToStart");
	}

	@Override
	public void onInAppLayerItemWasSucessfullyPurchased(String sku)
	{
		Log.d(TAG, "onInAppLayerItemWasSucessfullyPurchased " + sku);
	}

	@Override
	public void onInAppLayerItemPurchaseWasCancelled()
	{
		Log.d(TAG, "onInAppLayerItemPurchaseWasCancelled");
	}

	@Override
	public void onInAppLayerItemPurchaseWentWrong()
	{
		Log.d(TAG, "onInAppLayerItemPurchaseWentWrong");
	}

	@Override
	public void onInAppLayerItemCurrentlyBeingPurchasedWasAlreadyBought()
	{
		Log.d(TAG, "onInAppLayerItemCurrentlyBeingPurchasedWasAlreadyBought");
	}

	@Override
	public void onInAppLayerItemStatusChanged()
	{
		Log.d(TAG, "onInAppLayerItemStatusChanged");
	}
}
