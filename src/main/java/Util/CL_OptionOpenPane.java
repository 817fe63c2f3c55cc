package Util;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class CL_OptionOpenPane {
	/**
	 * Shows the chooser with the filters, the title and the preselected file; returns the chosen
	 * file, or null when the dialog is cancelled or closed.
	 */
	public static File showOpenDialogFileWithFilters (JFrame _parent, JFileChooser _chooser, ArrayList<CL_Filter> _alFilters, String _strTitle, String _strApproveButtonText, File _selected) {
		for (CL_Filter filter : _alFilters) {
			_chooser.addChoosableFileFilter(filter);
		}
		_chooser.setDialogTitle(_strTitle);
		_chooser.setSelectedFile(_selected);
		if (_chooser.showDialog(_parent, _strApproveButtonText) == JFileChooser.APPROVE_OPTION) {
			return _chooser.getSelectedFile();
		}
		return null;
	}
}
