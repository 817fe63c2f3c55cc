package Util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension; folders are always accepted so they can be browsed.
 */
public class CL_Filter extends FileFilter {
	private String m_strExtension = null;
	private String m_strDescription = null;

	public CL_Filter (String _strExtension, String _strDescription) {
		m_strExtension = _strExtension;
		m_strDescription = _strDescription;
	}

	public boolean accept (File _f) {
		return _f.isDirectory() || CL_File.getExtension(_f).equals(m_strExtension);
	}

	public String getDescription () {
		return m_strDescription;
	}
}
