/*
 * Turns text commands into application actions and passes them on to other controllers. update
 * runs status strings that observed objects send, and execFromCmdLine and playScript parse command
 * lines. executeCommand sends each line by reflection, first to this controller and then to the
 * controllers of whichever model is active. A "name=value" line reaches execute(String, String),
 * and a bare name reaches execute(String). The shared commandExecuted field carries each outcome
 * and must be FALSE before a command is sent, or no controller is tried. StartService=recidcm3
 * switches the active model and panel, and CloseTab and ClearAll switch back to the home model.
 */
package org.lanreno.cipresapp.main;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.lanreno.LanrenoIDL.api1.CommandObject;
import org.lanreno.cipresapp.prefsetter.PreferenceSetter;
import org.lanreno.cipresapp.recidcm3.RecIDcm3Controller;
import org.lanreno.cipresapp.recidcm3.RecIDcm3Model;
import org.lanreno.cipresapp.util.BrowserControl;
import org.lanreno.cipresapp.util.ControllerInterface;
import org.lanreno.cipresapp.util.Scripting;
import org.lanreno.guigen.PostObject;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.guigen.StatusWindow;
import org.lanreno.helpers.CommandObjectConvertor;
import org.lanreno.registry.RegistryGuigenWrapper;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;
import org.lanreno.util.file.lanrenoFile;
import org.exolab.castor.xml.Unmarshaller;

public class UiHomeController implements ControllerInterface, Observer {
	private UiHome view;
	private UiHomeModel model;
	
	/**
	 * Model whose getControllers and getModelSetterCommand methods are called by reflection. It
	 * starts as the home model and becomes a RecIDcm3Model after StartService=recidcm3, so later
	 * commands reach that service's controllers.
	 */
	private Object objActiveModel;
	/**
	 * Outcome of the latest execute call. The dispatch loops only invoke the next controller while
	 * this is still FALSE, so the first controller that handles a command ends the search.
	 */
	private Boolean commandExecuted;
	
	/**
	 * Panel of the most recently started service, which ProcessCommandObjectFile loads commands
	 * into.
	 */
	private ServiceCommandPanel activePanel;
	static Logger logger = LanrenoLogger.getLogger(UiHomeController.class.getName());
	
	
	// this is the constructor (from where the MVC interrelationships are set)
	public UiHomeController(UiHome view, UiHomeModel model){
		//set class globals
		this.view = view;
		this.model = model;

		//default to the home controller
		this.objActiveModel = model;
		
		// add this controller to the model
		model.addController(this);
	}
	
	/**
	 * Panels, models and status windows call this. A String, or a PostObject whose data is a
	 * String, is run as a no-argument command, and any failure is logged rather than thrown back
	 * to the notifier.
	 */
	public void update(Observable o, Object arg) {
		String strStatus = null;
		if (arg instanceof PostObject) {
			PostObject po = (PostObject)arg;
			if (po.getData() instanceof String) {
				strStatus = (String) po.getData();
			}
		} else if (arg instanceof String) {
			strStatus = (String)arg;
		}
		if (strStatus != null) {
			//execute a command if one was passed in
			try {
				// This calls execute(String) directly rather than executeCommand, so only this
				// controller's own no-argument commands can run here.
				this.execute(strStatus);
			} catch (Exception eX) {
				logger.error(eX);
			}
		}
	}
	
	/* No boolean-valued commands are handled here */
	public Boolean execute(String command, boolean nonInteractive) {
		// Reports the command as not handled, so the dispatch loop moves on to the next
		// controller.
		commandExecuted = Boolean.FALSE;
		return commandExecuted;
	}
	/* Command set for string-valued commands*/
	public Boolean execute(String command, String args) throws Exception {
		commandExecuted = Boolean.FALSE;
		// Command names match without regard to case, so "startservice=recidcm3" is accepted.
		if (command.equalsIgnoreCase("StartService")) {
			if (args == null || args.trim().length() == 0) {
				throw new Exception("Name of service missing");
			}
			
			ServiceCommandPanel cmdpnl = null;
			// Only "recidcm3" builds a panel. Any other non-blank name skips this block but is
			// still appended to the script and reported as handled.
			if (args.equalsIgnoreCase("recidcm3")) {
				
				// The GUI description is read from the file recidcm3.xml in the configured XML GUI
				// directory.
				File f = new File(Config.getInstance().getXmlGuiDir() + Config.getInstance().getSlash()+ "recidcm3.xml");
				if (!f.exists() || !f.canRead()) {
					throw new Exception("Xml file for the " + args + " user interface cannot be found or is not readable " + " at the location " + f.getAbsolutePath());
				}
	            cmdpnl = new ServiceCommandPanel(f);
	            cmdpnl.setServiceDisplayName(args);
	            cmdpnl.setDefaultInFileDirectory(Config.getInstance().getDefaultNexusFileDir());
	            
	            cmdpnl.setRegistryObject(new RegistryGuigenWrapper());
	            cmdpnl.setServiceCommandsAdaptor(new CommandObjectConvertor());
	            cmdpnl.setShowCommandsBox(true);
	            StatusWindow statusWindow = view.showAnalysisToolgetStatusWindow(cmdpnl.getServicePanel(),args);
	            cmdpnl.addObserver(statusWindow);
	            //create the model and controller, and 'wire' the two together

	            
	            RecIDcm3Model recIDcm3Model = new RecIDcm3Model();
	            RecIDcm3Controller ridController = new RecIDcm3Controller(cmdpnl, recIDcm3Model);
	            recIDcm3Model.addObserver(statusWindow);
		        
	            // This controller hears the panel and the service model through update. The status
	            // window hears both of them, and the service controller hears the status window.
	            cmdpnl.addObserver(this);
	            recIDcm3Model.addObserver(this);
		        statusWindow.addObserver(ridController);
		        
		        //assign the active model and controller
				objActiveModel = recIDcm3Model;
				activePanel = cmdpnl;
			}
			Scripting.scriptAppend("" + command + "=" + args);
			commandExecuted = Boolean.TRUE;
		} else if (command.equalsIgnoreCase("ProcessCommandObjectFile")) {
			// A relative path is tried against the working directory first, then against the
			// application root.
			File cmdObjXmlFile = new File(args);
			if (!cmdObjXmlFile.exists()) {
				//look in the application root
				cmdObjXmlFile = new File(Config.getInstance().getAppRoot() + Config.getInstance().getSlash() + args);
			}
			
			if (!cmdObjXmlFile.exists()) {
				throw new Exception("The file " + cmdObjXmlFile.getAbsolutePath() + " could not be found.");
			}
			activePanel.initializeCmds(cmdObjXmlFile);
			Scripting.scriptAppend("" + command + "=" + args);
			commandExecuted = Boolean.TRUE;
		} else if (command.equalsIgnoreCase("ScriptEndRecord")) {
			// An empty argument opens a save dialog for .txt files. Cancelling leaves args empty,
			// so nothing is written, but recording still ends and the command counts as handled.
			if (args.equalsIgnoreCase("")) {
				String[] strExts = {"txt"};
				File file = lanrenoFile.saveFile(strExts, Config.getInstance().getDefaultScriptFileDir(), new JPanel(),  true, "Save Script file");
				if (file != null) {
					args = file.getAbsolutePath();
					
					//save the file params
					model.updateFileParams(file);
				}
			}
			if (!args.equalsIgnoreCase("")) {
				lanrenoFile lanrenoFile = new lanrenoFile(args);
				// Writes the session script that Scripting has built since ScriptStartRecord.
				lanrenoFile.fillFromString(Scripting.getSessionScript());
			}
			view.enableStartRecord();
			commandExecuted = Boolean.TRUE;
		} else if (command.equalsIgnoreCase("ScriptLaunch")) {
			File file;
			// An empty argument opens a chooser. A null choice or a directory skips the block, so
			// the command returns FALSE.
			if (args.equalsIgnoreCase("")) {
				String[] strExts = {"txt"};
				file = lanrenoFile.chooseFile(strExts, Config.getInstance().getDefaultScriptFileDir(), new JPanel());
			} else {
				file = new File(args);
			}
			
			if (file != null && !file.isDirectory()) {
				args = file.getAbsolutePath();
				
				//save the file params
				model.updateFileParams(file);
				// The ScriptLaunch line is appended only if the script played without throwing.
				playScript(args);
				Scripting.scriptAppend("" + command + "=" + args);
				commandExecuted = Boolean.TRUE;
			}
		}
		return commandExecuted;
	}
	/* Command set for integer-valued commands*/
	public Boolean execute(String command, int iArg) throws Exception{
		commandExecuted = Boolean.FALSE;
		if (command.equalsIgnoreCase("CloseTab")){
			// CloseTab=n closes tab n and makes the home model active again.
			view.closeTab(iArg);
			objActiveModel = model;
			Scripting.scriptAppend("" + command + "=" + iArg);
			commandExecuted = Boolean.TRUE;
		}
		return commandExecuted;
	}
	//other commands
	public Boolean execute(String command) throws Exception{
		commandExecuted = Boolean.FALSE;		
		if (command.equalsIgnoreCase("ShowAbout")) {
			AboutBox dlg = new AboutBox(view);
			   Dimension dlgSize = dlg.getPreferredSize();
			   Dimension frmSize = view.getSize();
			   Point loc = view.getLocation();
			   // Centres the dialog over the frame. For example, an 800-wide frame at x=100 and a
			   // 300-wide dialog give x = (800-300)/2+100 = 350.
			   dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			   dlg.setModal(true);
			   dlg.pack();
			   dlg.show();
			commandExecuted = Boolean.TRUE;
			
		} else if (command.equalsIgnoreCase("ShowBugFeaturePage")) {
			// This command always throws, so its caller receives the message as an error.
			throw new Exception("web page for reporting bugs / requesting features is under development.  In the meantime please e-mail feedback@mail.example with your comments/suggestions");
		} else if (command.equalsIgnoreCase("ScriptStartRecord")) {
			String startCommand = "";
			
			Class CL; 
			Object obj;
			Method meth;
			
			// Reflection is used because the active model may be the home model or a service
			// model. For the home model the result is "ClearAll", so a recording starts by
			// clearing all tools.
			CL = objActiveModel.getClass();
			obj = objActiveModel;
			meth = CL.getMethod("getModelSetterCommand", null);
			startCommand = (String) meth.invoke(obj, null);
			
			Scripting.initializeSessionScript();
			Scripting.setCreateSessionScript(true,startCommand);
			view.enableEndRecord();
			commandExecuted = Boolean.TRUE;
		} else if (command.equalsIgnoreCase("ShowSetPrefs")) {
			PreferenceSetter dlg = new PreferenceSetter();
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = view.getSize();
			Point loc = view.getLocation();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.pack();
			dlg.show();
			commandExecuted = Boolean.TRUE;
		} else if (command.equalsIgnoreCase("ClearAll")) {
			view.RemoveAllAnalysisTools();
			// Makes the home model active again, so the next commands go to its controllers.
			objActiveModel = model;
			Scripting.scriptAppend(command);
			commandExecuted = Boolean.TRUE;
		} else if (command.equalsIgnoreCase("LaunchService")) {
			//turn off scripting
			view.enableScripting(false);
		} else if (command.equalsIgnoreCase("EndService")) {
			// activate scripting
			view.enableScripting(true);
			Scripting.scriptAppend(command);
			commandExecuted = Boolean.TRUE;
		}
		return commandExecuted;
	}
	/* These Commands can be re-issued from the command line */
	protected void execFromCmdLine(String command) throws Exception{
		// Resetting this lets the dispatch loop in executeCommand start again from the first
		// controller.
		commandExecuted = Boolean.FALSE;
		
		if (!this.executeCommand(command)) {
			throw new Exception("The command '" + command + "' was not recognized");
		}
	}
		
	void showURLPage(String strURL) {
		BrowserControl.displayURL(strURL);
	}
	/**
	 * Script format: one command per line, optionally "name=value" with a trailing ";". Lines
	 * beginning with "#" are comments. CommandObject XML sits between "StartCommandObject;" and
	 * "EndCommandObject;" lines. Line numbers are counted only for error messages. Blank lines
	 * are skipped.
	 */
	void playScript(String fileName) throws Exception{
		File file = new File(fileName);
		int intScriptLineNo = 0;
		lanrenoFile cf = null;
		FileReader reader = null;
		BufferedReader inFile = null;
		
		try {
			// Closing inFile in the finally block also closes fr.
			FileReader fr = new FileReader(file);
			inFile = new BufferedReader(fr);
			String s = nextScriptLine(inFile);
			while(s != null) {
				// Reset for each line, so every command gets a fresh pass over the controllers.
				commandExecuted = Boolean.FALSE;
				intScriptLineNo++;
				// Kept so that error messages can cite the line where a CommandObject block began.
				int cmdObjScriptStartLine = intScriptLineNo;
				if (s.equalsIgnoreCase("StartCommandObject;")) {
					//process a command object
					StringBuffer sb = new StringBuffer();
					s = nextCommandObjectLine(inFile, cmdObjScriptStartLine);
					intScriptLineNo++;
					while (!s.equalsIgnoreCase("EndCommandObject;")) {
						sb.append(s + "\n");
						s = nextCommandObjectLine(inFile, cmdObjScriptStartLine);
						// A lone ";" inside a block is kept as an empty line of XML.
						if (s.equalsIgnoreCase(";")) {
							s = "";
						}
						intScriptLineNo++;
					}
					
					//write the string to a temporary file
					String fname = Config.getInstance().getUniqueTmpFilename("","");
					cf = new lanrenoFile(fname);
					cf.fillFromString(sb.toString());
					
					reader = new FileReader(cf);
					
					CommandObject commandObject = (CommandObject) Unmarshaller.unmarshal(Class.forName("org.lanreno.LanrenoIDL.api1.CommandObject"), reader);
					// each block's reader and temporary file go before the next block makes its own
					reader.close();
					reader = null;
					cf.delete();
							
					//execute the commandObject
					if (!executeCommand(commandObject)) {
						throw new Exception("Processing of the CommandObject on lines " + cmdObjScriptStartLine + " to " +  intScriptLineNo + " of the script was not successful.");
					}
				} else {
					// blank lines are skipped
					if (s.length() > 0 && !this.executeCommand(s)) {
						throw new Exception("The command '" + s + "' on line " + intScriptLineNo + " of the script file was not recognized.");
					}
				}
				s = nextScriptLine(inFile);
			}
		} catch(java.io.FileNotFoundException ex) {
			// Read failures are rethrown with a short message, while other exceptions, including
			// unrecognized commands, pass through unchanged.
			throw new Exception("the script file could not be found");
		} catch(java.io.IOException ex) {
			throw new Exception("the script file could not be read");
		} catch(Exception ex) {
			throw ex;
		} finally {
			//close resources
			if (inFile != null) {
				inFile.close();
			}
			if (reader != null) {
				reader.close();
				reader = null;
			}
			
			// cf still refers to the last block's temporary file, so a block that failed before
			// its own delete does not leave that file behind.
			if (cf != null) {
				cf.delete();
			}
		}
	}
	
	/** The script's next line, trimmed; null at its end. */
	private static String nextScriptLine(BufferedReader inFile) throws java.io.IOException {
		String s = inFile.readLine();
		return s == null ? null : s.trim();
	}

	/** The next line, trimmed, of the CommandObject that starts on line startLine of the script. */
	private static String nextCommandObjectLine(BufferedReader inFile, int startLine) throws Exception {
		String s = nextScriptLine(inFile);
		if (s == null) {
			// The end of the file inside a block is reported with the line where the block began.
			throw new Exception("The CommandObject on line " + startLine + " of the script has no EndCommandObject line.");
		}
		return s;
	}
	
	private boolean executeCommand(String s)throws Exception{
		Vector controllers = null;
		
		//log the entry
		logger.info("executing: " + s);
		
		// lines starting with '#' are comments
		if (s.indexOf("#") != 0) {
			// One trailing ";" is removed, so "StartService=recidcm3;" gives the name
			// "StartService" and the argument "recidcm3".
			if(s.endsWith(";")){
				s = s.substring(0, s.length() - 1);
			}
			  int i = s.indexOf("=");
			  String args[];
			  Class params[];
			// The split is on the first "=", so "a=b=c" gives "a" and "b=c". A line that begins
			// with "=" is sent whole as one argument.
			if(i>0){
				args = new String[2];
				params = new Class[2];
				
				args[0] = s.substring(0,i).trim();
				args[1] = s.substring(i + 1, s.length()).trim();
				params[0] = Class.forName("java.lang.String");
				params[1] = Class.forName("java.lang.String");
			} else {
				args = new String[1];
				params = new Class[1];
				
				args[0] = s.trim();
				params[0] = Class.forName("java.lang.String");
			}
	
	
			  // For each controller, send the string
	
			Class CL; 
			Object obj;
			Method meth;
			
			CL = objActiveModel.getClass();
			obj = objActiveModel;
			// The list comes from the active model by reflection, so any model class with a public
			// getControllers method works.
			meth = CL.getMethod("getControllers", null);
			controllers = (Vector) meth.invoke(obj, null);
	
			//place the current controller at the beginning of the list of controllers
			controllers.add(0, this);
			for(int j = 0; j < controllers.size(); j++){
				if(commandExecuted == Boolean.FALSE){
					String controllerName = controllers.elementAt(j).getClass().getName();
					CL = Class.forName(controllerName);
					obj = controllers.elementAt(j);
					// The method is looked up on each controller's runtime class. A controller
					// without a matching public execute method throws NoSuchMethodException, which
					// ends the dispatch.
					meth = CL.getMethod("execute", params);
					commandExecuted = (Boolean)meth.invoke(obj, (Object [])args);
				}
			}
	
			// If the string wasn't found, return FALSE
			if(commandExecuted == Boolean.FALSE){
				return false;
			} 
		}
		return true;
	}
	
	/**
	 * Sends a CommandObject the same way as a text command, with no comment check. It relies on
	 * the caller having reset commandExecuted.
	 */
	private boolean executeCommand(CommandObject commandObject)throws Exception{
		Vector controllers = null;
		
		//log the entry
		logger.info("executing: commandObject");
		
			  CommandObject args[];
			  Class params[];

				args = new CommandObject[1];
				params = new Class[1];
				
				args[0] = commandObject;
				params[0] = Class.forName("org.lanreno.LanrenoIDL.api1.CommandObject");
			  


			Class CL; 
			Object obj;
			Method meth;
			
			CL = objActiveModel.getClass();
			obj = objActiveModel;
			meth = CL.getMethod("getControllers", null);
			controllers = (Vector) meth.invoke(obj, null);
			
			//place the current controller at the beginning of the list of controllers
			controllers.add(0, this);
			for(int j = 0; j < controllers.size(); j++){
				if(commandExecuted == Boolean.FALSE){
					String controllerName = controllers.elementAt(j).getClass().getName();
					CL = Class.forName(controllerName);
					obj = controllers.elementAt(j);
					meth = null;
					try {
						meth = CL.getMethod("execute", params);
					} catch(SecurityException ex) {
						throw ex;
					} catch(NoSuchMethodException ex) {
						// this controller does not accept command objects
					} 
					// A controller without execute(CommandObject) is skipped rather than ending
					// the dispatch.
					if (meth != null) {
						commandExecuted = (Boolean)meth.invoke(obj, (Object [])args);
					}
				}
			}
	
			// If the command wasn't found, return FALSE
			if(commandExecuted == Boolean.FALSE){
				return false;
			} 
		return true;
	}
	
}
