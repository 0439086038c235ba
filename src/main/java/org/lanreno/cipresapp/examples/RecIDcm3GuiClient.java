/*
 * Runs rid3 through the generated GUI. After the Facilitator and a centered main frame are set up,
 * the user chooses a Nexus file. A registry wrapper for the rid3 interface then supplies a command
 * panel built from its metadata. A RecIDcm3Runner receives the first tree, the matrix and the
 * wrapper, and a ServiceLauncher built from the panel, wrapper and runner observes the panel,
 * while a CallbackHandler observes the launcher. main only wires these objects together and shows
 * the windows; it never invokes the service itself.
 */
package org.lanreno.cipresapp.examples;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.lanreno.LanrenoIDL.api1.Rid3TreeImprove;
import org.lanreno.communication.Facilitator;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.helpers.LanrenoRegistry;
import org.lanreno.helpers.RegistryEntryWrapper;
import org.lanreno.helpers.ServiceLauncher;
import org.lanreno.util.Config;

/**
 * Example of calling rid3 using GuiGen.
 *
 */
public class RecIDcm3GuiClient {

  public static void main(String[] args) {
    
    RegistryEntryWrapper rid3Wrapper = null;
    PhyloDataset phyloData = null;
    
    try {
      // initialize facilitator (TODO: read arguments from the command line)
      Facilitator.initialize("Rid3Example");
      // initialize gui
      JFrame frame = initializeGui();
      // get the data  
      phyloData = getDataFromNexusFile();
      // Null means the chooser was cancelled. Exit status 0 treats that as a normal end, although
      // the frame already exists, hidden.
      if (phyloData == null) {
        System.exit(0);
      }
      
      // get a wrapper for a service
      rid3Wrapper = LanrenoRegistry.getLanrenoServiceWrapper(
          Rid3TreeImprove.class, null, null);

      // get a gui panel from the wrapper's metadata
      ServiceCommandPanel panel = rid3Wrapper.getGuiPanel();
  
      // now that gui panel is generated, we can set some arguments
      RecIDcm3Runner runner =  new RecIDcm3Runner();  
      runner.setTree(phyloData.getFirstTree());
      runner.setMatrix(phyloData.getDataMatrix());
      runner.setServiceWrapper(rid3Wrapper);
      // Observer chain: panel notifications go to the launcher, and the launcher's notifications
      // go to cbh.
      ServiceLauncher launcher = new ServiceLauncher(panel, rid3Wrapper, runner);
      panel.addObserver(launcher);
      CallbackHandler cbh = new CallbackHandler();
      launcher.addObserver(cbh);

      // now set the panel in the frame
      panel.getServicePanel().setSize(900,700);
      frame.setContentPane(panel.getServicePanel());
      frame.setVisible(true);
      cbh.setVisible(true);
    }

    catch(Exception e) {
      // Any setup failure, including a file without a tree or matrix, is shown, printed and ends
      // the process with status 1.
      JOptionPane.showMessageDialog(null, e);
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static JFrame initializeGui() throws Exception {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    JFrame mainFrame = new JFrame();
    mainFrame.setSize(950,750);
    // Centers the frame. getSize returns a copy, so the clamping below changes only the position
    // calculation, not the frame's size. On a 1280x1024 screen the frame is placed at (165, 137);
    // on an 800x600 screen the clamped size gives (0, 0).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = mainFrame.getSize();
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    mainFrame.setLocation((screenSize.width - frameSize.width)
                          / 2, (screenSize.height - frameSize.height) / 2);
    mainFrame.setTitle("RecIDcm3 Example");
    mainFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
    return mainFrame;
  }  

  
  /////////////////////////////////////////////////////
  
  private static PhyloDataset getDataFromNexusFile() throws Exception {

    PhyloDataset phyloData = null;
    String nexusFile = null;
    // get nexus file
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Choose Nexus File");
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setCurrentDirectory(new File(Config.getInstance().getDefaultNexusFileDir()));
    int choice = fileChooser.showOpenDialog(null);
    // Returns null when the chooser is cancelled and throws when the file lacks a tree or matrix,
    // so the caller sees data, null or an exception.
    if (choice == JFileChooser.APPROVE_OPTION) {
      // get absolute file path
      nexusFile = fileChooser.getSelectedFile().getAbsolutePath();
      phyloData = new PhyloDataset();
      phyloData.initialize(new File(nexusFile));
      if (null == phyloData.getFirstTree() ||
          null == phyloData.getDataMatrix()) {
        throw new Exception("The nexus file must contain a tree "
            + "and character matrix");
      }
    }
    return phyloData;
  }
}
