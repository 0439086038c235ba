package org.lanreno.cipresapp.main;

import java.io.File;
import java.util.Vector;

/**
 * Default active model: holds the last script file used and the controllers registered against it.
 */
public class UiHomeModel{
	//lanreno file parameters
	private String strCurrFileName = null;
	private String strCurrFile = null;
	private String strCurrPath = null;
	
	//controller parameters
	private Vector controllers;
	
	// construct the object
	public UiHomeModel() {
		super();
		controllers = new Vector(2);
	}

	// register a controller with this model
	public void addController(Object obj){
		controllers.add(obj);
	}

	// for when the file is changed
	public void updateFileParams( File file){
		//Get the filename, the filename with path, and the path

		this.setStrCurrFileName(file.getAbsolutePath());
		this.setStrCurrPath(file.getParent());
		this.setStrCurrFile(file.getName());
	}

	// the command that re-initializes this model
	public static String getModelSetterCommand() {
		
			 return "ClearAll";
	}
	
	// for accessing model data
	public String getStrCurrFile() {
		return strCurrFile;
	}
	public String getStrCurrFileName() {
		return strCurrFileName;
	}
	public String getStrCurrPath() {
		return strCurrPath;
	}
	public void setStrCurrFile(String strCurrFile) {
		this.strCurrFile = strCurrFile;
	}
	public void setStrCurrFileName(String strCurrFileName) {
		this.strCurrFileName = strCurrFileName;
	}
	public void setStrCurrPath(String strCurrPath) {
		this.strCurrPath = strCurrPath;
	}
	public void setControllers(Vector controllers) {
		this.controllers = controllers;
	}
	/**
	 * Returns the live Vector, so callers that add to it change this model's list.
	 */
	public Vector getControllers() {
		return controllers;
	}
}
