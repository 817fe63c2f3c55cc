package SplashScreen;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Start window; CL_AsyncImageLoader puts the image in it and sizes it.
 */
public class CL_SplashScreen extends JFrame {
	/**
	 * Gives the window that size and centres it on the screen.
	 */
	public void positionAtCenter (int _iWidth, int _iHeight) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((screen.width - _iWidth) / 2, (screen.height - _iHeight) / 2, _iWidth, _iHeight);
	}
}
