/*
 * Handles the commands raised by a PreferenceSetter window. Browse keys open a file or directory
 * chooser, verify the chosen application paths and write results back into the view; ApplyPrefs
 * copies the view's values into the shared Config and closes the window. Three flags record
 * whether the latest Paup, Python and Raxml choice passed verification, and ApplyPrefs saves an
 * application path only when its flag is set. The int and boolean overloads only append a
 * key=value line to the script.
 */
package org.lanreno.cipresapp.prefsetter;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.lanreno.cipresapp.util.ControllerInterface;
import org.lanreno.cipresapp.util.MultiLineDialogBox;
import org.lanreno.cipresapp.util.Scripting;
import org.lanreno.registry.RegistryVariables;
import org.lanreno.util.Config;

public class PreferenceSetterController implements ControllerInterface {

	PreferenceSetter view = null;

	/**
	 * Result of the most recent execute call; every overload resets it to FALSE on entry.
	 */
	private Boolean commandExecuted;

	// some variables to keep track of whether user has updated a path for an
	// app to a new valid value
	private boolean updatePaup = false;
	/**
	 * Each flag is cleared at the start of a Browse for its application, so a cancelled or failed
	 * choice also discards an earlier verified one. ApplyPrefs is the only reader.
	 */
	private boolean updatePython = false;
	private boolean updateRaxml = false;

	private Config config;

	public PreferenceSetterController(PreferenceSetter view) {
		// this view, of course
		this.view = view;

		config = Config.getInstance();
	}

	/**
	 * Returns TRUE for each recognised key, including when the user cancels the chooser, and FALSE
	 * for any other key.
	 */
	public Boolean execute(String key, String value) throws Exception {

		this.commandExecuted = Boolean.FALSE;

		try {
			// check for paup
			String msg = null;
			// An empty value means a Browse button sent the request, so a chooser opens at the
			// field's current path. Example: the user cancels a Paup Browse; chooseFile returns
			// "", so the method returns TRUE with updatePaup false and the field unchanged.
			if (key.equalsIgnoreCase("SetPaupAppLocation")) {
				updatePaup = false;
				if (value.equalsIgnoreCase("")) {
					String userSays = chooseFile(view.getPaupAppLocation());
					if (userSays.equals("")) {
						return this.commandExecuted = Boolean.TRUE;
					} else {
						value = userSays;
						view.showPaupAppLocation(value);
					}
				}
				// verifyPaup returns null when the path is accepted. Otherwise its message is
				// shown and the field is cleared, and because the flag stays false, ApplyPrefs
				// won't save it.
				if ((msg = RegistryVariables.verifyPaup(value)) == null) {
					updatePaup = true;
				} else {
					MultiLineDialogBox.showDialog(msg);
					view.setPaupPath("");
				}
				this.commandExecuted = Boolean.TRUE;
			}
			// check for python
			else if (key.equalsIgnoreCase("SetPythonAppLocation")) {
				// only if python is in use
				if (Config.getInstance().isPythonUsed()) {
					updatePython = false;
					if (value.equalsIgnoreCase("")) {
						String userSays = chooseFile(view.getPythonAppLocation());
						if (userSays.equals("")) {
							return this.commandExecuted = Boolean.TRUE;
						} else {
							value = userSays;
							view.showPythonAppLocation(value);
						}
					}
					if ((msg = RegistryVariables.verifyPython(value)) == null) {
						updatePython = true;
					} else {
						MultiLineDialogBox.showDialog(msg);
						view.setPythonPath("");
					}
				}
				this.commandExecuted = Boolean.TRUE;
			}
			// check for raxml
			else if (key.equalsIgnoreCase("SetRaxmlAppLocation")) {
				updateRaxml = false;
				if (value.equalsIgnoreCase("")) {
					String userSays = chooseFile(view.getRaxmlAppLocation());
					if (userSays.equals("")) {
						return this.commandExecuted = Boolean.TRUE;
					} else {
						value = userSays;
						view.showRaxmlAppLocation(value);
					}
				}
				if ((msg = RegistryVariables.verifyRaxml(value)) == null) {
					updateRaxml = true;
				} else {
					MultiLineDialogBox.showDialog(msg);
					view.setRaxmlPath("");
				}
				this.commandExecuted = Boolean.TRUE;
			}
			// do all the other commands
			else {
				// Directory choices are neither verified nor flagged. The chooser starts at the
				// saved Config directory rather than the field's text, and ApplyPrefs saves
				// whatever the field shows.
				if (key.equalsIgnoreCase("SetDefNexusDir")) {
					if (value.equalsIgnoreCase("")) {
						value = chooseDir(Config.getInstance()
								.getDefaultNexusFileDir());
						// keep the current directory if the user cancelled
						if (!value.equals("")) {
							view.showDefNexusDir(value);
						}
					}
					this.commandExecuted = Boolean.TRUE;
				} else if (key.equalsIgnoreCase("SetDefScriptDir")) {
					if (value.equalsIgnoreCase("")) {
						value = chooseDir(Config.getInstance()
								.getDefaultScriptFileDir());
						// keep the current directory if the user cancelled
						if (!value.equals("")) {
							view.showDefScriptDir(value);
						}
					}
					this.commandExecuted = Boolean.TRUE;
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		return this.commandExecuted;
	}

	public Boolean execute(String key, int value) throws Exception {
		this.commandExecuted = Boolean.FALSE;
		
		// Only records the pair; for example, key "x" with 3 appends "x=3". The result stays
		// FALSE.
		Scripting.scriptAppend(key + "=" + value);

		return this.commandExecuted;
	}

	public Boolean execute(String key, boolean value) throws Exception {
		this.commandExecuted = Boolean.FALSE;

		Scripting.scriptAppend(key + "=" + value);

		return this.commandExecuted;
	}

	public Boolean execute(String command) throws Exception {

		this.commandExecuted = Boolean.FALSE;

		// Both directories are written back unconditionally; then a dialog asks for a restart and
		// the frame is disposed. Any other command leaves the result FALSE.
		if (command.equalsIgnoreCase("ApplyPrefs")) {
			// apply prefs
			config.setDefaultNexusFileDir(view.getDefNexusDir());
			config.setDefaultScriptFileDir(view.getDefScriptDir());

			if (updatePaup) {
				config.setPaup(view.getPaupAppLocation());
			}
			if (updatePython) {
				config.setPython(view.getPythonAppLocation());
			}
			if (updateRaxml) {
				config.setRaxml(view.getRaxmlAppLocation());
			}

			// let user know and close the window

			JOptionPane
					.showMessageDialog(null,
							"Settings/Preferences saved. Please restart the application.");

			view.dispose();
			view.setVisible(false);
			this.commandExecuted = Boolean.TRUE;
		}
		return this.commandExecuted;
	}

	// -------------------- choose dir ----------------------------

	String chooseDir(String defaultDir) {
		// Returns the absolute path of the approved directory, or "" when the dialog is cancelled
		// or closed; callers treat "" as a cancel. A null defaultDir leaves the chooser at its
		// default start directory.
		JFileChooser fc = new JFileChooser();
		if (defaultDir != null) {
			fc.setCurrentDirectory(new java.io.File(defaultDir));
		}
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = fc.showOpenDialog(view);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().getAbsolutePath();
		}
		return "";
	}

	/**
	 * Same contract as chooseDir(String), but the chooser always opens at its default start
	 * directory.
	 */
	String chooseDir() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = fc.showOpenDialog(view);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().getAbsolutePath();
		}
		return "";
	}

	/**
	 * Same contract as chooseDir, but only files can be picked. When defaultDir names a file
	 * rather than a directory, JFileChooser starts in its parent, so a stored executable path
	 * opens the chooser next to that executable.
	 */
	String chooseFile(String defaultDir) {
		JFileChooser fc = new JFileChooser();
		if (defaultDir != null) {
			fc.setCurrentDirectory(new java.io.File(defaultDir));
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int returnVal = fc.showOpenDialog(view);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().getAbsolutePath();
		}
		return "";
	}
}
