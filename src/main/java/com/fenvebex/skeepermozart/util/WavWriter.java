package com.fenvebex.skeepermozart.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavWriter {
	public WavWriter() {
	}

	/**
	 * Writes the header, then the first sampleCount samples. data must hold at least sampleCount
	 * values. A failed write is printed, and the file is closed.
	 */
	public static void writeWav(short[] data, int sampleCount, File file) {
		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			byte[] header = WavWriter.createWavHeader(sampleCount);
			output.write(header);
			for (int i = 0; i < sampleCount; i++) {
				// WAV samples are little-endian but DataOutputStream.writeShort writes big-endian,
				// so each sample is split by hand, low byte first.
				output.writeByte((byte) data[i]); // write LSB
				output.writeByte((byte) (data[i] >> 8));
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a 44-byte header for mono 16-bit PCM at 8000 Hz. sampleCount counts samples, not
	 * bytes: 8000 samples (one second) give a data size of 16000 and a RIFF size of 16036.
	 */
	public static byte[] createWavHeader(int sampleCount) {
		byte[] data = new byte[44];
		// These int sizes overflow once sampleCount nears Integer.MAX_VALUE / 2.
		int rawDataSize = 2 * sampleCount; // number of bytes;
		long sampleRate = 8000; // [Hz]
		long sampleSizeInBits = 16;
		long channels = 1;
		// 8000 * 16 * 1 / 8 = 16000 bytes per second. blockAlign comes to 2 bytes per frame.
		long byteRate = (long) (sampleRate * sampleSizeInBits * channels/8);
		int blockAlign = (int) (sampleSizeInBits * channels/8);
		// write the wav file per the wav file format
        data[ 0] = (byte) 'R'; // bytes 0-3
        data[ 1] = (byte) 'I';
        data[ 2] = (byte) 'F';
        data[ 3] = (byte) 'F';
        int fileSize = rawDataSize + 44 - 8; // sum of data size + header size - size of first two header fields
        // Multi-byte header fields are little-endian, with the lowest byte at the lowest offset.
        data[ 4] = (byte) (fileSize & 0xff); // file size, in bytes bytes 4-7
        data[ 5] = (byte) (fileSize >> 8 & 0xff);
        data[ 6] = (byte) (fileSize >> 16 & 0xff);
        data[ 7] = (byte) (fileSize >> 24 & 0xff);
        data[ 8] = (byte) 'W'; // bytes 8-11
        data[ 9] = (byte) 'A';
        data[10] = (byte) 'V';
        data[11] = (byte) 'E';
        data[12] = (byte) 'f'; // bytes 12-15
        data[13] = (byte) 'm';
        data[14] = (byte) 't';
        data[15] = (byte) ' ';
        data[16] = (byte) 16; // bytes 16-19 size of format field
        data[17] = (byte) 0; // so just 16 bytes of data
        data[18] = (byte) 0;
        data[19] = (byte) 0;
        data[20] = (byte) 1; // bytes 20-21 data format, 1 = uncompressed pcm
        data[21] = (byte) 0; 
        data[22] = (byte) channels; // bytes 22-23 number of channels
        data[23] = (byte) 0;
        data[24] = (byte) (sampleRate & 0xff); // bytes 24-27 sample rate
        data[25] = (byte) (sampleRate >> 8 & 0xff);
        data[26] = (byte) (sampleRate >> 16 & 0xff);
        data[27] = (byte) (sampleRate >> 24 & 0xff);
        data[28] = (byte) (byteRate & 0xff); // bytes 28-31 byte rate
        data[29] = (byte) (byteRate >> 8 & 0xff);
        data[30] = (byte) (byteRate >> 16 & 0xff);
        data[31] = (byte) (byteRate >> 24 & 0xff);
        data[32] = (byte) blockAlign; // bytes 32-33 block alignment
        data[33] = (byte) 0;
        data[34] = (byte) sampleSizeInBits; // bytes 34-35 sample size
        data[35] = (byte) 0;
        // data section bytes 36-39 (next four bytes of header)
        data[36] = (byte) 'd';
        data[37] = (byte) 'a';
        data[38] = (byte) 't';
        data[39] = (byte) 'a';
        // bytes 40-43 data size
        data[40] = (byte) (rawDataSize & 0xff);
        data[41] = (byte) (rawDataSize >> 8 & 0xff);
        data[42] = (byte) (rawDataSize >> 16 & 0xff);
        data[43] = (byte) (rawDataSize >> 24 & 0xff);
		return data; 
	}

}
