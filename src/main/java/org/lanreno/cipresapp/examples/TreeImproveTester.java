/*
 * Tests a TreeImprove service whose reference is read from the IOR file named after -iorfile. A
 * window with a Main menu lets the user load a Nexus file, start an improvement on a worker thread
 * and close the application. The isRunning flag is set under synchronization in startRunning and
 * cleared when run ends, so only one run happens at a time. phyloData and serviceRef are shared
 * between the Swing handlers and the worker. Closing through the menu or the window goes through
 * closeApplication, which asks for confirmation during a run and removes the service before
 * exiting.
 */
package org.lanreno.cipresapp.examples;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.LanrenoIDL.api1.TreeImprove;
import org.lanreno.LanrenoIDL.api1.TreeImproveHelper;
import org.lanreno.cipresapp.util.MultiLineDialogBox;
import org.lanreno.communication.Facilitator;
import org.lanreno.communication.Util;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.util.Config;
import org.omg.CORBA.SystemException;

/**
 * Simple tester for a TreeImprove service given by an IOR file.
 */
public class TreeImproveTester implements Runnable {

  // main frame
  private JFrame mainFrame;
  // data from nexus file
  private PhyloDataset phyloData;
  // for thread control
  private volatile boolean isRunning = false;

  // the service reference
  private TreeImprove serviceRef = null;

  public static void main(String[] args) {
    String iorfilename = null;
    // The loop stops one short of the end so args[i+1] always exists. A trailing -iorfile with no
    // value is ignored, and the last -iorfile with a value wins.
    for (int i = 0; i < args.length-1; i++) {
      if (args[i].equals("-iorfile")) {
        iorfilename = args[i+1];
      }
    }
    new TreeImproveTester(iorfilename);
  }

  TreeImproveTester(String iorfilename) {

    try {
      // initialize facilitator (TODO: read arguments from the command line)
      Facilitator.initialize("Rid3Example");

      // get reference
      org.omg.CORBA.Object objref = null;
      // Without -iorfile the window still opens, but serviceRef stays null and Improve Tree
      // refuses to run.
      if (iorfilename != null) {
        objref = Util.fileToObjectRef(new File(iorfilename),
            Facilitator.getInstance().getORB());
        if (objref == null) {
          throw new Exception("invalid obj ref in " + iorfilename);
        }
        serviceRef = TreeImproveHelper.narrow(objref);
      }

      // initialize gui
      initializeApplicationGui();
    }

    catch(Throwable e) {
      // Catching Throwable means a setup error of any kind is shown and then ends the process with
      // status 1.
      JOptionPane.showMessageDialog(null, e);
      e.printStackTrace();
      System.exit(1);
    }
  }

  /////////////////////////////////////////////////////

  private PhyloDataset getDataFromNexusFile() throws Exception {

    PhyloDataset phyloData = null;
    String nexusFile = null;

    // get nexus file
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Choose Nexus File");
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setCurrentDirectory(new File(Config.getInstance().getDefaultNexusFileDir()));
    // The chooser is parented to the main frame. A cancelled choice returns null, while a file
    // missing a tree or matrix throws instead.
    int choice = fileChooser.showOpenDialog(mainFrame);
    if (choice == JFileChooser.APPROVE_OPTION) {

      // get absolute file path
      nexusFile = fileChooser.getSelectedFile().getAbsolutePath();

      // initialize data from nexus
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

  /////////////////////////////////////////////////////
  // action methods for gui items
  ///////////////////////////////////////////////////// 


  private void getTree() {
    try {
      // Cancelling the chooser assigns null and discards previously loaded data; a failed load
      // leaves the old data in place.
      phyloData = getDataFromNexusFile();
    }
    catch(Exception e) {
      JOptionPane.showMessageDialog(null, e);
      e.printStackTrace();
    }
  }


  private synchronized boolean startRunning() {
    // The check and the set happen in one synchronized method, so two quick clicks cannot both
    // start a worker thread.
    if (isRunning) {
      return false;
    }
    isRunning = true;
    // this class implements runnable
    new Thread(this).start();
    return true;
  }

  synchronized void stopRunning() {
    isRunning = false;
  }

  private void runTreeImprove() {
    if (phyloData == null) {
      JOptionPane.showMessageDialog(null, "You must get a tree first");
      return;
    }
    // The checks run in this order, and only the last one starts work, since the thread is
    // launched inside startRunning.
    if (serviceRef == null) {
      JOptionPane.showMessageDialog(null, "No service: start with -iorfile FILE");
      return;
    }
    if (!startRunning()) {
      JOptionPane.showMessageDialog(null, "Already running.");
      return;
    }
  }

  //////////////////////////////////////
  // implement runnable
  //////////////////////////////////////

  public void run() {

    // Runs on the worker thread. improveTree is called without a callback and blocks until the
    // service returns. The data is read once, so Get Tree during the run changes nothing in it.
    PhyloDataset data = phyloData;
    try {
      serviceRef.setTree(data.getFirstTree());
      serviceRef.setMatrix(data.getDataMatrix());
      Tree finalTree = serviceRef.improveTree(null);
      MultiLineDialogBox.showDialog("final tree is: " + TreeWrapper.asString(finalTree));
    }
    catch(Throwable e) {
      // Errors from the service are reported but leave serviceRef in place, so another run can be
      // started afterwards.
      JOptionPane.showMessageDialog(null, e);
      e.printStackTrace();
    }
    finally {
      // The service is kept for the next run; closeApplication removes it.
      stopRunning();
    }
  }

  //////////////////////////////////////
  // gui stuff
  //////////////////////////////////////     

  private void closeApplication() {

    // isRunning is volatile, so this read sees the worker's latest state without taking the lock.
    if (isRunning) {
      // confirm quit
      int choice = JOptionPane.showConfirmDialog(mainFrame,
          "Closing the application while rid3 is running may " +
          "leave services running.  Are you sure you want to exit?", "Confirm exit",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
      if (choice != JOptionPane.YES_OPTION) {
        return;
      }
    }
    // The service reference is removed once, when the application closes.
    if (serviceRef != null) {
      try {
        serviceRef.remove();
      }
      catch(SystemException e) {
      }
    }
    // Exits with status 0 once the user has confirmed, even while a run is still in progress.
    System.exit(0);
  }

  private void initializeApplicationGui() {

    mainFrame = new JFrame("TreeImproveTester Application");
    mainFrame.setSize(800, 800);
    mainFrame.setLocationRelativeTo(null);

    // override default exit behavior and substitute with custom close window method.
    mainFrame.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
    // Window-close clicks go to the same method as the Close menu item, so both paths get the
    // confirmation and service removal.
    mainFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        closeApplication();
      }
    });

    JMenuItem miTree = new JMenuItem("Get Tree ...");
    JMenuItem miTi = new JMenuItem("Improve Tree ...");
    JMenuItem miClose = new JMenuItem("Close");

    JMenu menu = new JMenu("Main");
    JMenuBar menuBar = new JMenuBar();

    menu.add(miTree);
    menu.add(miTi);
    menu.add(miClose);

    menuBar.add(menu);
    mainFrame.setJMenuBar(menuBar);

    miTree.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getTree();
      }
    });
    miTi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runTreeImprove();
      }
    });
    miClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeApplication();
      }
    });

    mainFrame.setVisible(true);
  }
}
