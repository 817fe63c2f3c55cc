package Util;

import java.io.File;

public class CL_File {
	/**
	 * The part of the file's name after the last dot, in lower case, e.g. "wav" for "Song.WAV";
	 * "" when the name has no dot, so callers can compare it directly.
	 */
	public static String getExtension (File _f) {
		String strName = _f.getName();
		int iDot = strName.lastIndexOf('.');
		if (iDot < 0) {
			return "";
		}
		return strName.substring(iDot + 1).toLowerCase();
	}
}
