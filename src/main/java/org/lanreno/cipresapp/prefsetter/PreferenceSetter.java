/*
 * Builds a Swing window for editing preferences: one tab holds the Paup, Python and Raxml
 * executable paths, another the default Nexus and script directories. The constructor creates a
 * PreferenceSetterController bound to this frame, then jbInit lays out the widgets, wires each
 * Browse and Apply button to one of two dispatch methods, and fills the fields from the Config
 * singleton. The dispatch methods pass a command key to the controller, which opens choosers,
 * verifies paths and writes results back through the show and set methods. On Apply, the
 * controller reads the fields through the getters and saves them to Config.
 */
package org.lanreno.cipresapp.prefsetter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.log4j.Logger;
import org.lanreno.cipresapp.util.MultiLineDialogBox;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;

public class PreferenceSetter extends JFrame {
	private static final long serialVersionUID = -5867153012966052432L;

	/**
	 * Shared by both dispatch methods to record controller failures before they are shown to the
	 * user.
	 */
	static Logger logger = LanrenoLogger.getLogger(PreferenceSetter.class
			.getName());

	/**
	 * Target of every command raised by this frame; it is created in the constructor before jbInit
	 * wires the listeners.
	 */
	PreferenceSetterController controller;

	JPanel contentPane;

	BorderLayout borderLayout1 = new BorderLayout();

	Border border1;

	JTabbedPane jTabbedPane1 = new JTabbedPane();

	JPanel pnlUpdate = new JPanel();

	JButton btnApplyPrefs = new JButton();

	JPanel pnlFileLocations = new JPanel();

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	JLabel jLabel1 = new JLabel();

	JButton btnSetDefNexusDir = new JButton();

	JTextField txtDefNexusDir = new JTextField();

	JLabel jLabel2 = new JLabel();

	JButton btnSetDefScriptDir = new JButton();

	JTextField txtDefScriptDir = new JTextField();

	JPanel pnlAppsServices = new JPanel();

	GridBagLayout gridBagLayout2 = new GridBagLayout();

	JLabel jLabel4 = new JLabel();

	GridBagLayout gridBagLayout3 = new GridBagLayout();

	JLabel jLabel7 = new JLabel();

	JLabel lblPaup = new JLabel();

	JLabel lblRaxml = new JLabel();

	JLabel jLabel5 = new JLabel();

	JTextField txtPythonAppLocation = new JTextField();

	JButton btnSetPythonAppLocation = new JButton();

	JButton butSetPaupAppLocation = new JButton();

	JTextField txtPaupAppLocation = new JTextField();

	JButton butSetRaxmlAppLocation = new JButton();

	JTextField txtRaxmlAppLocation = new JTextField();

	/* ********************** constructor ***************************** */
	public PreferenceSetter() {
		// build the gui
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// Closing the window disposes this frame instead of exiting the JVM.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// init the controller
		controller = new PreferenceSetterController(this);
		// init all elements
		try {
			// Lays out every widget, registers the listeners and copies the current Config values
			// into the fields.
			jbInit();
		} catch (Exception e) {
		}
	}

	/* ********************** jbInit ***************************** */
	private void jbInit() throws Exception {
		// The content pane gets a black line border and a BorderLayout, with the tabs in the
		// center and the Apply button panel along the south edge.
		contentPane = (JPanel) this.getContentPane();
		border1 = BorderFactory.createEtchedBorder(Color.white, new Color(148,
				145, 140));
		contentPane.setBorder(BorderFactory.createLineBorder(Color.black));
		contentPane.setLayout(borderLayout1);

		btnApplyPrefs.setMaximumSize(new Dimension(131, 25));
		btnApplyPrefs.setToolTipText("\"Click to update settings\"");
		btnApplyPrefs.setHorizontalAlignment(SwingConstants.RIGHT);
		btnApplyPrefs.setMargin(new Insets(2, 14, 2, 14));
		btnApplyPrefs.setVerticalAlignment(SwingConstants.CENTER);

		pnlUpdate.setLayout(gridBagLayout3);
		pnlUpdate.setToolTipText("");

		pnlFileLocations.setMinimumSize(new Dimension(600, 200));
		pnlFileLocations.setPreferredSize(new Dimension(600, 200));

		txtDefScriptDir.setBackground(Color.white);
		// The script directory field is disabled, so it can't be typed in. The black disabled-text
		// colour keeps its path readable on the white background.
		txtDefScriptDir.setEnabled(false);
		txtDefScriptDir.setDisabledTextColor(Color.black);

		txtDefNexusDir.setBackground(Color.white);
		txtDefNexusDir.setDisabledTextColor(Color.black);

		jLabel7.setFont(new Font("Dialog", Font.BOLD, 14));
		jLabel7.setText("Application Name");

		lblPaup.setFont(new Font("Dialog", Font.BOLD, 11));
		lblPaup.setText("Paup");

		lblRaxml.setFont(new Font("Dialog", Font.BOLD, 11));
		lblRaxml.setText("Raxml");

		jLabel4.setFont(new Font("Dialog", Font.BOLD, 14));

		jLabel5.setFont(new Font("Dialog", Font.BOLD, 11));
		jLabel5.setToolTipText("");
		jLabel5.setText("Python");

		// The Python field is enabled but not editable: it shows the control colour and changes
		// only when the controller sets its text after a Browse.
		txtPythonAppLocation.setBackground(SystemColor.control);
		txtPythonAppLocation.setEnabled(true);
		txtPythonAppLocation.setPreferredSize(new Dimension(250, 21));
		txtPythonAppLocation.setEditable(false);

		btnSetPythonAppLocation
				.setToolTipText("Click to specify location of your python interpreter");
		btnSetPythonAppLocation.setText("Browse");

		pnlAppsServices.setToolTipText("");
		pnlAppsServices.setVerifyInputWhenFocusTarget(true);

		butSetPaupAppLocation
				.setToolTipText("Click to specify location of your registered copy of paup");
		butSetPaupAppLocation.setText("Browse");

		// Unlike the Python field, the Paup and Raxml fields are never made non-editable, so their
		// text can also be typed directly.
		txtPaupAppLocation.setBackground(SystemColor.control);
		txtPaupAppLocation.setPreferredSize(new Dimension(250, 21));
		txtPaupAppLocation.setText("");
		txtPaupAppLocation.setEnabled(true);

		butSetRaxmlAppLocation.setToolTipText("Click to specify location of raxmlHPC");
		butSetRaxmlAppLocation.setText("Browse");

		txtRaxmlAppLocation.setBackground(SystemColor.control);
		txtRaxmlAppLocation.setPreferredSize(new Dimension(250, 21));
		txtRaxmlAppLocation.setText("");
		txtRaxmlAppLocation.setEnabled(true);

		contentPane.add(jTabbedPane1, java.awt.BorderLayout.CENTER);
		btnApplyPrefs.setText("Apply Settings");
		contentPane.add(pnlUpdate, java.awt.BorderLayout.SOUTH);
		// The 430-pixel left inset pushes the Apply button toward the right side of the south
		// panel.
		pnlUpdate.add(this.btnApplyPrefs, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 430, 5, 20), 0, 0));
		jTabbedPane1.add(pnlAppsServices, "Services and Applications");
		jTabbedPane1.add(pnlFileLocations, "File Locations");
		pnlFileLocations.setLayout(gridBagLayout1);
		jLabel1.setText("Default Nexus Directory");
		btnSetDefNexusDir.setText("Browse");
		btnSetDefNexusDir
				.setToolTipText("Click to set default location for Nexus files on this computer");
		txtDefNexusDir.setEnabled(false);
		txtDefNexusDir.setPreferredSize(new Dimension(75, 21));
		txtDefNexusDir.setEditable(false);
		jLabel2.setText("Default Script File Directory");
		btnSetDefScriptDir.setText("Browse");
		btnSetDefScriptDir
				.setToolTipText("Click to set default location for script files on this computer");
		txtDefScriptDir.setEditable(false);
		txtDefScriptDir.setPreferredSize(new Dimension(75, 21));

		// JTabbedPane keeps a component in only one tab and removes its earlier tab before
		// inserting it again, so pnlFileLocations ends up in a single tab titled Files.
		jTabbedPane1.add(pnlFileLocations, "Files");
		// The Files grid has row 0 for the script directory and row 1 for the Nexus directory,
		// each with its label in column 0, text field in column 1 and Browse button in column 2.
		// The ipadx values of 117 and 119 widen the fields beyond their 75-pixel preferred width.
		pnlFileLocations.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 50, 0, 0), 0, 0));
		pnlFileLocations.add(txtDefNexusDir, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 119, 0));
		pnlFileLocations.add(btnSetDefScriptDir, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 10, 0), 0, 0));
		pnlFileLocations.add(btnSetDefNexusDir, new GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 50), 0, 0));
		pnlFileLocations.add(txtDefScriptDir, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 117, 0));
		pnlFileLocations.add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 50, 10, 0), 0, 0));

		// add event listeners
		btnSetDefNexusDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				// The action is forwarded only while the button holds keyboard focus; events from
				// an unfocused button are dropped. The key string selects the matching branch of
				// the controller's execute(key, value).
				if (c.hasFocus()) {
					keyValueEventHandler("SetDefNexusDir", e);
				}
			}
		});
		btnSetDefScriptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				if (c.hasFocus()) {
					keyValueEventHandler("SetDefScriptDir", e);
				}
			}
		});
		btnApplyPrefs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				if (c.hasFocus()) {
					// Apply carries no value, so it goes through cmdEventHandler and the
					// controller's single-argument execute.
					cmdEventHandler("ApplyPrefs");
				}
			}
		});

		// setText fires no ActionEvent, so loading the saved values here triggers no controller
		// command.
		showDefNexusDir(Config.getInstance().getDefaultNexusFileDir());
		showDefScriptDir(Config.getInstance().getDefaultScriptFileDir());

		showPaupAppLocation(Config.getInstance().getPaup());
		showRaxmlAppLocation(Config.getInstance().getRaxml());
		showPythonAppLocation(Config.getInstance().getPython());

		pnlAppsServices.setLayout(gridBagLayout2);
		jLabel4.setText("Location");
		butSetPaupAppLocation.setText("Browse");
		butSetRaxmlAppLocation.setText("Browse");
		// The Services grid has column headings on row 0, then Paup on row 1, Python on row 2 and
		// Raxml on row 3. Each row has its label, location field and Browse button in columns 0 to
		// 2.
		pnlAppsServices.add(jLabel4, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 15, 5, 0), 0, 0));
		pnlAppsServices.add(butSetPaupAppLocation, new GridBagConstraints(2, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
		pnlAppsServices.add(butSetRaxmlAppLocation, new GridBagConstraints(2,
				3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
		pnlAppsServices.add(btnSetPythonAppLocation, new GridBagConstraints(2,
				2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));

		pnlAppsServices.add(lblPaup, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(10, 0, 0, 0), 0, 0));
		pnlAppsServices.add(lblRaxml, new GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(10, 0, 0, 0), 0, 0));
		pnlAppsServices.add(jLabel5, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(10, 0, 0, 0), 0, 0));
		pnlAppsServices.add(jLabel7, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));

		pnlAppsServices.add(txtPaupAppLocation, new GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 15, 0, 0), 0, 0));
		pnlAppsServices.add(txtPythonAppLocation, new GridBagConstraints(1, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
		pnlAppsServices.add(txtRaxmlAppLocation, new GridBagConstraints(1, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 15, 0, 0), 0, 0));

		// add event listeners
		butSetPaupAppLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				// Same focus check as the Files buttons; the keys match the controller's
				// SetPaupAppLocation, SetRaxmlAppLocation and SetPythonAppLocation branches.
				if (c.hasFocus()) {
					keyValueEventHandler("SetPaupAppLocation", e);
				}
			}
		});
		butSetRaxmlAppLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				if (c.hasFocus()) {
					keyValueEventHandler("SetRaxmlAppLocation", e);
				}
			}
		});
		btnSetPythonAppLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				if (c.hasFocus()) {
					keyValueEventHandler("SetPythonAppLocation", e);
				}
			}
		});
	}

	/* *************************... eventhandlers ************************** */

	/**
	 * This is the centralized button/command event controller.
	 */
	private synchronized void cmdEventHandler(String cmd) {
		// Synchronized on the frame, so a command can't interleave with a key/value handler
		// running on the same frame.
		try {
			controller.execute(cmd);
		} catch (Exception ex) {
			logger.error("", ex);
			// The cause's message is preferred because a wrapped exception usually carries the
			// more specific text. Nothing propagates back to the Swing event thread.
			Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			MultiLineDialogBox.showDialog(cause.getMessage());
		}
	}

	/**
	 * This is the centralized key/value/combo event controller.
	 */
	private synchronized void keyValueEventHandler(String key, ActionEvent e) {
		try {
			// The source is matched by its exact class name, so a subclass of JComboBox or
			// JTextField falls to the last branch. Every button wired in jbInit takes that branch
			// and sends an empty value, which the controller treats as a request to open a
			// chooser.
			String component = e.getSource().getClass().getName();
			if (component.equalsIgnoreCase("javax.swing.JComboBox")) {
				JComboBox myJComboBox = (JComboBox) e.getSource();
				controller.execute(key, myJComboBox.getSelectedItem()
						.toString());
			} else if (component.equalsIgnoreCase("javax.swing.JTextField")) {
				JTextField myTxtField = (JTextField) e.getSource();
				controller.execute(key, myTxtField.getText());
			} else {
				controller.execute(key, "");
			}
		} catch (Exception ex) {
			logger.error("", ex);
			Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			MultiLineDialogBox.showDialog(cause.getMessage());
		}
	}

	/* ------------ Association Setters -------- */
	protected void showDefNexusDir(String text) {
		// Called at startup with the Config values, and by the controller after a chooser returns
		// a path.
		this.txtDefNexusDir.setText(text);
	}

	protected void showDefScriptDir(String text) {
		this.txtDefScriptDir.setText(text);
	}

	protected void showPaupAppLocation(String text) {
		this.txtPaupAppLocation.setText(text);
	}

	protected void showRaxmlAppLocation(String text) {
		this.txtRaxmlAppLocation.setText(text);
	}

	protected void showPythonAppLocation(String text) {
		this.txtPythonAppLocation.setText(text);
	}

	/* ------------ Association Getters -------- */
	protected String getDefNexusDir() {
		// Read by the controller when it opens a chooser and when ApplyPrefs saves; each getter
		// returns whatever text its field currently shows.
		return this.txtDefNexusDir.getText();
	}

	protected String getDefScriptDir() {
		return this.txtDefScriptDir.getText();
	}

	protected String getPaupAppLocation() {
		return this.txtPaupAppLocation.getText();
	}

	protected String getRaxmlAppLocation() {
		return this.txtRaxmlAppLocation.getText();
	}

	protected String getPythonAppLocation() {
		return this.txtPythonAppLocation.getText();
	}

	/* ------------ Setters -------- */
	protected void setPythonPath(String s) {
		// Used by the controller to blank a field after its path fails verification.
		this.txtPythonAppLocation.setText(s);
	}

	protected void setPaupPath(String s) {
		this.txtPaupAppLocation.setText(s);
	}

	protected void setRaxmlPath(String s) {
		this.txtRaxmlAppLocation.setText(s);
	}

}
