/*
 * Checks the recorder's take cycle and the WAV it writes, all driven through the fake microphone.
 * A loud block starts a take, two quiet 250 ms blocks end it, and all three are saved; a third
 * quiet block is read but not kept. Playback uses a 1000 ms media entry registered for the take
 * file, so idling the main looper for that long completes it.
 */
package com.valleto.Estate1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class CopycatTest extends AppTestBase
{
	/**
	 * 22050 bytes is 11025 16-bit samples, which is 250 ms at 44100 Hz and the size of one read.
	 */
	static final int BLOCK = 22050;
	/**
	 * QUIET lies below both levels and LOUD above both, for the default thresholds and the changed
	 * ones alike.
	 */
	static final float QUIET = 0.1f, LOUD = 0.9f;

	@Before
	public void startListening() throws Exception
	{
		// The first read starts the recorder, the second finds it running.
		microphone.feed(QUIET, QUIET);
		start();
		// Waits until the recorder is idle so that later feeds land in the listening state.
		awaitHeard("copycatBecameIdle", 1);
		// Registers the take file with ShadowMediaPlayer so that MediaPlayer.create can prepare
		// it, with a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(activity.recordingFile)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A take ends after 500 ms below the stop level; one more read reports it. */
	void recordTake(float level, int times) throws Exception
	{
		microphone.feed(level, QUIET, QUIET, QUIET);
		awaitHeard("copycatReadyToSpeak", times);
	}

	static byte[] samples(float... levels) throws Exception
	{
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		for (float level : levels)
		{
			samples.write(FakeMicrophone.block(level, BLOCK));
		}
		return samples.toByteArray();
	}

	void assertTakeIs(byte[] samples) throws Exception
	{
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(activity.recordingFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4));
		// The RIFF size is the 36 header bytes after this field plus the data. For example, three
		// blocks give 36 + 66150 = 66186.
		assertEquals(36 + samples.length, wav.getInt(4));
		assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
		assertEquals(1, wav.getShort(20)); // PCM
		assertEquals(1, wav.getShort(22)); // mono
		assertEquals(44100, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		assertEquals("data", new String(wav.array(), 36, 4));
		assertEquals(samples.length, wav.getInt(40));
		// The samples start right after the 44-byte header and must fill the rest of the file
		// exactly.
		assertArrayEquals(samples, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
	}

	@Test
	public void recordsATakeAsAWaveFile() throws Exception
	{
		recordTake(LOUD, 1);

		assertTakeIs(samples(LOUD, QUIET, QUIET));
		List<String> heard = heard();
		// Starts at the first idle report, which leaves out the purchasing layer's earlier lines
		// and shows the copycat went idle only once.
		List<String> copycat = heard.subList(heard.indexOf("copycatBecameIdle"), heard.size());
		assertEquals(Arrays.asList("copycatBecameIdle", "copycatStartedRecording", "copycatReadyToSpeak"), copycat);
	}

	@Test
	public void listensAgainOnceTheTakeWasPlayed() throws Exception
	{
		recordTake(LOUD, 1);
		// Running the main looper for the 1000 ms media length completes playback, which releases
		// the player and signals the copycat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		microphone.feed(QUIET, QUIET);
		awaitHeard("copycatBecameIdle", 2);
		recordTake(0.8f, 2);
		// The file holds only the second take, so each take replaces the one before.
		assertTakeIs(samples(0.8f, QUIET, QUIET));
	}

	@Test
	public void stopsDuringATake() throws Exception
	{
		microphone.feed(LOUD);
		awaitHeard("copycatStartedRecording", 1);

		assertStopEndsTheCopycat();
		// A take cut short by stopping is still written, holding only the blocks read so far.
		assertTakeIs(samples(LOUD));
	}

	@Test
	public void stopsWhileWaitingForPlayback() throws Exception
	{
		recordTake(LOUD, 1);

		assertStopEndsTheCopycat();
		assertTakeIs(samples(LOUD, QUIET, QUIET));
	}

	void assertStopEndsTheCopycat() throws Exception
	{
		List<String> heardBefore = heard();
		activity.copycat.stopRecording();
		// The join waits up to 5 s for the thread that was last seen in read.
		microphone.recordingThread.join(5000);

		assertFalse(microphone.recordingThread.isAlive());
		// Stopping reports nothing to the listener, neither idle nor ready.
		assertEquals(heardBefore, heard());
	}

	@Test
	public void newThresholdsDecideWhatStartsATake() throws Exception
	{
		microphone.feed(0.6f);
		// Three blocks have been fed in total, so this returns only after the 0.6 block was read
		// and the recorder asks for more, which settles that it started no take.
		microphone.awaitDrained(3);
		assertFalse(heard().contains("copycatStartedRecording"));

		// Lowering the start level to 0.5 lets the same 0.6 block start a take.
		activity.copycat.changeVolumeThresholds(0.5f, 0.3f);
		microphone.feed(0.6f);
		awaitHeard("copycatStartedRecording", 1);
	}
}
