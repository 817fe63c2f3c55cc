/*
 * Tests the player end to end by running CL_Application.main on its own thread, since main blocks
 * in a modal open dialog; the test thread then finds that dialog among Window.getWindows(),
 * answers it, and waits for the main frame. Helpers walk the component tree to reach the time
 * label, the scroll bar and the buttons by their text, and click them on the event thread. Frames
 * from earlier tests stay open, so each start records the windows already present and looks only
 * at new ones. Most checks poll with waitFor, because playback and loading run on other threads.
 */
package Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SplashScreen.CL_SplashScreen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/**
 * Runs the player as main() starts it, answers its real open dialog and presses its real buttons.
 * The main window ends the JVM when closed, so no test closes it.
 */
public class CL_ApplicationTest {
	/**
	 * Set by awaitFrame to the newest main window; button, label and bar all search inside it.
	 */
	private JFrame m_frame = null;
	/**
	 * The thread that runs main; awaitFrame joins it once the first file has loaded.
	 */
	private Thread m_main = null;

	/**
	 * 16-bit stereo 44.1 kHz silence, 176400 bytes a second plus a 44-byte header.
	 */
	private static File wav (double _dSeconds) throws Exception {
		// Signed little-endian PCM, so each frame is 2 channels times 2 bytes, which is why the
		// data array below is iFrames * 4.
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		// For example, wav(5) gives 220500 frames and 882000 data bytes.
		int iFrames = (int)(44100 * _dSeconds);
		File f = File.createTempFile("tone", ".wav");
		f.deleteOnExit();
		// A zeroed byte array is silence in signed PCM; the stream length is given in frames, not
		// bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[iFrames * 4]), format, iFrames), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	private static File mp3 () throws Exception {
		// Read through toURI, which needs the resource to be a plain file on the test classpath.
		return new File(CL_ApplicationTest.class.getResource("/tone.mp3").toURI());
	}

	private static void waitFor (String _strWhat, Callable<Boolean> _condition) throws Exception {
		// Each wait has its own 15 s deadline and polls every 20 ms; a condition may also throw
		// its own assertion to fail early.
		long lEnd = System.currentTimeMillis() + 15000;
		while (!_condition.call()) {
			assertTrue("timed out waiting for " + _strWhat, System.currentTimeMillis() < lEnd);
			Thread.sleep(20);
		}
	}

	private static JFileChooser find (Container _c) {
		List<JFileChooser> choosers = all(_c, JFileChooser.class, new ArrayList<JFileChooser>());
		// all() searches depth first, so a chooser nested inside the dialog's panels is still
		// found.
		return choosers.isEmpty() ? null : choosers.get(0);
	}

	/**
	 * The open dialog now showing.
	 */
	private static JDialog dialog () throws Exception {
		// A one-element array, because the lambda cannot assign a local; the last matching window
		// wins.
		final JDialog[] dialog = new JDialog[1];
		waitFor("the open dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find((JDialog)w) != null) {
					dialog[0] = (JDialog)w;
				}
			}
			return dialog[0] != null;
		});
		return dialog[0];
	}

	/**
	 * Chooses the file in the showing dialog, or cancels it for null.
	 */
	private static void answer (File _f) throws Exception {
		JFileChooser chooser = find(dialog());
		// Chooser calls run on the event thread; a cancel makes the open dialog return null to the
		// player.
		SwingUtilities.invokeAndWait(() -> {
			if (_f == null) {
				chooser.cancelSelection();
			}
			else {
				chooser.setSelectedFile(_f);
				chooser.approveSelection();
			}
		});
	}

	/**
	 * The error messages now showing.
	 */
	private static List<JOptionPane> errors () {
		List<JOptionPane> panes = new ArrayList<JOptionPane>();
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				// Gathers the option panes of every showing dialog into one list.
				all((JDialog)w, JOptionPane.class, panes);
			}
		}
		return panes;
	}

	/**
	 * Closes the error message that shows next and returns its title.
	 */
	private static String closeError () throws Exception {
		waitFor("an error message", () -> !errors().isEmpty());
		JOptionPane pane = errors().get(0);
		// Read before the pane is closed, which takes it out of its dialog.
		String strTitle = ((JDialog)SwingUtilities.getWindowAncestor(pane)).getTitle();
		// Setting the value closes the option pane's dialog and lets the player's code go on.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return strTitle;
	}

	/**
	 * A file named .mp3 that holds no mp3.
	 */
	private static File badMp3 () throws Exception {
		File f = File.createTempFile("notes", ".mp3");
		f.deleteOnExit();
		Files.write(f.toPath(), "not an mp3".getBytes());
		return f;
	}

	private void startMain () {
		// main runs off the test thread because the open dialog it shows is modal and would block
		// here.
		m_main = new Thread(() -> CL_Application.main(new String[0]));
		m_main.start();
	}

	/**
	 * The player's main window that opens after the frames already there, once main() has loaded
	 * the file.
	 */
	private void awaitFrame (List<Window> _before) throws Exception {
		// Waits up to 15 s for main to return, then still polls, since the frame may show a little
		// later.
		m_main.join(15000);
		m_frame = null;
		waitFor("the main window", () -> {
			for (Window w : Window.getWindows()) {
				// The splash is a JFrame too, and earlier tests' frames never close, so both are
				// excluded.
				if (w instanceof JFrame && !(w instanceof CL_SplashScreen) && w.isShowing() && !_before.contains(w)) {
					m_frame = (JFrame)w;
				}
			}
			return m_frame != null;
		});
	}

	private void start (File _f) throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		startMain();
		answer(_f);
		awaitFrame(before);
	}

	/**
	 * Recursive walk over every descendant; a match is still searched for children of its own
	 * type.
	 */
	private static <T extends Component> List<T> all (Container _c, Class<T> _type, List<T> _found) {
		for (Component child : _c.getComponents()) {
			if (_type.isInstance(child)) {
				_found.add(_type.cast(child));
			}
			if (child instanceof Container) {
				all((Container)child, _type, _found);
			}
		}
		return _found;
	}

	private JButton button (String _strText) {
		for (JButton b : all(m_frame, JButton.class, new ArrayList<JButton>())) {
			// The first button in tree order with that exact text; a missing one fails the test
			// with its text.
			if (b.getText().equals(_strText)) {
				return b;
			}
		}
		throw new AssertionError("no button " + _strText);
	}

	private void click (String _strText) throws Exception {
		JButton b = button(_strText);
		// A disabled button ignores doClick, so the click would otherwise pass silently and do
		// nothing.
		assertTrue(_strText + " is enabled", b.isEnabled());
		// invokeAndWait returns only after the handler has run, so the next assertion sees its
		// effects.
		SwingUtilities.invokeAndWait(() -> b.doClick(0));
	}

	private JLabel label () {
		// The time display is taken to be the second JLabel in tree order.
		return all(m_frame, JLabel.class, new ArrayList<JLabel>()).get(1);
	}

	private String time () {
		return label().getText();
	}

	private JScrollBar bar () {
		return all(m_frame, JScrollBar.class, new ArrayList<JScrollBar>()).get(0);
	}

	private void drag (int _iValue) throws Exception {
		SwingUtilities.invokeAndWait(() -> bar().setValue(_iValue));
	}

	/**
	 * Waits until the label and the bar hold still, once a playback thread has written its last
	 * buffer.
	 */
	private void awaitStill () throws Exception {
		waitFor("a still label", () -> {
			String strTime = time();
			int iValue = bar().getValue();
			// Samples twice, 500 ms apart; any change makes waitFor try again until its deadline.
			Thread.sleep(500);
			return strTime.equals(time()) && iValue == bar().getValue();
		});
	}

	private String enabled () {
		String strEnabled = "";
		// Fixed order, so the result reads like "► >> E" when only those three are enabled.
		for (String strText : new String[] {"<<", "00", "\u25A0", "\u25BA", ">>", "E"}) {
			strEnabled += button(strText).isEnabled() ? strText + " " : "";
		}
		return strEnabled.trim();
	}

	/**
	 * JUnit fails a test still running after 30 s, beyond the 15 s of any single wait.
	 */
	@Test(timeout = 30000)
	public void startShowsTheSplashThenTheOpenDialog () throws Exception {
		long lStart = System.currentTimeMillis();
		List<Window> before = Arrays.asList(Window.getWindows());
		startMain();
		final CL_SplashScreen[] splash = new CL_SplashScreen[1];
		waitFor("the splash with its image", () -> {
			for (Window w : Window.getWindows()) {
				// A width above 1 means the image loader has already sized the splash.
				if (w instanceof CL_SplashScreen && w.isShowing() && w.getWidth() > 1) {
					splash[0] = (CL_SplashScreen)w;
				}
			}
			return splash[0] != null;
		});
		assertTrue(splash[0].isUndecorated());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The same centring formula that positionAtCenter applies.
		assertEquals((screen.width - splash[0].getWidth()) / 2, splash[0].getX());
		assertEquals((screen.height - splash[0].getHeight()) / 2, splash[0].getY());

		JDialog dialog = dialog();
		// The dialog appears only after the splash has shown for close to 3 s.
		assertTrue(System.currentTimeMillis() - lStart >= 2900);
		assertFalse(splash[0].isShowing());
		assertEquals("SimpleSoundPlayer v1.0", dialog.getTitle());
		JFileChooser chooser = find(dialog);
		assertEquals("OK", chooser.getApproveButtonText());
		assertEquals(new File(new JFileChooser().getCurrentDirectory(), "audiotoplay.wav"), chooser.getSelectedFile());
		List<String> descriptions = new ArrayList<String>();
		for (FileFilter filter : chooser.getChoosableFileFilters()) {
			descriptions.add(filter.getDescription());
			if (filter.getDescription().startsWith("wav")) {
				assertTrue(filter.accept(new File("a.WAV")));
				assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
				assertFalse(filter.accept(new File("a.mp3")));
				// A name of just "wav" has no dot, so its extension is "" and it is rejected.
				assertFalse(filter.accept(new File("wav")));
			}
		}
		assertTrue(descriptions.containsAll(Arrays.asList("aiff - Audio AIFF", "au - Audio AU", "snd - Audio SND", "wav - Audio WAVE", "mp3 - Audio MPEG-3")));
		answer(wav(1));
		awaitFrame(before);
	}

	@Test(timeout = 30000)
	public void anotherExtensionOrACancelShowsTheDialogAgain () throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		startMain();
		File notes = new File(System.getProperty("java.io.tmpdir"), "notes.txt");
		// A .txt file is not taken; the dialog comes back with it still selected.
		answer(notes);
		assertEquals(notes, find(dialog()).getSelectedFile());
		answer(null);
		answer(wav(1));
		awaitFrame(before);
		assertEquals("00:00:01.002", time());
	}

	@Test(timeout = 30000)
	public void aWavOpensWithItsLengthAndRange () throws Exception {
		File f = wav(1);
		start(f);
		assertEquals("SimpleSoundPlayer v1.0", m_frame.getTitle());
		assertEquals("00:00:01.002", time());
		// The bar's range is the file's byte length, 176444 for wav(1): 176400 data bytes and the
		// header.
		assertEquals(f.length(), bar().getMaximum());
		assertEquals("\u25BA >> E", enabled());
	}

	@Test(timeout = 30000)
	public void playStopsAndGoesOnFromThePosition () throws Exception {
		start(wav(5));
		click("\u25BA");
		waitFor("counting in green", () -> Color.GREEN.equals(label().getForeground()) && bar().getValue() > 0);
		assertEquals("\u25A0", enabled());
		click("\u25A0");
		assertEquals(Color.RED, label().getForeground());
		awaitStill();
		int iStopped = bar().getValue();
		assertTrue(iStopped > 0);
		click("\u25BA");
		waitFor("going on", () -> {
			// Asserted inside the wait so that any jump back below the stop point fails at once.
			assertTrue(bar().getValue() >= iStopped);
			return bar().getValue() > iStopped;
		});
		waitFor("the end", () -> Color.RED.equals(label().getForeground()) && button("\u25BA").isEnabled());
		assertEquals("00:00:05.011", time());
		// ■, 00 and ► while the line still plays out the end: the new run waits for the old one,
		// which then cannot end or close the new run.
		drag(800000);
		click("\u25BA");
		// 881999 is one below the 882000 data bytes of a 5 s file.
		waitFor("the last write", () -> bar().getValue() >= 881999);
		click("\u25A0");
		click("00");
		click("\u25BA");
		// Gives the runs time to end; the new one must still play and no error may have appeared.
		Thread.sleep(1500);
		assertEquals(Color.GREEN, label().getForeground());
		assertTrue(errors().isEmpty());
		click("\u25A0");
	}

	@Test(timeout = 30000)
	public void stepsClampAtBothEnds () throws Exception {
		start(wav(5));
		// One step moves the bar by 300000 bytes.
		click(">>");
		assertEquals("00:00:01.704", time());
		assertEquals(300000, bar().getValue());
		// The third step would pass the end, so it stops at the maximum and disables >>.
		click(">>");
		click(">>");
		assertEquals("00:00:05.011", time());
		assertFalse(button(">>").isEnabled());
		click("<<");
		assertEquals("00:00:03.307", time());
		click("00");
		assertEquals("00:00:00.000", time());
		assertFalse(button("<<").isEnabled());
		click(">>");
		// A step back from 300000 lands on 0, not below it.
		click("<<");
		assertEquals("00:00:00.000", time());
		assertFalse(button("<<").isEnabled());
		// 441000 is half of the 882000 data bytes.
		drag(441000);
		assertEquals("00:00:02.505", time());
		click("\u25BA");
		waitFor("playing from the bar", () -> Color.GREEN.equals(label().getForeground()));
		assertTrue(bar().getValue() >= 441000);
		click("\u25A0");
	}

	/**
	 * Longer timeout, as it plays a file to its end and loads a second one.
	 */
	@Test(timeout = 60000)
	public void ejectLoadsTheChosenFileOrLeavesOnlyEject () throws Exception {
		File f = wav(1);
		start(f);
		long lStart = System.currentTimeMillis();
		click("\u25BA");
		waitFor("the end", () -> Color.RED.equals(label().getForeground()) && button("\u25BA").isEnabled());
		// The line is drained, so the run lasts about as long as its sound, not only until the
		// last write (under 0.1 s).
		assertTrue(System.currentTimeMillis() - lStart >= 400);
		// invokeLater, since E opens a modal dialog that would keep invokeAndWait from returning
		// until answered.
		SwingUtilities.invokeLater(() -> button("E").doClick(0));
		assertEquals(f, find(dialog()).getSelectedFile());
		answer(mp3());
		waitFor("the mp3", () -> "00:00:09.000".equals(time()));
		assertEquals(347, bar().getMaximum());
		assertEquals(0, bar().getValue());
		assertEquals("00 \u25BA >> E", enabled());
		SwingUtilities.invokeLater(() -> button("E").doClick(0));
		// Three cancels in a row, after which only E stays enabled and the time reads zero.
		answer(null);
		answer(null);
		answer(null);
		waitFor("only E", () -> "E".equals(enabled()));
		assertEquals("00:00:00.000", time());
	}

	@Test(timeout = 30000)
	public void anMp3OpensWithItsLengthAndFrames () throws Exception {
		start(mp3());
		assertEquals("00:00:09.000", time());
		assertEquals(347, bar().getMaximum());
		// One that cannot be read shows its error, at the start and after E.
		List<Window> before = Arrays.asList(Window.getWindows());
		// A second main window on top of the one above.
		startMain();
		answer(badMp3());
		assertEquals("SimpleSoundPlayer", closeError());
		// The frame still opens after the error, with a zero time.
		awaitFrame(before);
		assertEquals("00:00:00.000", time());
		SwingUtilities.invokeLater(() -> button("E").doClick(0));
		answer(badMp3());
		assertEquals("SimpleSoundPlayer", closeError());
		// The buttons that hold after E and the unreadable file.
		waitFor("the file's buttons", () -> "00 \u25BA >> E".equals(enabled()));
	}

	@Test(timeout = 30000)
	public void anMp3PlaysToItsEnd () throws Exception {
		start(mp3());
		click(">>");
		click("\u25BA");
		waitFor("counting in green", () -> Color.GREEN.equals(label().getForeground()) && bar().getValue() > 300);
		// Fixed-width time strings compare in time order, so this means past 7.7 s.
		assertTrue(time().compareTo("00:00:07.7") > 0);
		waitFor("the end", () -> "<< 00 \u25BA >> E".equals(enabled()));
	}

	@Test(timeout = 30000)
	public void stopPausesAnMp3AndPlayResumesIt () throws Exception {
		start(mp3());
		click("\u25BA");
		waitFor("playing", () -> bar().getValue() > 60);
		click("\u25A0");
		assertEquals(Color.RED, label().getForeground());
		awaitStill();
		int iPaused = bar().getValue();
		click("\u25BA");
		waitFor("resuming", () -> {
			// As above, any jump back below the pause point fails inside the wait.
			assertTrue(bar().getValue() >= iPaused);
			return Color.GREEN.equals(label().getForeground()) && bar().getValue() > iPaused;
		});
		click("\u25A0");
	}

	@Test(timeout = 30000)
	public void mp3StepsAndTheBarSetTheStartFrame () throws Exception {
		start(mp3());
		click(">>");
		assertEquals(300, bar().getValue());
		// 300 of 347 frames of 9 s.
		assertEquals("00:00:07.780", time());
		click("<<");
		assertEquals(0, bar().getValue());
		assertFalse(button("<<").isEnabled());
		drag(100);
		click("\u25BA");
		waitFor("playing from frame 100", () -> bar().getValue() > 100);
		// Near frame 100, well short of 160, so playback did start from the bar.
		assertTrue(bar().getValue() < 160);
		waitFor("playing past the line's buffer", () -> bar().getValue() > 160);
		click("\u25A0");
		click("00");
		assertEquals(0, bar().getValue());
		assertEquals("00:00:00.000", time());
		// A user's moment before the next button, in which the stopped decoder returns.
		Thread.sleep(500);
		click("\u25BA");
		waitFor("playing from frame 0", () -> bar().getValue() > 0);
		assertTrue(bar().getValue() < 60);
		waitFor("playing past the line's buffer", () -> bar().getValue() > 60);
		click("\u25A0");
		drag(200);
		Thread.sleep(500);
		click("\u25BA");
		waitFor("playing from frame 200", () -> bar().getValue() > 200);
		assertTrue(bar().getValue() < 260);
		click("\u25A0");
	}

	/**
	 * Longer timeout: it plays an mp3 to its end before loading a wav.
	 */
	@Test(timeout = 40000)
	public void aWavStepsAfterAnMp3HasPlayed () throws Exception {
		start(mp3());
		click(">>");
		click("\u25BA");
		waitFor("playing", () -> Color.GREEN.equals(label().getForeground()));
		waitFor("the mp3's end", () -> button("E").isEnabled() && !button("\u25A0").isEnabled());
		SwingUtilities.invokeLater(() -> button("E").doClick(0));
		answer(wav(5));
		waitFor("the wav", () -> "00:00:05.011".equals(time()));
		click(">>");
		assertEquals("00:00:01.704", time());
		click(">>");
		// With the bar at 600000, one step back returns to 300000, the same time as after one
		// step.
		click("<<");
		assertEquals("00:00:01.704", time());
		click("\u25BA");
		waitFor("playing from there", () -> Color.GREEN.equals(label().getForeground()) && bar().getValue() > 300000);
		click("\u25A0");
	}
}
