/*
 * Stand-in for the org.mp3transform mp3 decoder, which no package registry serves. It has only
 * the members that Application.CL_Application calls and hands the decoding and the sound output
 * to JLayer (javazoom:jlayer).
 */
package org.mp3transform;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.JavaSoundAudioDevice;

public class Decoder {
	/**
	 * Written by the Swing handlers and read by the thread in play(), so all are volatile.
	 */
	private volatile boolean m_bRunning = false;
	private volatile boolean m_bPaused = false;
	private volatile boolean m_bStop = false;
	private volatile int m_iFrame = 0;
	private volatile int m_iStartFrame = 0;

	/**
	 * Plays the stream from the start frame until it ends or stop() is called; the frames before
	 * the start frame are read and skipped. While paused it waits and plays nothing.
	 */
	public void play (String _strName, InputStream _in) throws Exception {
		m_bRunning = true;
		m_bStop = false;
		Bitstream bitstream = new Bitstream(_in);
		javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
		AudioDevice device = new JavaSoundAudioDevice();
		try {
			device.open(decoder);
			Header header = null;
			int iFrame = 0;
			while (!m_bStop && (header = bitstream.readFrame()) != null) {
				while (m_bPaused && !m_bStop) {
					Thread.sleep(20);
				}
				// Only a frame that is played becomes the current frame.
				if (iFrame >= m_iStartFrame && !m_bStop) {
					m_iFrame = iFrame;
					SampleBuffer output = (SampleBuffer)decoder.decodeFrame(header, bitstream);
					device.write(output.getBuffer(), 0, output.getBufferLength());
				}
				bitstream.closeFrame();
				iFrame++;
			}
			// Lets the last frames sound unless playback was stopped.
			if (!m_bStop) {
				device.flush();
			}
		}
		finally {
			device.close();
			bitstream.close();
			m_bRunning = false;
		}
	}

	public boolean isRunning () {
		return m_bRunning;
	}

	public void pause (boolean _bPause) {
		m_bPaused = _bPause;
	}

	public boolean isPaused () {
		return m_bPaused;
	}

	/**
	 * Makes a running play() return soon, paused or not; the pause is cleared so that the next
	 * play() plays.
	 */
	public void stop () {
		m_bStop = true;
		m_bPaused = false;
	}

	public int getFrame () {
		return m_iFrame;
	}

	public void setFrame (int _iFrame) {
		m_iFrame = _iFrame;
	}

	public void setStartFrame (int _iStartFrame) {
		m_iStartFrame = _iStartFrame;
	}
}
