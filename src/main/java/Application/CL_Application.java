/*
 * Plays AIFF, AU, SND, WAV and MP3 files in a small Swing window. The constructor shows a splash
 * screen for three seconds and asks for a file up to three times. It then builds transport
 * buttons, a time label and a horizontal scroll bar, and reads the file's length and duration. For
 * non-MP3 files, playSoundThread copies bytes from an AudioInputStream to a SourceDataLine and
 * tracks the position in lBytesRead. MP3 files go to the Decoder starting at m_iFrames, while a
 * helper thread polls the decoder's frame. The handlers and playback threads share alive, isEnd,
 * lBytesRead, m_iFrames and the button states.
 */
package Application;

import Constants.CL_Constants;

import SplashScreen.CL_AsyncImageLoader;
import SplashScreen.CL_SplashScreen;

import Util.CL_File;
import Util.CL_Filter;
import Util.CL_OptionOpenPane;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.jaudiotagger.audio.mp3.MP3File;
import org.mp3transform.Decoder;

public class CL_Application implements CL_Constants {
	/**
	 * Buffer size for the MP3 input stream, and the largest chunk each read-write step moves
	 * during non-MP3 playback.
	 */
	private final int BUFFER_SIZE = 1024;
	/**
	 * Created once in the constructor and reused for every MP3 run; it also holds the frame
	 * position that the handlers set and read.
	 */
	private Decoder decoder = null;
	
	/**
	 * Opened only for the duration of a use, then closed and set to null, so each playback run
	 * reopens the file from its start.
	 */
	private AudioInputStream audioStream;
	private AudioFormat audioFormat;
	private SourceDataLine sourceLine;

	private JButton btnRW = null;
	private JButton btnRAZ = null;
	private JButton btnStop = null;
	private JButton btnPlay = null;
	private JButton btnFW = null;
	private JButton btnEject = null;
	private JLabel lblDuration = null;
	private File file1 = null;
	/**
	 * True while a playback run is active. Clearing it ends the non-MP3 copy loop after its
	 * current buffer and ends the MP3 poll thread. The slider listener only seeks while it is
	 * false or the decoder is paused.
	 */
	private volatile boolean alive = false;
	/**
	 * Byte offset into the audio stream where the next non-MP3 run skips to; a run adds each read
	 * count, so Stop leaves it at the stop point.
	 */
	private long lBytesRead = 0;
	/**
	 * For MP3, the track length in seconds from the tag header. For other formats, the bytes per
	 * millisecond (frame size times frame rate over 1000, truncated): 16-bit stereo at 44100 Hz
	 * gives 4 × 44100 / 1000 = 176.4, stored as 176.
	 */
	private float fDuration = 0;
	/**
	 * Number of MP3 frames; used as the slider maximum and to turn a frame into a time.
	 */
	private float fLength = 0;
	/**
	 * Set false when a playback thread starts and set true again when it ends, mp3 or not.
	 */
	private volatile boolean isEnd = true;
	/**
	 * Holds the byte position divided by m_iFactor for non-MP3 files, or the frame number for MP3
	 * files.
	 */
	private JScrollBar m_slider = null;
	private int m_iFactor = 1;
	/**
	 * Frame that the next MP3 run starts from; set by rewind, forward, reset and slider moves.
	 */
	private int m_iFrames = 0;
	

	public CL_Application () {
		// The sleep runs on the constructing thread, so the splash stays up for three seconds
		// before any dialog appears.
		CL_SplashScreen splash = new CL_SplashScreen();
		splash.setUndecorated(true);
		splash.positionAtCenter(1, 1);
		splash.setVisible(true);
		CL_AsyncImageLoader loader = new CL_AsyncImageLoader(splash);
		loader.start();
		try {
		    Thread.sleep(3000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		splash.setVisible(false);
		
		decoder = new Decoder();
		ArrayList<CL_Filter> alFilters = new ArrayList<CL_Filter>();
		alFilters.add(new CL_Filter("aiff", "aiff - Audio AIFF"));
		alFilters.add(new CL_Filter("au", "au - Audio AU"));
		alFilters.add(new CL_Filter("snd", "snd - Audio SND"));
		alFilters.add(new CL_Filter("wav", "wav - Audio WAVE"));
		alFilters.add(new CL_Filter("mp3", "mp3 - Audio MPEG-3"));
		
		// Initial suggestion passed to the first dialog; the loop below always replaces it.
		file1 = new File(new JFileChooser().getCurrentDirectory() + File.separator + "audiotoplay.wav");
		int iTrys = 0;
		// The dialog is shown at least once, then again while the result is null or has none of
		// the five extensions, for at most three dialogs. A null after the third ends the program.
		while (iTrys == 0
				|| (file1 == null && iTrys < 3)
				|| (file1 != null && iTrys < 3 && 
						!CL_File.getExtension(file1).equals("aiff")
					&& !CL_File.getExtension(file1).equals("au")
					&& !CL_File.getExtension(file1).equals("snd")
					&& !CL_File.getExtension(file1).equals("wav")
					&& !CL_File.getExtension(file1).equals("mp3")
					)) {
			file1 = CL_OptionOpenPane.showOpenDialogFileWithFilters(
					null, 
					new JFileChooser(), 
					alFilters, 
					"SimpleSoundPlayer v1.0",
					"OK",
					file1);
			iTrys++;
		}
		if (file1 == null) {
			System.exit(0);
		}
		
		// Must run before the slider maximum is computed, because that divides the file length by
		// m_iFactor.
		setFactor();
		
		JFrame f = new JFrame();
		f.setTitle("SimpleSoundPlayer v1.0");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    JPanel p = new JPanel();
	    p.setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.WEST;

	    c.ipadx = 3;
	    c.ipady = 3;
	    c.gridx = 1;
	    c.gridy = 1;
	    c.gridwidth = 1;
        p.add(btnRW = new JButton("<<"), c);
        btnRW.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            	// For non-MP3 files, polls isEnd every 250 ms until any playback run has finished,
            	// then moves back 300000 bytes, clamping at 0 and disabling rewind there.
            	if (!CL_File.getExtension(file1).equals("mp3")) {
                	while (isEnd == false) {
        				try {
        					Thread.sleep(250); 
        				} catch (Exception e1) {}
                	}
            		lBytesRead -= 300000;
            		if (lBytesRead <= 0) {
                    	lBytesRead = 0;
                    	btnRW.setEnabled(false);
            		}
            		else {
                    	btnRW.setEnabled(true);
            		}
                	btnPlay.setEnabled(true);
                	btnStop.setEnabled(false);
                	btnFW.setEnabled(true);
                	btnRAZ.setEnabled(true);
                	m_slider.setValue((int)(lBytesRead / m_iFactor));
                	// Bytes divided by bytes per millisecond gives milliseconds: 300000 / 176 =
                	// 1704 ms, shown as "00:00:01.704".
                	lblDuration.setText(to000000((long)(lBytesRead / fDuration)));
            	}
            	else {
                	// For MP3, steps back 300 frames from the slider's value. It then unpauses and
                	// stops a running decoder and clears alive so the poll thread exits.
                	m_iFrames = m_slider.getValue() - 300;
    				if (decoder.isRunning()) {
    					decoder.pause(false);
    				}
    				if (decoder.isRunning()) {
    					decoder.stop();
    				}
            		alive = false;
            		if (m_iFrames <= 0) {
                    	m_iFrames = 0;
                    	btnRW.setEnabled(false);
            		}
            		else {
                    	btnRW.setEnabled(true);
            		}
                	btnPlay.setEnabled(true);
                	btnStop.setEnabled(false);
                	btnFW.setEnabled(true);
                	btnRAZ.setEnabled(true);
                	m_slider.setValue(m_iFrames);
        			// Frame fraction times track seconds times 1000 gives milliseconds: frame 300
        			// of 12000 in a 300 s track gives 0.025 × 300 = 7.5 s, shown as
        			// "00:00:07.500".
        			float fract = m_iFrames / fLength; 
        			float duration = fract * fDuration;
                	lblDuration.setText(to000000((long)(duration * 1000)));
            	}
            }
        });

	    c.gridx = 2;
	    c.gridy = 1;
        p.add(btnRAZ = new JButton("00"), c);
        // Reset clears both the byte and the frame positions whatever the file type, and ends any
        // run through alive and the decoder.
        btnRAZ.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            	lBytesRead = 0;
            	lblDuration.setForeground(Color.BLACK);
				alive = false;
				if (decoder.isRunning()) {
					decoder.stop();
				}
				if (decoder.isRunning()) {
					decoder.pause(false);
				}
	        	decoder.setFrame(0);
	        	decoder.setStartFrame(0);
	        	m_slider.setValue(0);
	        	m_iFrames = 0;
            	lblDuration.setText(to000000(0));
            	btnPlay.setEnabled(true);
            	btnStop.setEnabled(false);
            	btnRW.setEnabled(false);
            	btnFW.setEnabled(true);
            }
        });

	    c.gridx = 3;
	    c.gridy = 1;
        // A running MP3 decoder is paused, keeping its position for Play. Otherwise alive is
        // cleared, so the copy loop exits and lBytesRead keeps the stop point. Red marks the
        // stopped state.
        p.add(btnStop = new JButton("\u25A0"), c);
        btnStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
				if (decoder.isRunning()) {
					decoder.pause(true);
	            }
				else {
					alive = false;
	            }
            	btnPlay.setEnabled(true);
            	btnStop.setEnabled(false);
            	btnFW.setEnabled(true);
            	btnRW.setEnabled(true);
            	btnRAZ.setEnabled(true);
            	btnEject.setEnabled(true);
            	lblDuration.setForeground(Color.RED);
            }
        });
	    c.gridx = 4;
	    c.gridy = 1;
        p.add(btnPlay = new JButton("\u25BA"), c);
        btnPlay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
				// A running decoder here means a paused MP3, which is resumed in place. Anything
				// else starts a fresh run from the stored position.
				if (decoder.isRunning()) {
					decoder.pause(false);
	            	btnRW.setEnabled(false);
	            	btnFW.setEnabled(false);
	            	btnStop.setEnabled(true);
	            	btnPlay.setEnabled(false);
	            	btnRAZ.setEnabled(false);
	            	btnEject.setEnabled(false);
	            	lblDuration.setForeground(Color.GREEN);
		    	}
		    	else {
					// A run that is still ending is waited for, as in << and >>, so that two runs
					// never share the stream, the line and alive.
					while (isEnd == false) {
						try {
							Thread.sleep(250); 
						} catch (Exception e1) {}
					}
					// Each run gets a new thread, which sets its own button states on entry and
					// exit.
					new playSoundThread().start();
	            }
            }
        });

	    c.gridx = 5;
	    c.gridy = 1;
        p.add(btnFW = new JButton(">>"), c); 
        btnFW.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            	
            	// For non-MP3 files, waits for any run to end as rewind does, then advances 300000
            	// bytes, clamping at the file's length and disabling forward there.
            	if (!CL_File.getExtension(file1).equals("mp3")) {
                	while (isEnd == false) {
        				try {
        					Thread.sleep(250); 
        				} catch (Exception e1) {}
                	}
	            	lBytesRead += 300000;
	            	btnRAZ.setEnabled(true);
	            	btnPlay.setEnabled(true);
	            	btnRW.setEnabled(true);
	            	if (lBytesRead >= file1.length()) {
	                	lBytesRead = file1.length();
	                	btnFW.setEnabled(false);
	            	}
	            	else {
	                	btnFW.setEnabled(true);
	            	}
	            	m_slider.setValue((int)(lBytesRead / m_iFactor));
	            	lblDuration.setText(to000000((long)(lBytesRead / fDuration)));
            	}
            	else {
                	// For MP3, advances 300 frames from the slider's value. Forward is disabled
                	// when the decoder's own frame has reached fLength.
                	m_iFrames = m_slider.getValue() + 300;
    				if (decoder.isRunning()) {
    					decoder.pause(false);
    				}
    				if (decoder.isRunning()) {
    					decoder.stop();
    				}
            		alive = false;
                	if (decoder.getFrame() >= fLength) {
                    	decoder.setFrame((int)(fLength));
                    	btnFW.setEnabled(false);
                	}
                	else {
                    	btnFW.setEnabled(true);
                	}
                	btnRAZ.setEnabled(true);
                	btnPlay.setEnabled(true);
                	btnRW.setEnabled(true);
                	m_slider.setValue(m_iFrames);
        			float fract = m_iFrames / fLength; 
        			float duration = fract * fDuration;
                	lblDuration.setText(to000000((long)(duration * 1000)));
            	}
            }
        });

	    // Spacer that puts a gap before the eject button.
	    c.gridx = 8;
	    c.gridy = 1;
        p.add(new JLabel("     "), c);

	    c.gridx = 9;
	    c.gridy = 1;
        p.add(btnEject = new JButton("E"), c); 
        btnEject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
        		// Ends any run before asking for a file: clears alive, unpauses a paused decoder
        		// and stops a running one.
        		alive = false;
				if (decoder.isPaused()) {
					decoder.pause(false);
	            }
				if (decoder.isRunning()) {
					decoder.stop();
	            }
				ArrayList<CL_Filter> alFilters = new ArrayList<CL_Filter>();
				alFilters.add(new CL_Filter("aiff", "aiff - Audio AIFF"));
				alFilters.add(new CL_Filter("au", "au - Audio AU"));
				alFilters.add(new CL_Filter("snd", "snd - Audio SND"));
				alFilters.add(new CL_Filter("wav", "wav - Audio WAVE"));
				alFilters.add(new CL_Filter("mp3", "mp3 - Audio MPEG-3"));
				int iTrys = 0;
				// Same three-try loop as in the constructor, with the current file as the dialog's
				// suggestion.
				while (iTrys == 0
					|| (file1 == null && iTrys < 3)
					|| (file1 != null && iTrys < 3 && 
							!CL_File.getExtension(file1).equals("aiff")
						&& !CL_File.getExtension(file1).equals("au")
						&& !CL_File.getExtension(file1).equals("snd")
						&& !CL_File.getExtension(file1).equals("wav")
						&& !CL_File.getExtension(file1).equals("mp3")
						)) {
					file1 = CL_OptionOpenPane.showOpenDialogFileWithFilters(
							null, 
							new JFileChooser(), 
							alFilters, 
							"SimpleSoundPlayer v1.0",
							"OK",
							file1);
					iTrys++;
				}
				// A new file resets the byte and frame positions, then reloads the duration and
				// slider range for its type.
				if (file1 != null) {
					lBytesRead = 0;
					if (decoder.isRunning()) {
						decoder.pause(false);
		            }
		        	decoder.setFrame(0);
	        		decoder.stop();
		        	m_slider.setValue(0);
                	lblDuration.setText(to000000(0));
	            	btnPlay.setEnabled(true);
	            	btnStop.setEnabled(false);
	            	btnRW.setEnabled(false);
	            	btnFW.setEnabled(true);
                	lblDuration.setForeground(Color.BLACK);
                	// The MP3 duration in seconds and the frame count come from the jaudiotagger
                	// headers of the new file.
                	if (CL_File.getExtension(file1).equals("mp3")) {
						MP3File mp3 = null;
						try {
							mp3 = new MP3File(file1);
	    				fDuration = mp3.getAudioHeader().getTrackLength();
	                	fLength = mp3.getMP3AudioHeader().getNumberOfFrames();
	                	m_slider.setValue(0);
	                	m_slider.setMaximum((int)fLength);
	                	// Set after setMaximum, whose adjustment event shows frame 0's time in the
	                	// label.
    			    	lblDuration.setText(to000000((long)(fDuration * 1000)));
						} catch (Exception e1) {
	        				JOptionPane.showMessageDialog(null, e1.getMessage(), "SimpleSoundPlayer", JOptionPane.ERROR_MESSAGE);
						}
                	}
                	else {
                    	try {
                    		// Recomputed because the new file's size can fall in a different size
                    		// band.
                    		setFactor();
        					audioStream = AudioSystem.getAudioInputStream(file1);
		                	m_slider.setValue(0);
		                	m_slider.setMaximum((int)(file1.length() / m_iFactor));
    			        	fDuration = (long)((audioStream.getFormat().getFrameSize() * audioStream.getFormat().getFrameRate()) / 1000);
    			        	lblDuration.setText(to000000((long)(file1.length() / fDuration)));
						} catch (Exception e1) {
	        				JOptionPane.showMessageDialog(null, e1.getMessage(), "SimpleSoundPlayer", JOptionPane.ERROR_MESSAGE);
						}
						finally 
						{
							// The stream is opened only to read the format; the playback thread
							// reopens the file when it plays.
							if (audioStream != null) {
								try { 
									audioStream.close();
								}
								catch (Exception e1) {}
								audioStream = null;
			                }
						}
                	}
	            	btnRAZ.setEnabled(true);
	            	btnRW.setEnabled(false);
	            	btnFW.setEnabled(true);
	            	btnStop.setEnabled(false);
	            	btnPlay.setEnabled(true);
	            } 
				else {
	            	// Without a file, every transport button but eject is disabled.
	            	btnRAZ.setEnabled(false);
	            	btnRW.setEnabled(false);
	            	btnFW.setEnabled(false);
	            	btnStop.setEnabled(false);
	            	btnPlay.setEnabled(false);
		        	m_slider.setValue(0);
                	lblDuration.setText("00:00:00.000");
	            }
            }
        });
	    lblDuration = new JLabel("00:00:00.000", JLabel.CENTER);
	    lblDuration.setFont(FONT_ARIAL_BOLD);
	    lblDuration.setForeground(Color.BLACK);
	    c.gridx = 0;
	    c.gridy = 2;
	    // The label and the scroll bar each span the ten grid columns below the button row.
	    c.gridwidth = 10;
	    c.anchor = GridBagConstraints.CENTER;
        p.add(lblDuration, c);

	    c.gridx = 0;
	    c.gridy = 3;
	    c.gridwidth = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
	    p.add(m_slider = new JScrollBar(JScrollBar.HORIZONTAL), c);

        f.add(p);
	    
	    // In the initial state only Play, Forward and Eject are enabled.
	    btnRW.setEnabled(false);
    	btnRAZ.setEnabled(false);
    	btnStop.setEnabled(false);

        f.pack();
        f.setLocationRelativeTo(null);
	    f.setResizable(false);
        f.setVisible(true);
        
        lblDuration.setForeground(Color.BLACK);
        
    	// The initial duration and slider range are read after the window is shown, so a header
    	// error dialog appears over it.
    	if (CL_File.getExtension(file1).equals("mp3")) {
			MP3File mp3 = null;
			try {
				mp3 = new MP3File(file1);
			fDuration = mp3.getAudioHeader().getTrackLength();
	    	lblDuration.setText(to000000((long)(fDuration * 1000)));
        	fLength = mp3.getMP3AudioHeader().getNumberOfFrames();
        	m_slider.setValue(0);
        	m_slider.setMaximum((int)fLength);
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(null, e1.getMessage(), "SimpleSoundPlayer", JOptionPane.ERROR_MESSAGE);
			}
    	}
    	else {
	    	try {
				audioStream = AudioSystem.getAudioInputStream(file1);
				audioFormat = audioStream.getFormat();
	        	m_slider.setValue(0);
	        	// A 50,000,000-byte file has a factor of 10, so the slider maximum is 5,000,000.
	        	m_slider.setMaximum((int)(file1.length() / m_iFactor));
	        	fDuration = (long)((audioStream.getFormat().getFrameSize() * audioStream.getFormat().getFrameRate()) / 1000);
	        	lblDuration.setText(to000000((long)(file1.length() / fDuration)));
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(null, e1.getMessage(), "SimpleSoundPlayer", JOptionPane.ERROR_MESSAGE);
			} 
            finally
            {
				if (audioStream != null) {
					try { 
						audioStream.close();
                    }
					catch (Exception e1) {}
					audioStream = null;
                }
            }
    	}
        
	    
	    // Added after the initial setValue and setMaximum calls, so those calls do not trigger a
	    // seek.
	    m_slider.addAdjustmentListener(new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
	    		// Seeking via the slider is only handled while not actively playing
	    		if ((alive == false || decoder.isPaused() == true) && file1 != null) {
					if (CL_File.getExtension(file1).equals("mp3")) {
	                	// For MP3, the slider value becomes the start frame, and the decoder and
	                	// poll thread are stopped as in rewind.
	                	m_iFrames = m_slider.getValue();
	    				if (decoder.isRunning()) {
	    					decoder.pause(false);
	    				}
	    				if (decoder.isRunning()) {
	    					decoder.stop();
	    				}
	            		alive = false;
	            		if (m_iFrames <= 0) {
	                    	m_iFrames = 0;
	                    	btnRW.setEnabled(false);
	            		}
	            		else {
	                    	btnRW.setEnabled(true);
	            		}
	                	if (decoder.getFrame() >= fLength) {
	                    	decoder.setFrame((int)(fLength));
	                    	btnFW.setEnabled(false);
	                	}
	                	else {
	                    	btnFW.setEnabled(true);
	                	}
	                	btnPlay.setEnabled(true);
	                	btnStop.setEnabled(false);
	                	btnFW.setEnabled(true);
	                	btnRAZ.setEnabled(true);
	        			float fract = m_iFrames / fLength; 
	        			float duration = fract * fDuration;
	                	lblDuration.setText(to000000((long)(duration * 1000)));
	        		}
	        		else {
	                	// For other formats, the slider value times the factor gives a byte
	                	// offset: 12345 with factor 10 gives 123450 bytes. The label is updated
	                	// only once fDuration holds a positive rate.
	                	lBytesRead = m_slider.getValue() * m_iFactor;
	        			if (fDuration > 0) {
	        				lblDuration.setText(to000000((long)(m_slider.getValue() * m_iFactor / fDuration)));
	        			}
	        		}
	    		}
	    	}
	    });	    
	}


	/**
	 * Carries out one playback run from the stored position; while it runs isEnd is false and most
	 * controls are disabled.
	 */
	class playSoundThread extends Thread {
        String strFilename = null;

        public playSoundThread() {
        }
	    
	    public void run() {
        	isEnd = false;
        	btnRW.setEnabled(false);
        	btnFW.setEnabled(false);
        	btnStop.setEnabled(true);
        	btnPlay.setEnabled(false);
        	btnRAZ.setEnabled(false);
        	btnEject.setEnabled(false);
        	lblDuration.setForeground(Color.GREEN);
        	
        	if (CL_File.getExtension(file1).equals("mp3")) {
        		FileInputStream in = null;
        		BufferedInputStream bin = null;
				try {
					in = new FileInputStream(file1);
					bin = new BufferedInputStream(in, BUFFER_SIZE);
					// Set before the poll thread starts, so its loop runs. The poll thread
					// refreshes the slider and label from decoder.getFrame() every 200 ms until
					// alive is cleared.
					alive = true;
					new Thread(new Runnable() {
			    	    public void run() {
							while (alive) {
					        	// With the slider maximum equal to fLength, this sets the slider
					        	// to the current frame.
					        	m_slider.setValue((int)(m_slider.getMaximum() * (double)decoder.getFrame() / fLength));
			        			float duration = decoder.getFrame() * fDuration / fLength;
								lblDuration.setText(to000000((long)(duration * 1000)));
								try {Thread.sleep(200);}catch (Exception e) {}
							}
			        	}
			        }).start();
					decoder.setStartFrame(m_iFrames);
					decoder.play(file1.getName(), bin);
		    		// Once play returns, clearing alive lets the poll thread exit.
		    		alive = false;
					btnStop.setEnabled(false);
		        	btnRW.setEnabled(true);
		        	btnRAZ.setEnabled(true);
					if (lBytesRead >= file1.length()) {
			        	btnPlay.setEnabled(false);
			        	btnFW.setEnabled(false);
					}
					else {
						btnPlay.setEnabled(true);
						btnFW.setEnabled(true);
					}
				} catch (Exception e) {
    				JOptionPane.showMessageDialog(null, e.getMessage(), "SimpleSoundPlayer", JOptionPane.ERROR_MESSAGE);
					// The finally block still runs after this return, so the streams are closed
					// and isEnd is set back to true.
					return;
				}
                finally
                {
                	alive = false;
	                if (bin != null) {
						try { bin.close();} 
						catch (Exception e) {}
	                }
	                if (in != null) {
	                	try { in.close();} 
	                	catch (Exception e) {}
	                }
		        	btnRW.setEnabled(true);
		        	btnFW.setEnabled(true);
		        	btnStop.setEnabled(false);
		        	btnPlay.setEnabled(true);
		        	btnRAZ.setEnabled(true);
		        	btnEject.setEnabled(true);
		        	// Set last, so the handlers that wait on isEnd see the controls and streams
		        	// already reset.
		        	isEnd = true;
                }
        	}
        	else {
            	try {
					// Each run opens the file afresh and opens a line in the stream's own format.
					audioStream = AudioSystem.getAudioInputStream(file1);
					audioFormat = audioStream.getFormat();
	
	                DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
	                sourceLine = (SourceDataLine) AudioSystem.getLine(info);
	                sourceLine.open(audioFormat);
	                sourceLine.start();
                    try {
                    	// A failed skip is ignored, and playback goes on from wherever the stream
                    	// stands.
                    	audioStream.skip(lBytesRead);
    				}
                    catch (Exception e1) {}
                    
	                int nBytesRead = 0;
	                byte[] abData = new byte[BUFFER_SIZE];
		    		alive = true;
		            // Each pass reads up to BUFFER_SIZE bytes and writes them to the line, until
		            // the end of the stream or until alive is cleared by Stop, Reset or Eject.
		            while (nBytesRead != -1 && alive) {
		                try {
		                    nBytesRead = audioStream.read(abData, 0, abData.length);
		                } catch (IOException e) {
		                	// A read error ends the run as the end of the stream does.
		                	nBytesRead = -1;
		                }
			            // lBytesRead advances with each read, so a later run resumes where this
			            // one stopped.
			            lBytesRead += nBytesRead;
			        	m_slider.setValue((int)(lBytesRead / m_iFactor));
		                if (nBytesRead >= 0) {
		                    sourceLine.write(abData, 0, nBytesRead);
		                }
			        	lblDuration.setText(to000000((long)(lBytesRead / fDuration)));
		            }
		            // At the end of the stream the running line plays out what it still holds.
		            if (alive) {
		                sourceLine.drain();
		            }
		            
	            	btnStop.setEnabled(false);
					btnRW.setEnabled(true);
					btnRAZ.setEnabled(true);
					// Play and Forward stay disabled once the position has reached the file's
					// length.
					if (lBytesRead >= file1.length()) {
		            	btnPlay.setEnabled(false);
		            	btnFW.setEnabled(false);
					}
					else {
		            	btnPlay.setEnabled(true);
		            	btnFW.setEnabled(true);
					}
	                
				} catch (Exception e) {
    				JOptionPane.showMessageDialog(null, e.getMessage(), "SimpleSoundPlayer", JOptionPane.ERROR_MESSAGE);
				}
                finally
                {
            		// Whether the run ended normally, by Stop or by error, the line is stopped,
            		// flushed and closed, the stream is released and the controls are restored.
            		alive = false;
	                if (sourceLine != null) {
	                	sourceLine.stop();
	                	// After a stop what the line still holds is discarded; a stopped line is not
	                	// drained.
	                    sourceLine.flush();
	                    sourceLine.close();
	                    sourceLine = null;
                    }
					if (audioStream != null) {
						try { 
							audioStream.close();
	                    }
						catch (Exception e1) {}
						audioStream = null;
	                }
		        	btnRW.setEnabled(true);
		        	btnFW.setEnabled(true);
		        	btnStop.setEnabled(false);
		        	btnPlay.setEnabled(true);
		        	btnRAZ.setEnabled(true);
		        	btnEject.setEnabled(true);
                }
	        	lblDuration.setForeground(Color.RED);
	        	// Lets the rewind, forward and play handlers waiting on this flag continue.
	        	isEnd = true;
            }
		}
	    
	}

	
	/**
	 * Converts milliseconds to HH:MM:SS.mmm by taking each larger unit out in turn: 3723004 gives
	 * h=1, m=62-60=2, s=3723-120-3600=3, ms=4, shown as "01:02:03.004".
	 */
	private String to000000 (long _l) {
		long h = _l / 1000 / 60 / 60;
		long m = _l / 1000 / 60 - h * 60;
		long s = _l / 1000 - m * 60 - h * 60 * 60;
		long ms = _l - (h * 60 * 60 + m * 60 + s) * 1000;
		return addZero(h) + ":" + addZero(m) + ":" + addZero(s) + "." + add000(ms);
	}
	
	/**
	 * Pads values below 10 to two digits, so hours above 99 print with more digits.
	 */
	private String addZero (long _l) {
		if (_l < 10) {
			return "0" + _l;
		}
		else {
			return _l + "";
		}
	}

	/**
	 * Zero prints as "0" for files over 1000000000 bytes, "00" over 100000000, else "000"; other
	 * values are padded to three digits.
	 */
	private String add000 (long _l) {
		if (_l == 0) {
			if (file1.length() > 1000000000) {
				return "0";
			}
			else if (file1.length() > 100000000) {
				return "00";
			}
			else if (file1.length() > 10000000) {
				return "000";
			}
			
			return "000";
		}
		
		// Non-zero values are padded to three digits: 7 becomes "007" and 45 becomes "045".
		if (_l < 10) {
			return "00" + _l;
		}
		else if (_l < 100) {
			return "0" + _l;
		}
		else {
			return _l + "";
		}
	}

	// Scale factor between byte positions and slider values, so large files fit the slider range
	private void setFactor () {
		// The divisor grows tenfold per size band so slider values stay within the scroll bar's
		// int range: a 150,000,000-byte file gives 100, so its maximum is 1,500,000.
		if (file1.length() > 1000000000) {
			m_iFactor = 1000;
		}
		else if (file1.length() > 100000000) {
			m_iFactor = 100;
		}
		else if (file1.length() > 10000000) {
			m_iFactor = 10;
		}
		else {
			m_iFactor = 1;
		}
	}

	
	public static void main(String[] args) {
		// The constructor runs on this lowered-priority main thread, including the splash wait and
		// the file dialogs.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		new CL_Application();
	}

}
