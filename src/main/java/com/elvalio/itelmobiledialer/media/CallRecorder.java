/*
 * Records both sides of a call as raw 16-bit little-endian PCM and, when recording stops, mixes
 * them into a third file. start() opens one file for played audio and one for recorded audio.
 * While the recorder is running, writeToFilePlayData and writeToFileRecordedData append 160-byte
 * frames to those files. stop() closes both, reads them back whole, copies each matching 80-sample
 * frame pair into the shared dataBaseForMixing rows and mixes them through getMixingData_v3 into
 * the mixed file. All state lives in the one instance from getInstance, so start must come before
 * the writes and stop.
 */
package com.elvalio.itelmobiledialer.media;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CallRecorder {

	private static final String AUDIO_RECORDER_FOLDER = "Fanytel Record Details";
	/**
	 * File names created inside the recorder folder: the mixed result, the played side and the
	 * recorded side.
	 */
	private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.pcm";

	private static final String AUDIO_RECORDER_TEMP_FILE_PLAYED = "record_temp_play.pcm";
	private static final String AUDIO_RECORDER_TEMP_FILE_RECORDED = "record_temp_send.pcm";

	private static CallRecorder recorderInstance;

	private File pcmFile = null;
	private OutputStream pcmOS = null;
	/**
	 * Each 160-byte buffer holds exactly 80 shorts, and every write call writes the whole buffer,
	 * so each frame on disk is 160 bytes.
	 */
	byte[] writeBuffer = new byte[160];

	private File pcmPlayedFile = null;
	private OutputStream pcmPlayedOS = null;
	byte[] writeBufferPlay = new byte[160];

	private File pcmRecordedFile = null;
	private OutputStream pcmRecordedOS = null;
	byte[] writeBufferRecord = new byte[160];
	
	/**
	 * Gates the two public writers; start sets it and stop clears it.
	 */
	private boolean isRunning = false;
	private String playFilePathName = null;

	private String recordFilePathName = null;

	/**
	 * Row 0 receives a recorded frame and row 1 the matching played frame before each mix, and
	 * getMixingData_v3 reads both rows.
	 */
	short[][] dataBaseForMixing = new short[2][80];

	private CallRecorder() {
	}

	/**
	 * Lazily creates the shared instance; synchronized so two threads calling at once cannot each
	 * build one.
	 */
	public static synchronized CallRecorder getInstance() {

		if (recorderInstance == null) {
			recorderInstance = new CallRecorder();
		}

		return recorderInstance;
	}

	public void writeToFilePlayData(short[] data) {

		if (isRunning) {
			try {
				if (pcmPlayedOS != null) {

					// put throws a buffer overflow if data has more than 80 shorts; the catch
					// below swallows it and nothing is written for that call. Little-endian order
					// must match the order stop uses to read the file back.
					ByteBuffer.wrap(writeBufferPlay)
							.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
							.put(data);
					pcmPlayedOS.write(writeBufferPlay);
					pcmPlayedOS.flush();
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	}

	public void writeToFileRecordedData(short[] data) {

		if (isRunning) {

			try {
				if (pcmRecordedOS != null) {

					// Same framing as the played side, so frame n of each file covers the same
					// 80-sample slot when the two are mixed.
					ByteBuffer.wrap(writeBufferRecord)
							.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
							.put(data);
					pcmRecordedOS.write(writeBufferRecord);
					pcmRecordedOS.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Not gated by isRunning, because stop calls it after clearing that flag.
	 */
	private void writeToFileMixedData(short[] data) {

		try {
			if (pcmOS != null) {

				ByteBuffer.wrap(writeBuffer).order(ByteOrder.LITTLE_ENDIAN)
						.asShortBuffer().put(data);
				pcmOS.write(writeBuffer);
				pcmOS.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public synchronized void start() {

		if (isRunning) {

			return;
		}
		// Set before the files are opened: if opening throws, the recorder still counts as
		// running, but the streams stay null and the writers skip.
		isRunning = true;

		try {
			playFilePathName = getTempFileNameForPlay();
			Log.i("dalven", "playFilePathName = " + playFilePathName);
			pcmPlayedFile = new File(playFilePathName);
			pcmPlayedOS = new FileOutputStream(pcmPlayedFile);
			Log.i("dalven", "file created pcmPlayedFile");

			recordFilePathName = getTempFileNameForRecord();
			Log.i("dalven", "filePathRecord = " + recordFilePathName);
			pcmRecordedFile = new File(recordFilePathName);
			pcmRecordedOS = new FileOutputStream(pcmRecordedFile);
			Log.i("dalven", "file created pcmRecordedFile");

		} catch (Exception e) {
			Log.i("dalven", "exception " + e.toString());
			e.printStackTrace();
		}

		Log.i("dalven", "start --");

	}

	public synchronized void stop() {

		if (!isRunning) {

			return;
		}

		Log.i("dalven", "stop ++");

		try {
			if (pcmPlayedOS != null) {

				pcmPlayedOS.flush();
				pcmPlayedOS.close();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		try {
			if (pcmRecordedOS != null) {

				pcmRecordedOS.flush();
				pcmRecordedOS.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Cleared before mixing, so public writes arriving after this point are ignored.
		isRunning = false;
		try {
			// The mixed file is opened before the path check, so even the early return below
			// leaves a fresh pcmFile behind.
			String filePath = getTempFilename();
			Log.i("dalven", "filePath for mixed data = " + filePath);
			pcmFile = new File(filePath);
			pcmOS = new FileOutputStream(pcmFile);
			Log.i("dalven", "file created mixed data");

		} catch (Exception e) {
			Log.i("dalven", "exception file creation mixed data "
					+ e.toString());
			e.printStackTrace();
		}


		// The names are null only if start failed before computing them; in that case only the
		// empty mixed file is closed.
		if (playFilePathName == null || recordFilePathName == null) {
			try {
				if (pcmOS != null) {
					pcmOS.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("dalven", "stop --");
			return;
		}

		File playedFile = new File(playFilePathName);
		File recordedFile = new File(recordFilePathName);
		Log.i("dalven", "playFile.length() =" + playedFile.length());
		Log.i("dalven", "sendFile.length() = " + recordedFile.length());

		try {
			byte readPlayData[] = fullyReadFileToBytes(playedFile);
			Log.i("dalven", "readPlayData length = " + readPlayData.length);

			// An odd trailing byte is dropped by the halving.
			short shortsPlayData[] = new short[readPlayData.length / 2];

			ByteBuffer.wrap(readPlayData).order(ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer().get(shortsPlayData);
			Log.i("dalven", "shortsPlayData length = "
					+ shortsPlayData.length);

			byte readSendData[] = fullyReadFileToBytes(recordedFile);

			Log.i("dalven", "readSendData length = " + readSendData.length);

			short shortsSendData[] = new short[readSendData.length / 2];
			ByteBuffer.wrap(readSendData).order(ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer().get(shortsSendData);
			Log.i("dalven", "shortsSendData length = "
					+ shortsSendData.length);

			int packetNo = 0;

			int i = 0;
			// i and packetNo advance together. Example: a 1000-byte played file gives 500 shorts
			// and a 960-byte recorded file gives 480. Frames 0 to 5 are mixed, then packetNo 6
			// gives to = 560 > 480 and the loop breaks. The output is 960 bytes, and the longer
			// file's extra samples are discarded.
			while (i < shortsPlayData.length && i < shortsSendData.length) {
				int from = (packetNo * 80);
				int to = (packetNo * 80) + 80;

				if (to > shortsPlayData.length || to > shortsSendData.length)
					break;

				System.arraycopy(shortsSendData, from,dataBaseForMixing[0], 0, 80);
				System.arraycopy(shortsPlayData, from,dataBaseForMixing[1], 0, 80);

				// A new array is built for each frame; getMixingData_v3 fills all 80 entries.
				short dataToWrite[] = new short[80];

				getMixingData_v3(dataToWrite, 80, 2);
				writeToFileMixedData(dataToWrite);
				packetNo++;
				i++;
			}

		}

		catch (IOException e1) {
			// A read failure skips all mixing, but the mixed stream is still closed below.
			Log.i("dalven", "Exception in Audio data mixing");

		}
		try {
			if (pcmOS != null) {

				pcmOS.flush();
				pcmOS.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("dalven", "stop --");

	}

	/**
	 * Sizes the array from length(), then keeps reading into tmpBuff and copying to the unfilled
	 * tail until all bytes have arrived.
	 */
	private byte[] fullyReadFileToBytes(File f) throws IOException {
		int size = (int) f.length();
		byte bytes[] = new byte[size];
		byte tmpBuff[] = new byte[size];
		FileInputStream fis = new FileInputStream(f);
		try {
			int read = fis.read(bytes, 0, size);
			if (read < size) {
				int remain = size - read;
				while (remain > 0) {
					read = fis.read(tmpBuff, 0, remain);
					System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
					remain -= read;
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			fis.close();
		}

		return bytes;
	}

	/**
	 * Builds a path inside the recorder folder under external storage, creating the folder if it
	 * is absent. The two methods below follow the same steps for their own file names.
	 */
	private String getTempFileNameForPlay() {

		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}

		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE_PLAYED);

		if (tempFile.exists())
			tempFile.delete();

		return file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE_PLAYED;
	}

	private String getTempFileNameForRecord() {

		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}

		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE_RECORDED);

		if (tempFile.exists())
			tempFile.delete();

		return file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE_RECORDED;
	}

	private String getTempFilename() {

		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}

		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE);

		if (tempFile.exists())
			tempFile.delete();

		return file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE;
	}

	/**
	 * Length of the mixed file; 0 until the first stop creates it.
	 */
	public long recorderFileSize() {

		if (pcmFile != null) {

			return pcmFile.length();
		}

		return 0;
	}

	// Sums the channels in dataBaseForMixing and compresses the sum piecewise to stay in 16-bit range.
	private void getMixingData_v3(short[] four, int length, int size) {

		// Overwritten by the loop whenever length > 0.
		four[0] = 0;
		for (int i = 0; i < length; i++) {

			long sum = 0;
			for (int j = 0; j < size; j++) {

				sum += (long) dataBaseForMixing[j][i];
			}

			// Counts how many whole 32768-wide ranges |sum| spans, capped at 4. With two channels
			// |sum| is at most 65536, so RSH is 0, 1 or 2 here.
			int RSH = (int) (Math.abs(sum)) >> 15;

			if (RSH > 4) {
				RSH = 4;
			}

			int tmp = (int) Math.abs(sum) & 0x7FFF;
			// The low 15 bits are multiplied by 7, shifted right, and added to the table base for
			// that range. Example: sum 10000 gives RSH 0 and tmp 10000, so 70000 >> 3 = 8750.
			// Example: sum 40000 gives RSH 1 and tmp 7232, so 28672 + (50624 >> 6) = 28672 + 791 =
			// 29463. A negative sum gives the same magnitude with a negative sign.
			four[i] = (short) (sgn(sum) * (getKnj(8, RSH) + ((tmp * 4 + tmp * 2 + tmp) >> getRshnj(8, RSH))));

		}

	}

	/**
	 * Lookup by mun (8 or 16) and in (0 to 4); any other pair returns 0. Only mun 8 is used in
	 * this class.
	 */
	short getKnj(int mun, int in) {

		if (mun == 8) {

			switch (in) {
			case 0:
				return 0;

			case 1:
				return 28672;

			case 2:
				return 32256;

			case 3:
				return 32704;

			case 4:
				return 32760;

			default:
				return 0;

			}

		} else if (mun == 16) {

			switch (in) {
			case 0:
				return 0;

			case 1:
				return 30720;

			case 2:
				return 32640;

			case 3:
				return 32760;

			case 4:
				return 32767;

			default:
				return 0;

			}

		}

		return 0;

	}

	/**
	 * For mun 8 the shift is 3 × (in + 1). Unmatched in values and other mun values fall through
	 * to (in + 1) × 4.
	 */
	int getRshnj(int mun, int in) {
		if (mun == 8) {

			switch (in) {
			case 0:
				return 3;

			case 1:
				return 6;

			case 2:
				return 9;

			case 3:
				return 12;

			case 4:
				return 15;

			default:
				break;

			}

		} else if (mun == 16) {

			switch (in) {
			case 0:
				return 4;

			case 1:
				return 8;

			case 2:
				return 12;

			case 3:
				return 16;

			case 4:
				return 20;

			default:
				break;

			}
		}

		return (in + 1) * 4;
	}

	/**
	 * Zero counts as positive; that is harmless, because a zero sum yields 0 + (0 >> 3) = 0.
	 */
	int sgn(long in) {
		if (in < 0) {

			return -1;
		}

		return 1;
	}

}
