/*
 * Receives commands and model notifications for a RecIDcm3 run, uses them to configure the model,
 * starts the run and saves its results when it ends. A CommandObject arriving through update goes
 * through execute(CommandObject), then processCommandObject, then executeCmdObjCmd, which copies
 * each key=value setting into the model; a NexusOpen command sets isNexusGood, which allows
 * execute("LaunchService") to call model.improveTree. A later "recidcm3 terminated" string sent to
 * update clears isRecidcm3Running, saves results through execute("SaveResultsFile", "") and
 * saveResultsFile, then quits the model. The four boolean flags are shared state across these
 * calls, and when a session script is being created, commands are appended to it so the session
 * can be replayed.
 */
package org.lanreno.cipresapp.recidcm3;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.lanreno.LanrenoIDL.api1.CommandObject;
import org.lanreno.LanrenoIDL.api1.Target;
import org.lanreno.cipresapp.util.MultiLineDialogBox;
import org.lanreno.cipresapp.util.Scripting;
import org.lanreno.guigen.PostObject;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;
import org.lanreno.util.file.FileChooser;
import org.lanreno.util.file.lanrenoFile;
import org.lanreno.util.misc.XmlHelper;

/**
 * <p>Overview: Controller for Recidcm3App.</p>
 * <p>Functional Detail: Handles service invocation and results processing for RecIDcm3</p>
 */

public class RecIDcm3Controller implements Observer
{
  /**
   * Shared logger; update and saveResultsFile log caught exceptions through it before showing or
   * rethrowing them.
   */
  static Logger logger = LanrenoLogger.getLogger(RecIDcm3Controller.class.getName());

  private RecIDcm3Model model;
  private ServiceCommandPanel servicePanel;

  /**
   * when true, the run-completed dialog is not shown and the results file
   * is written without asking about overwriting
   */
  private boolean suppressDialogs;

  /**
   * is recidcm3 currently running?
   */
  private boolean isRecidcm3Running;

  /**
   * was a results file saved successfully?
   */
  private boolean resultsFileSaved;

  /**
   * has the nexus file been successfully loaded?
   */
  private boolean isNexusGood;

  /**
   * LaunchService command string
   */
  private static final String CMD_LAUNCHESERVICE = "LaunchService";

  /**
   * Registers itself on the model through addController; the interface's documentation says the
   * model hands these controllers to its worker threads so they can report back.
   */
  public RecIDcm3Controller(ServiceCommandPanel servicePanel, RecIDcm3Model model)
  throws Exception
  {
    this.servicePanel = servicePanel;
    // add us to the model as the controller
    this.model = model;
    model.addController(this);
  }


  /**
   * Only LaunchService is handled; any other command returns FALSE. Launching needs isNexusGood,
   * set by a NexusOpen command; with no nexus path it throws, with a path it goes through update's
   * termination handling as a failed run.
   */
  public Boolean execute(String command)  throws Exception
  {
    try {
      // Commands are compared case-insensitively; any other string skips the block and returns
      // FALSE.
      if (command.equalsIgnoreCase("LaunchService")) {

        // The command is appended to the session script before launching, so a replayed script
        // launches at the same point.
        if (Scripting.isCreateSessionScript())
          Scripting.scriptAppend(command);
        if (isNexusGood) {
          // Input stays disabled for the run; update re-enables it on termination, and so do the
          // error handlers.
          servicePanel.enableInput(false);
          model.improveTree();
          // Set only after improveTree returns; if improveTree throws, the catch below clears it
          // again.
          isRecidcm3Running = true;
        } else {
          // nexus file not yet specified or read
          if (model.getNexusFilePath() == null || model.getNexusFilePath().length() == 0) {
            throw new Exception("recidcm3 could not be launched - nexus file missing or could not be read");
          } else {
            // end as a failed run: update looks for "due to an error" and writes no results
            update(null, "recidcm3 terminated due to an error");
          }
        }
        // TRUE is also returned when the failed-run path through update was taken.
        return Boolean.TRUE;
      }
    } catch (Exception ex) {
      // Clearing the flag means a later SaveResultsFile writes at once instead of only storing the
      // path.
      isRecidcm3Running = false;
      throw ex;
    }

    return Boolean.FALSE;
  }


  /**
   * Handles two keys, SaveResultsFile and suppressDialogs, matched case-insensitively; any other
   * key returns FALSE.
   */
  public Boolean execute(String key, String value)  throws Exception
  {

    try {
      if (key.equalsIgnoreCase("SaveResultsFile")) {
        // While a run is active, the path is only stored. On graceful termination, update calls
        // this again with an empty value, and saveResultsFile then uses the stored path.
        if (isRecidcm3Running) {
          // run is not done yet - set file path for later save
          model.setResultsFilePath(value);
        } else {
          // An empty value goes through saveResultsFile, which may prompt the user; a non-empty
          // path is written at once with no overwrite check.
          if (value.equalsIgnoreCase("")) {
            saveResultsFile();
          } else {
            model.setResultsFilePath(value);
            model.writeNexusResults(value);
            resultsFileSaved = true;
          }
        }
        return Boolean.TRUE;
      } else if (key.equalsIgnoreCase("suppressDialogs")) {
        // Any value other than "true" (case-insensitive) clears the flag, so "yes" gives false.
        if (value.equalsIgnoreCase("true"))
          suppressDialogs = true;
        else
          suppressDialogs = false;
        return Boolean.TRUE;
      }
    }  catch (Exception ex) {

      // Input is re-enabled so the user can correct the setting and try again.
      if (servicePanel != null)
        servicePanel.enableInput(true);

      throw ex;
    }

    return Boolean.FALSE;
  }


  public Boolean execute(CommandObject commandObject)  throws Exception
  {
    // command object is written to a temp file for the session script
    lanrenoFile cf = null;

    try {
      // Settings reach the model before the panel shows them. If processing throws, the panel
      // update and the script append are both skipped.
      processCommandObject(commandObject);
      servicePanel.setPanelCommands(commandObject);

      if (Scripting.isCreateSessionScript()) {
        // The object is serialized to a temporary file only to get its XML text, which is appended
        // between StartCommandObject and EndCommandObject markers.
        String fname = Config.getInstance().getUniqueTmpFilename("", "");
        XmlHelper.serializeObjectToFile(commandObject, fname);
        cf = new lanrenoFile(fname);
        Scripting.scriptAppend("StartCommandObject");
        Scripting.scriptAppend(cf.getContent());
        Scripting.scriptAppend("EndCommandObject");
      }

      return Boolean.TRUE;
    }  catch (Exception ex) {
      isRecidcm3Running = false;

      if (servicePanel != null)
        servicePanel.enableInput(true);

      throw ex;

    } finally {
      // The temporary file is deleted whether or not appending succeeded.
      if (cf != null)
        cf.delete();
    }
  }


  /**
   * PostObject type 3 carries a CommandObject to apply and launch, type 4 asks to quit, and plain
   * strings are status messages; other arguments are ignored.
   */
  public void update(Observable o, Object arg)
  {
    try {
      String strMessage = null;

      if (arg instanceof PostObject) {
        PostObject po = (PostObject)arg;

        // isNexusGood is reset so that only a NexusOpen inside this object can allow a launch; an
        // object without one ends in the "Nexus file bad or missing" dialog.
        if (po.getType() == 3) {
          // we've received a CommandObject
          isNexusGood = false; // reset until a nexus file is loaded

          execute((CommandObject)po.getData());

          if (isNexusGood) {
            execute("LaunchService");
          } else {
            MultiLineDialogBox.showDialog("Nexus file bad or missing");
          }

        } else if (po.getType() == 4) {
          // A quit request stops the model and gives input back to the panel.
          model.quit();

          if (servicePanel != null)
            servicePanel.enableInput(true);
        }

      } else if (arg instanceof String) {
        // Strings that do not start with "recidcm3 terminated" (case-insensitive) are ignored.
        strMessage = (String)arg;

        // recidcm3 has terminated (hopefully gracefully)
        if (strMessage.toLowerCase().startsWith("recidcm3 terminated")) {
          // is this a graceful or an error??
          isRecidcm3Running = false;

          // For example, "recidcm3 terminated normally" has no "due to an error" and triggers a
          // save, while "Recidcm3 terminated due to an error" only reports the error.
          if (strMessage.toLowerCase().indexOf("due to an error") == -1) {
            // graceful
            resultsFileSaved = false;

            // resultsFileSaved is cleared just before this call, so the message reflects this save
            // only.
            execute("SaveResultsFile", "");
            if (resultsFileSaved)
              strMessage = "Run completed.  Results file saved to " + model.getResultsFilePath();
            else
              strMessage = "Run completed";

          } else {
            // error
            strMessage = "Run terminated due to an Error - see status window and output log for details";
          }

          // Dialogs are skipped when suppressed, as in scripted runs.
          if (!suppressDialogs)
            MultiLineDialogBox.showDialog(strMessage);

          // The model is quit only after results have been written, or after an error has been
          // reported.
          model.quit();

          if (servicePanel != null)
            servicePanel.enableInput(true);
        }
      }
    } catch (Exception ex) {
      // Every failure ends here: input is restored, the running flag is cleared, and the error is
      // logged and shown; update does not rethrow.
      if (servicePanel != null)
        servicePanel.enableInput(true);

      isRecidcm3Running = false;
      logger.error("", ex);
      MultiLineDialogBox.showDialog(ex.getMessage());
    }
  }


  private void saveResultsFile() throws Exception
  {
    // The results are written only when overwriteExistingFile ends true: the user chose a path
    // here, suppressDialogs is set, the file is absent or empty, or the user agreed to overwrite or
    // picked another path. Errors re-enable input and propagate.
    try {
      // The results are written only if this flag ends true.
      boolean overwriteExistingFile = false;

      // With no stored path, the user is first asked whether saving is wanted at all.
      if (model.getResultsFilePath() == null || model.getResultsFilePath().length() == 0) {
        // user hasn't explicitly specified a path - is he interested in saving at all?
        int i = JOptionPane.showConfirmDialog(null, "Do you wish to save the results to a file?",
                                              "Save results file", JOptionPane.YES_NO_OPTION);
        // A cancelled file chooser leaves the path unset and nothing is written.
        if (i == JOptionPane.YES_OPTION) {
          String s = getResultFilepathFromUser();
          if (s != null) {
            model.setResultsFilePath(s);
            overwriteExistingFile = true;  // ok to write
          }
        }
      }

      // With dialogs suppressed, the write goes to whatever path is set, even over an existing
      // file.
      if (suppressDialogs)
        overwriteExistingFile = true;

      if (!overwriteExistingFile) {
        // A null path left after the user declined or cancelled skips writing entirely.
        if (model.getResultsFilePath() != null) {
          File f = new File(model.getResultsFilePath());

          // An absent or zero-length file holds no results, so it is written without asking.
          if (!f.exists() || f.length() == 0)  // ok to write if absent or empty
            overwriteExistingFile = true;
          else {
            if (f.exists()) {
              int i = JOptionPane.showConfirmDialog(null, "The file " + f.getAbsolutePath() +
                                                    " already exists.\t OK to overwrite?",
                    "Confirm file overwrite", JOptionPane.YES_NO_OPTION);

              // YES overwrites; NO or closing the dialog falls to the last branch, which offers a
              // file chooser for another path.
              if (i ==  JOptionPane.YES_OPTION)
                overwriteExistingFile = true;
              else if (i ==  JOptionPane.CANCEL_OPTION)
                overwriteExistingFile = false;
              else {
                // let the user choose a different file
                String s = getResultFilepathFromUser();

                if (s == null)
                  overwriteExistingFile = false;
                else {
                  // The new path is stored on the model so the completion message and the script
                  // report it; it is not checked for overwriting.
                  model.setResultsFilePath(s);
                  overwriteExistingFile = true;
                }
              }
            }
          }
        }
      }

      if (overwriteExistingFile) {
        // On replay, the script line recorded below reaches execute(key, value) with a non-empty
        // path and writes there directly.
        model.writeNexusResults(model.getResultsFilePath());
        resultsFileSaved = true;

        if (Scripting.isCreateSessionScript()) {
          Scripting.scriptAppend("SaveResultsFile=" + model.getResultsFilePath());
        }
      }

    } catch (Exception ex) {
      // After logging, input is restored and the exception goes back through execute to update's
      // catch, which shows it.
      logger.error("", ex);

      if (servicePanel != null)
        servicePanel.enableInput(true);
      throw ex;
    }
  }


  /**
   * ask the user for a results file path; returns null if cancelled
   */
  private String getResultFilepathFromUser()
  {
    try {
      FileChooser fileChooser = new FileChooser();
      fileChooser.setDialogTitle("Save Results file to");
      // The default results directory is used as the start only if it exists and is a directory.
      File f = new File(Config.getInstance().getDefaultResultsFileDir());
      if (f != null && f.isDirectory())
        fileChooser.setCurrentDirectory(f);

      int i = fileChooser.showDialog(null, "Save As");
      // Cancel or no selection gives null; any other return from the dialog falls through to
      // reading the selection.
      if (i == FileChooser.CANCEL_OPTION)
        return null; // the user pressed the 'cancel'
      else {
        if ( fileChooser.getSelectedFile() == null )
          return null;
        else
          return fileChooser.getSelectedFile().getAbsolutePath();
      }
    } catch (Exception ex) {
      // Errors also give null, which callers treat like a cancel.
      if (servicePanel != null)
        servicePanel.enableInput(true);

      return null;
    }
  }


  /**
   * executes the top level commands of the command object, then the
   * commands of each child module, prefixed with the matching
   * service command key
   */
  private void processCommandObject(CommandObject commandObject) throws Exception
  {
    try {
       Target target = null;

      // top level commands
      for (int i = 0; i < commandObject.commands.length; i++) {
        logger.info(commandObject.commands[i]);
        // Blank commands are skipped; an unrecognized command shows a dialog but does not stop the
        // loop.
        if (commandObject.commands[i].trim().length() > 0)
          if (!executeCmdObjCmd(commandObject.commands[i]))
            MultiLineDialogBox.showDialog("command " + commandObject.commands[i] + " not executed");
      }

      if (commandObject.children != null) {
        for (int i = 0; i < commandObject.children.length; i++) {
          CommandObject co= commandObject.children[i];
          target = co.commandTarget;
          String cmd = "";

          // Children without a target or uiId are skipped.
          if (target != null && target.uiId != null) {
            // child commands
            StringBuffer sb = new StringBuffer();
            // Commands are joined with spaces, e.g. ["-a 1", "-b"] becomes "-a 1 -b" after
            // trimming.
            for (int j = 0; j < co.commands.length; j++)
              sb.append(" " + co.commands[j]);
            cmd = sb.toString().trim();

            // The module's key is prefixed so executeCmdObjCmd can route the text, e.g. "-x 1" for
            // the Large Tree module becomes "SetLargeTreeInferenceServiceCommmand=-x 1". These key
            // spellings must match the ones in executeCmdObjCmd exactly.
            if (target.uiId.equalsIgnoreCase("Large Tree Inference Module")) {
              if (!cmd.startsWith("SetLargeTreeInferenceServiceCommmand"))
                cmd = "SetLargeTreeInferenceServiceCommmand=" + cmd;
            } else if (target.uiId.equalsIgnoreCase("Small Tree Inference Module")) {
              if (!cmd.startsWith("SetSmallTreeInferenceServiceCommmand"))
                cmd = "SetSmallTreeInferenceServiceCommmand=" + cmd;
            } else if (target.uiId.equalsIgnoreCase("Starting Tree Inference Module")) {
              if (!cmd.startsWith("SetStartingTreeInferenceServiceCommmand"))
                cmd = "SetStartingTreeInferenceServiceCommmand=" + cmd;

            } else if (target.uiId.equalsIgnoreCase("Tree Decomposer Module")) {
              if (!cmd.startsWith("SetTreeDecompServiceCommmand"))
                cmd = "SetTreeDecompServiceCommmand=" + cmd;

            }

            // Children with other uiIds pass their joined text through unchanged, so it must
            // already be in key=value form.
            if (cmd.length() > 0) {
              if (!executeCmdObjCmd(cmd))
                MultiLineDialogBox.showDialog("command " + cmd + " not executed");
            }
          }
        }
      }

    } catch (Exception ex) {
      if (servicePanel != null)
        servicePanel.enableInput(true);

      throw ex;
    }
  }


  private boolean executeCmdObjCmd(String command) throws Exception
  {
    try {
      String key = null;
      String value = null;

      // An "=" that is absent or at position 0 leaves key null, and the method returns false. The
      // split is at the first "=", so "NexusOpen=a=b" gives key NexusOpen and value "a=b".
      if (command.indexOf("=") > 0) {
        key = command.substring(0, command.indexOf("=")).trim();
        // After trimming, trailing semicolons and newlines are stripped, then leading newlines, so
        // "x;;\n" becomes "x".
        value = command.substring(command.indexOf("=") + 1, command.length()).trim();

        // strip trailing semicolons and newlines, and leading newlines
        while (value.endsWith(";") || value.endsWith("\n"))
          value = value.substring(0, value.length() - 1);
        while (value.startsWith("\n"))
          value = value.substring(1, value.length());
      }

      if (key == null)
        return false;
      else if (key.equalsIgnoreCase("SetTreeDecompModule")) {
        model.setDecomposeName(value);
        return true;
      } else if (key.equalsIgnoreCase("SetStartingTreeInferenceModule")) {
        model.setStartingTreeInferenceName(value);
        return true;
      } else if (key.equalsIgnoreCase("SetStartingTreeInferenceServiceCommmand")) {
        // The starting, large and small tree parameters get one ";" appended back; the decomposer
        // parameters do not.
        model.setStartingTreeInferenceParams(value + ";");
        return true;
      } else if (key != null && key.equalsIgnoreCase("SetLargeTreeInferenceModule")) {
        model.setBigTreeImproveName(value);
        return true;
      } else if (key != null && key.equalsIgnoreCase("SetSmallTreeInferenceModule")) {
        model.setSmallTreeImproveName(value);
        return true;
      } else if (key.equalsIgnoreCase("SetTreeMergeModule")) {
        model.setMergeName(value);
        return true;
      } else if (key.equalsIgnoreCase("SetTreeRefineModule")) {
        model.setRefineName(value);
        return true;
      } else if (key.equalsIgnoreCase("NexusOpen")) {
        // isNexusGood becomes true only if setNexusFilePath returns without throwing.
        isNexusGood = false;
        model.setNexusFilePath(value);
        isNexusGood = true;
        return true;
      } else if (key.equalsIgnoreCase("SetMaxIterations")) {
        try {
          // Non-numeric text such as "ten" is rethrown with a readable message; the range is not
          // checked here, so "0" reaches the model.
          model.setMaxIterations(Integer.parseInt(value));
          return true;
        } catch (NumberFormatException ex) {
          throw new Exception("max number of iterations must be an integer greater than zero");
        } catch (NullPointerException ex) {
          throw new Exception("max number of iterations must be an integer greater than zero");
        } catch (Exception ex) {
          throw ex;
        }
      } else if (key.equalsIgnoreCase("SetMaxAnalysisTime")) {
        try {
          model.setMaxRunHours(Integer.parseInt(value));
          return true;
        } catch (NumberFormatException ex) {
          throw new Exception("max analysis time must be an integer greater than zero");
        } catch (NullPointerException ex) {
          throw new Exception("max analysis time must be an integer greater than zero");
        } catch (Exception ex)
        {
          throw ex;
        }
      } else if (key.equalsIgnoreCase("SetMaxRecursionLevels")) {
        try {
          model.setMaxRecursionLevel(Integer.parseInt(value));
          return true;
        } catch (NumberFormatException ex) {
          throw new Exception("max recursion levels must be an integer greater than zero");
        } catch (NullPointerException ex) {
          throw new Exception("max recursion levels must be an integer greater than zero");
        } catch (Exception ex) {
          throw ex;
        }
      } else if (key.equalsIgnoreCase("SetMaxTaxaSubsetSize")) {
        try {
          model.setMaxSubsetSize(Integer.parseInt(value));
          return true;
        } catch (NumberFormatException ex) {
          throw new Exception("max taxa subset size must be an integer greater than zero");
        } catch (NullPointerException ex) {
          throw new Exception("max taxa subset size must be an integer greater than zero");
        } catch (Exception ex) {
          throw ex;
        }
      } else if (key.equalsIgnoreCase("SetMaxTaxaSubsetPercent")) {
        try {
          // Parsed as a double, so "12.5" is accepted.
          model.setMaxSubsetPercent(Double.parseDouble(value));
          return true;
        } catch (NumberFormatException ex) {
          throw new Exception("max taxa subset percent must be an integer greater than zero");
        } catch (NullPointerException ex) {
          throw new Exception("max taxa subset percent must be an integer greater than zero");
        } catch (Exception ex) {
          throw ex;
        }
      } else if (key.equalsIgnoreCase("SetTreeDecompServiceCommmand")) {
        model.setDecomposeParams(value);
        return true;
      } else if (key.equalsIgnoreCase("SetLargeTreeInferenceServiceCommmand")) {
        model.setBigTreeImproveParams(value + ";");
        return true;
      } else if (key.equalsIgnoreCase("SetSmallTreeInferenceServiceCommmand")) {
        model.setSmallTreeImproveParams(value + ";");
        return true;
      } else
        return false;

    } catch (Exception ex) {
      // Errors re-enable input and propagate to processCommandObject, which does the same and
      // rethrows.
      if (servicePanel != null)
        servicePanel.enableInput(true);

      throw ex;
    }
  }



}
