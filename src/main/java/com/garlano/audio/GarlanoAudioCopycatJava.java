/*
 * Captures mono 16-bit audio at 44100 Hz on a background thread and saves sound-triggered takes as
 * WAV files at recordingPath. configureVoiceRecorder must run first to create the AudioRecord and
 * turn the threshold fractions into sample magnitudes. startRecording then runs recordLoop, a
 * state machine that opens the file, waits for a chunk whose peak reaches the start threshold,
 * writes chunks until the peak stays under the stop threshold for 500 ms, finalizes the header and
 * parks until signalRecordedFilePlayed. The caller's thread and the recording thread share
 * isRecording, the thresholds and recordedFilePlayedCondition, and the listener is told at each
 * state change.
 */
package com.garlano.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class GarlanoAudioCopycatJava
{
	private static final String logTag = "AppgenAudioCopycatJava";

	private static final int RECORDER_SAMPLE_RATE_INT = 44100;
	private static final int RECORDER_CHANNELS_FORMAT = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_NUMBER_OF_CHANNELS_INT = 1;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_BITS_PER_SAMPLE_INT = 16;

	/**
	 * Half of 2^16, so 32768, the magnitude of the most negative 16-bit sample; thresholds and the
	 * logged normalized volume are fractions of it.
	 */
	private static final float RECORDER_SAMPLES_MAX_ABS_AMPLITUDE = (float) ((Math.pow(2, RECORDER_BITS_PER_SAMPLE_INT) / 2));

	private AudioRecord voiceRecorder;
	/**
	 * Minimum buffer size reported for this format; it sizes both the AudioRecord and each read
	 * chunk in recordLoop.
	 */
	private int recorderBufferSize;
	/**
	 * These hold fractions until configureVoiceRecorder or changeVolumeThresholds scales them into
	 * sample magnitudes, which are compared with each chunk's peak.
	 */
	private float startRecordingThreshold = 0.7f;
	private float stopRecordingThreshold = 0.5f;

	private AudioCopycatListener cocosListener;
	private String recordingPath;
	private File recorderDestinationFile;
	private BufferedOutputStream audioOutFile;
	/**
	 * Parks the recording thread after a take until signalRecordedFilePlayed or stopRecording
	 * opens it.
	 */
	private ConditionVariable recordedFilePlayedCondition;

	/**
	 * Volatile because stopRecording clears it from another thread while recordLoop polls it at
	 * the top of each pass.
	 */
	private volatile boolean isRecording = false;
	private Thread recordingThread;

	/**
	 * @param recordingPath
	 *            The recording file output location
	 * @param startRecordingThreshold
	 *            The volume threshold that will trigger recording start (0.0
	 *            to 1.0)
	 * @param stopRecordingThreshold
	 *            The volume threshold that will trigger recording stop (0.0 to
	 *            1.0)
	 */
	public GarlanoAudioCopycatJava(String recordingPath, float startRecordingThreshold,
			float stopRecordingThreshold, AudioCopycatListener cocosListener)
	{
		this.recordingPath = recordingPath;
		this.startRecordingThreshold = startRecordingThreshold;
		this.stopRecordingThreshold = stopRecordingThreshold;
		this.cocosListener = cocosListener;
		this.recordedFilePlayedCondition = new ConditionVariable(false);
	}

	/**
	 * Must run before startRecording, since recordLoop reads from voiceRecorder and uses
	 * recorderBufferSize. The thresholds are scaled in place, so they are fractions before this
	 * call and magnitudes after it.
	 */
	public void configureVoiceRecorder()
	{
		recorderBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE_INT,
				RECORDER_CHANNELS_FORMAT,
				RECORDER_AUDIO_ENCODING);

		voiceRecorder = new AudioRecord(
				MediaRecorder.AudioSource.VOICE_RECOGNITION,
				RECORDER_SAMPLE_RATE_INT,
				RECORDER_CHANNELS_FORMAT,
				RECORDER_AUDIO_ENCODING,
				recorderBufferSize);

		// For example, a start fraction of 0.7 becomes 22937.6 and a stop fraction of 0.5 becomes
		// 16384.
		startRecordingThreshold = RECORDER_SAMPLES_MAX_ABS_AMPLITUDE * startRecordingThreshold;
		stopRecordingThreshold = RECORDER_SAMPLES_MAX_ABS_AMPLITUDE * stopRecordingThreshold;
	}

	public void startRecording()
	{
		// Set before the thread starts so the first check in recordLoop does not exit at once.
		isRecording = true;
		recordingThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					/*
					 * Set audio recorder thread priority
					 * to the urgent audio priority (-19)
					 */
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					recordLoop();
				}
				catch (IOException e)
				{
					// A failure to open or write the file ends the thread here, and no listener
					// callback reports it.
					Log.d(logTag, "Unknown exception in background thread");
					e.printStackTrace();
				}
			}
		});
		recordingThread.start();
	}

	/**
	 * Requires startRecording first, since recordingThread is assigned there. Opening the
	 * condition frees a thread waiting in PROCESS_PLAY_AND_WAIT, so it can loop back to the exit
	 * check.
	 */
	public void stopRecording()
	{
		this.isRecording = false;
		recordingThread.interrupt();
		this.recordedFilePlayedCondition.open();
	}

	/**
	 * Signal the audio copycat Java layer that the Cocos layer
	 * has played the recorded audio file
	 */
	public void signalRecordedFilePlayed()
	{
		// A ConditionVariable stays open until closed, so a signal sent before the loop starts
		// waiting still releases it.
		this.recordedFilePlayedCondition.open();
	}

	/**
	 * Takes fractions like the constructor and scales them directly, replacing the current
	 * magnitudes.
	 */
	public void changeVolumeThresholds(float newStartRecording, float newStopRecording)
	{
		startRecordingThreshold = RECORDER_SAMPLES_MAX_ABS_AMPLITUDE * newStartRecording;
		stopRecordingThreshold = RECORDER_SAMPLES_MAX_ABS_AMPLITUDE * newStopRecording;
	}

	private void recordLoop() throws IOException
	{
		byte[] capturedSamplesBuffer = new byte[recorderBufferSize];
		int numberOfReadBytes;
		float maxAmplitudeValue;
		int totalReadBytes = 0;
		int capturedSamplesLength = capturedSamplesBuffer.length;
		float timeCounter = 500.0f; // (500ms) Timer is reset as soon as some really loud sound is recorded (louder than stopRecordingThreshold)
		long previousClockMeasure, currentClockMeasure;

		// Starting in REBOOT makes the first passes open the output file and start the recorder
		// before any level is judged.
		AudioRecorderState currentState = AudioRecorderState.REBOOT;
		currentClockMeasure = SystemClock.uptimeMillis();

		Log.d(logTag, String.format(">> THRESHOLDS: %.2f to %.2f", startRecordingThreshold, stopRecordingThreshold));

		while (true)
		{
			/*
			 * Exit condition
			 * The exit condition is that the recording should stop
			 * OR the thread should be interrupted.
			 * A take still being captured is finished on the way out.
			 */
			if (!isRecording || Thread.interrupted())
			{
				// The recorder runs only in IDLE and RECORDING, where the file is open, so it gets
				// finalized. In IDLE totalReadBytes is 0, and the file keeps a header with an
				// empty data chunk.
				if (voiceRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				{
					voiceRecorder.stop();
					closeWAVEFile(totalReadBytes);
				}

				break;
			}

			numberOfReadBytes = voiceRecorder.read(capturedSamplesBuffer, 0, capturedSamplesLength);

			// The peak absolute sample of this chunk decides every state transition.
			maxAmplitudeValue = AppgenAudioProcessing.computeMaxAmplitude(capturedSamplesBuffer, numberOfReadBytes);

			// The gap between consecutive reads drives the quiet countdown in RECORDING.
			previousClockMeasure = currentClockMeasure;
			currentClockMeasure = SystemClock.uptimeMillis();

			/*
			 * Check current recording state
			 */
			switch (currentState)
			{
				case REBOOT:
					// This takes two passes. The first truncates the file at recordingPath, writes
					// the header and starts capture; the next sees the recorder running, moves to
					// IDLE and tells the listener.
					if (voiceRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					{
						prepareRecordingFile();
						voiceRecorder.startRecording();
					}
					else
					{
						currentState = AudioRecorderState.IDLE;
						if (cocosListener != null)
						{
							cocosListener.copycatBecameIdle();
						}
					}

					break;

				case IDLE:
					if (maxAmplitudeValue >= startRecordingThreshold)
					{
						// The triggering chunk is written too, so the onset of the sound is kept
						// in the take.
						audioOutFile.write(capturedSamplesBuffer, 0, numberOfReadBytes);
						totalReadBytes += numberOfReadBytes;

						currentState = AudioRecorderState.RECORDING;
						timeCounter = 500.0f;

						if (cocosListener != null)
						{
							cocosListener.copycatStartedRecording();
						}
					}

					break;

				case RECORDING:
					Log.d(logTag, String.format("AMP: %.2f \tN_VOL: %.2f", maxAmplitudeValue, maxAmplitudeValue / RECORDER_SAMPLES_MAX_ABS_AMPLITUDE));

					audioOutFile.write(capturedSamplesBuffer, 0, numberOfReadBytes);
					totalReadBytes += numberOfReadBytes;

					// When stop is below start, a take continues through sounds too quiet to have
					// begun it.
					if (maxAmplitudeValue >= stopRecordingThreshold)
					{
						timeCounter = 500.0f; // Reset counter
					}
					else
					{
						// Example: with the counter at 500 and quiet reads 200 ms apart, it goes
						// to 300, then 100, then -100, which ends the take on the third read.
						long clockDifference = (currentClockMeasure - previousClockMeasure); // Clock difference

						if (clockDifference > 0L)
						{
							timeCounter -= clockDifference;
						}

						if (timeCounter <= 0.0f)
						{
							voiceRecorder.stop();
							closeWAVEFile(totalReadBytes);

							// Reset so the next take's data size counts from zero.
							totalReadBytes = 0;
							currentState = AudioRecorderState.PROCESS_PLAY_AND_WAIT;
						}
					}

					break;

				case PROCESS_PLAY_AND_WAIT:
					if (cocosListener != null)
					{
						cocosListener.copycatReadyToSpeak();
					}

					// The close after block re-arms the condition so the next take waits again.
					// Returning to REBOOT reopens the same path, overwriting this take.
					recordedFilePlayedCondition.block();
					recordedFilePlayedCondition.close();

					currentState = AudioRecorderState.REBOOT;
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Truncates the file and starts it with a header whose size fields stay zero until
	 * closeWAVEFile patches them. Failures are logged and rethrown, which ends the recording
	 * thread.
	 */
	private void prepareRecordingFile() throws IOException
	{
		recorderDestinationFile = new File(recordingPath);

		try
		{
			audioOutFile = new BufferedOutputStream(new FileOutputStream(recorderDestinationFile, false));
			byte[] waveHeader = AppgenWavUtils.getWAVEHeader(RECORDER_NUMBER_OF_CHANNELS_INT, RECORDER_SAMPLE_RATE_INT, RECORDER_BITS_PER_SAMPLE_INT);
			audioOutFile.write(waveHeader);
		}
		catch (FileNotFoundException e)
		{
			Log.e(logTag, "File constructor FAILED");
			Log.e(logTag, recorderDestinationFile.getPath());
			throw e;
		}
		catch (IOException e)
		{
			Log.e(logTag, "write(waveHeader) FAILED");
			throw e;
		}
	}

	private void closeWAVEFile(int totalReadBytes) throws IOException
	{
		// Closing first pushes the buffered header and samples into the file. Patching before that
		// would let the later flush overwrite the patched bytes, or find them not yet written.
		audioOutFile.flush();
		audioOutFile.close();

		AppgenWavUtils.writeMissingWAVEData(recorderDestinationFile, totalReadBytes);
	}

	/**
	 * Every callback is invoked on the recording thread, not on the thread that called
	 * startRecording.
	 */
	public interface AudioCopycatListener
	{
		void copycatReadyToSpeak();

		void copycatStartedRecording();

		void copycatBecameIdle();
	}

	/**
	 * REBOOT arms a new file, IDLE waits for sound, RECORDING writes chunks and
	 * PROCESS_PLAY_AND_WAIT parks until playback is signalled.
	 */
	enum AudioRecorderState
	{
		REBOOT,
		IDLE,
		RECORDING,
		PROCESS_PLAY_AND_WAIT
	}

	static class AppgenWavUtils
	{
		/**
		 * Builds the 44-byte header with little-endian multi-byte fields and both size fields left
		 * at zero. Channels and bits are stored in one low byte each. For mono 16-bit audio at
		 * 44100 Hz, block align is 2 and byte rate is 88200.
		 */
		static byte[] getWAVEHeader(int channels, int frequency, int bitsPerSample)
		{
			int fileSize = 0;
			byte[] header = new byte[44];

			byte channelsByte = (byte) channels;
			byte bitsPerSampleByte = (byte) bitsPerSample;
			byte blockAlign = (byte) (bitsPerSample * channels / 8);
			int byteRate = frequency * bitsPerSample * channels / 8;

			// RIFF/WAVE header
			header[0] = 'R';
			header[1] = 'I';
			header[2] = 'F';
			header[3] = 'F';
			header[4] = (byte) (fileSize & 0xff);
			header[5] = (byte) ((fileSize >> 8) & 0xff);
			header[6] = (byte) ((fileSize >> 16) & 0xff);
			header[7] = (byte) ((fileSize >> 24) & 0xff);
			header[8] = 'W';
			header[9] = 'A';
			header[10] = 'V';
			header[11] = 'E';

			// 'fmt ' chunk
			header[12] = 'f';
			header[13] = 'm';
			header[14] = 't';
			header[15] = ' ';

			// 4 bytes: size of 'fmt ' chunk
			header[16] = 16;
			header[17] = 0;
			header[18] = 0;
			header[19] = 0;

			// format = 1
			header[20] = 1;
			header[21] = 0;

			header[22] = channelsByte;
			header[23] = 0;
			header[24] = (byte) (frequency & 0xff);
			header[25] = (byte) ((frequency >> 8) & 0xff);
			header[26] = (byte) ((frequency >> 16) & 0xff);
			header[27] = (byte) ((frequency >> 24) & 0xff);
			header[28] = (byte) (byteRate & 0xff);
			header[29] = (byte) ((byteRate >> 8) & 0xff);
			header[30] = (byte) ((byteRate >> 16) & 0xff);
			header[31] = (byte) ((byteRate >> 24) & 0xff);

			// block align
			header[32] = blockAlign;
			header[33] = 0;

			// bits per sample
			header[34] = bitsPerSampleByte;
			header[35] = 0;
			header[36] = 'd';
			header[37] = 'a';
			header[38] = 't';
			header[39] = 'a';
			header[40] = (byte) (fileSize & 0xff);
			header[41] = (byte) ((fileSize >> 8) & 0xff);
			header[42] = (byte) ((fileSize >> 16) & 0xff);
			header[43] = (byte) ((fileSize >> 24) & 0xff);

			return header;
		}

		static void writeMissingWAVEData(File destinationFile, int dataSize) throws IOException
		{
			// Accessing the WAV header with @RandomAccessFile@ becomes *MUCH* simpler
			RandomAccessFile wavFile = new RandomAccessFile(destinationFile, "rw");
			byte[] data = new byte[4];

			// 36 is the header's 44 bytes minus the 8 bytes of the RIFF tag and size field, so
			// 88200 data bytes give 88236.
			int riffChunkSize = dataSize + 36;
			data[0] = (byte) (riffChunkSize & 0xff);
			data[1] = (byte) ((riffChunkSize >> 8) & 0xff);
			data[2] = (byte) ((riffChunkSize >> 16) & 0xff);
			data[3] = (byte) ((riffChunkSize >> 24) & 0xff);

			// file size: 4 bytes at the 4th byte of the file
			wavFile.seek(4);
			wavFile.write(data);

			data[0] = (byte) (dataSize & 0xff);
			data[1] = (byte) ((dataSize >> 8) & 0xff);
			data[2] = (byte) ((dataSize >> 16) & 0xff);
			data[3] = (byte) ((dataSize >> 24) & 0xff);

			// data chunk size: 4 bytes at the 40th byte of the file
			wavFile.seek(40);
			wavFile.write(data);

			wavFile.close();
		}
	}

	static class AppgenAudioProcessing
	{
		/**
		 * Reads little-endian 16-bit samples, two bytes each.
		 */
		static float computeSamplesRMS(byte[] samples, int validBytes)
		{
			short sample;
			float rms = 0.0f;

			// Sums the squared samples, divides by the sample count validBytes/2 and takes the
			// root. For example, samples 3 and -4 give sqrt(12.5), about 3.54.
			for (int i = 0; i < validBytes; i += 2)
			{
				// The low byte is masked to stop sign extension, while the high byte keeps its
				// sign, so bytes 0x00 and 0x80 give -32768.
				sample = (short) ((samples[i] & 0xff) | samples[i + 1] << 8);
				rms += sample * sample;
			}

			rms = (float) Math.sqrt(rms / (validBytes / 2));

			return rms;
		}

		/**
		 * Returns 0 when validBytes is zero or less, since the loop then does not run.
		 */
		static float computeMaxAmplitude(byte[] samples, int validBytes)
		{
			short sample;
			float maxAmpVal = 0.0f;

			for (int i = 0; i < validBytes; i += 2)
			{
				sample = (short) ((samples[i] & 0xff) | samples[i + 1] << 8);
				// Math.abs promotes the short to int, so -32768 yields 32768, equal to
				// RECORDER_SAMPLES_MAX_ABS_AMPLITUDE, which makes 1.0 the top normalized volume.
				maxAmpVal = Math.max(maxAmpVal, Math.abs(sample));
			}

			return maxAmpVal;
		}
	}
}
