package SplashScreen;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Loads the splash image from the classpath on its own thread, shows it in the splash and
 * centres the splash at the image's size.
 */
public class CL_AsyncImageLoader extends Thread {
	private CL_SplashScreen m_splash = null;

	public CL_AsyncImageLoader (CL_SplashScreen _splash) {
		m_splash = _splash;
	}

	public void run () {
		ImageIcon icon = new ImageIcon(CL_AsyncImageLoader.class.getResource("/SplashScreen/splash.png"));
		m_splash.getContentPane().add(new JLabel(icon));
		m_splash.positionAtCenter(icon.getIconWidth(), icon.getIconHeight());
		m_splash.validate();
	}
}
