package Constants;

import java.awt.Font;

/**
 * Constants shared by the player's classes.
 */
public interface CL_Constants {
	/**
	 * Font of the time label.
	 */
	public static final Font FONT_ARIAL_BOLD = new Font("Arial", Font.BOLD, 24);
}
