/*
 * Installs a fake microphone before each test, because the recorder reads from ShadowAudioRecord's
 * source. start() runs the Activity through its startup lifecycle, and shutDown destroys it and
 * clears the static Facebook session so no state carries into the next test. Tests observe the app
 * only through the Activity's log lines. They poll with await because the recorder runs on its own
 * thread.
 */
package com.valleto.Estate1;

import static org.junit.Assert.assertTrue;

import com.facebook.Session;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the app as the host does, with a microphone that the test feeds. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	final FakeMicrophone microphone = new FakeMicrophone();
	ActivityController<Estate1Activity> controller;
	Estate1Activity activity;

	@Before
	public void plugInMicrophone()
	{
		// The microphone is installed in @Before so that it is in place before any test calls
		// start().
		ShadowAudioRecord.setSource(microphone);
	}

	Estate1Activity start()
	{
		controller = Robolectric.buildActivity(Estate1Activity.class).setup();
		return activity = controller.get();
	}

	@After
	public void shutDown()
	{
		// Tests that destroy the Activity themselves set controller to null so that this step is
		// skipped.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		Session.setActiveSession(null);
	}

	/** What the Activity, as the parts' listener, heard so far. */
	static List<String> heard()
	{
		return ShadowLog.getLogsForTag("Estate1Activity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms and fails after about 10 s of sleeping. Time spent evaluating the
		// condition is not counted, so the real limit is somewhat longer.
		for (int waited = 0; !condition.getAsBoolean(); waited += 10)
		{
			assertTrue("timed out", waited < 10000);
			Thread.sleep(10);
		}
	}

	static void awaitHeard(String callback, int times) throws InterruptedException
	{
		// Only exact matches count, so the purchase callback, which appends the SKU, never matches
		// its bare name.
		await(() -> heard().stream().filter(callback::equals).count() >= times);
	}

	/** Blocks of 250 ms of a constant level, as fractions of full scale, moving the clock as real audio. */
	static class FakeMicrophone implements ShadowAudioRecord.AudioRecordSource
	{
		/**
		 * The queue is unbounded. A read blocks on take until the test feeds a level, so the
		 * recorder thread waits between feeds.
		 */
		final BlockingQueue<Float> levels = new LinkedBlockingQueue<>();
		/**
		 * Counts every call to read, including the one currently blocked waiting for a level.
		 */
		final AtomicInteger reads = new AtomicInteger();
		/**
		 * Kept so that tests can join this thread after stopping the recorder.
		 */
		volatile Thread recordingThread;

		void feed(float... blockLevels)
		{
			for (float level : blockLevels)
			{
				levels.add(level);
			}
		}

		/** Waits until every block fed was taken and the recorder asks for the next one. */
		void awaitDrained(int blocksFed) throws InterruptedException
		{
			// blocksFed is the total fed since start. For example, with 3 fed, this waits for a
			// fourth read call, which means the third block was fully consumed.
			await(() -> reads.get() > blocksFed);
		}

		static byte[] block(float level, int size)
		{
			byte[] block = new byte[size];
			// Builds a square wave of little-endian 16-bit samples that alternate between plus and
			// minus the level. For example, 0.1 gives (short)(0.1 × 32767) = 3276.
			short sample = (short) (level * Short.MAX_VALUE);
			for (int i = 0; i < size; i += 2)
			{
				short signed = (short) (i % 4 == 0 ? sample : -sample);
				block[i] = (byte) signed;
				block[i + 1] = (byte) (signed >> 8);
			}
			return block;
		}

		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
		{
			recordingThread = Thread.currentThread();
			reads.incrementAndGet();
			try
			{
				System.arraycopy(block(levels.take(), sizeInBytes), 0, audioData, offsetInBytes, sizeInBytes);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return 0;
			}
			// 88200 bytes per second is 44100 samples of 2 bytes each, so a 22050-byte block moves
			// the clock by 250 ms.
			ShadowSystemClock.advanceBy(Duration.ofMillis(sizeInBytes * 1000L / 88200));
			return sizeInBytes;
		}
	}
}
