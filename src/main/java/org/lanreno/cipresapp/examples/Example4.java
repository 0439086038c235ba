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
import org.lanreno.cipresapp.util.MultiLineDialogBox;
import org.lanreno.communication.Facilitator;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.helpers.LanrenoRegistry;
import org.lanreno.helpers.LanrenoServiceDialog;
import org.lanreno.helpers.RegistryEntryWrapper;
import org.lanreno.util.Config;

/**
 * Example of an application that uses the LANRENO Toolkit. This class
 * instantiates a JFrame and initializes the Facilitator class that manages the
 * LANRENO Toolkit.  The service runs in its own thread. Opens a nexus file,
 * gets the tree and matrix from it and runs the tree improve service on them.
 */
public class Example4 implements Runnable
{
    /** The User Interface */
    private JFrame mainFrame;
	
    /** The PhyloDataset in use */
    private PhyloDataset phyloDataset;
    
    // Thread stuff to work in the background.
    private volatile boolean isRunning = false;
    
	/**
	 * usage:
	 * 
	 * @param args
	 *            arguements. Not used.
	 */
	public static void main(String[] args) {
		new Example4();
	}
	
	/**
	 * Builds the gui and initializes the Facilitator.
	 */
	Example4() {

		// The GUI is built before the Facilitator is initialized. A failure in either one shows
		// the error and exits with status 1.
		try {
			initializeApplicationGui();
			Facilitator.initialize("Rid3Example");
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(null, ex);
			ex.printStackTrace();
	        System.exit(1);
		}
		
	}
	
	
	/**
	 * Reads the tree and matrix from a nexus file chosen by the user.
	 * 
	 * @return the data set, or null if no file was chosen
	 * @throws Exception
	 *  
	 */
	private PhyloDataset getDataFromNexusFile() throws Exception
	{
		PhyloDataset phyloDataset = null;
		String nexusFile = null;
      // A new chooser is built on every call, so it always opens in the default nexus directory.
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Choose Nexus File");
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setCurrentDirectory(new File(Config.getInstance().getDefaultNexusFileDir()));
      int stat = fileChooser.showOpenDialog(mainFrame);
      if(stat==JFileChooser.APPROVE_OPTION) {
    	  		nexusFile = fileChooser.getSelectedFile().getAbsolutePath();    
    	  		phyloDataset = new PhyloDataset();
    	  		phyloDataset.initialize(new File(nexusFile));
    	  		// A file without a tree or without a matrix throws, and getTree shows the message.
    	  		if (phyloDataset.getFirstTree() == null 
    	  				|| phyloDataset.getDataMatrix() == null) {
    	  			throw new Exception( "The nexus file must contain a tree and character matrix");
    	  		}
    	  		return phyloDataset;
      }
      return null;
	}

	
	
    /**
     * gets the tree info from a nexus file.
     */
    private void getTree() 
    {
    	try {
    			// Cancelling the chooser stores null and drops any data set already loaded. A file
    			// that throws leaves the previous data set in place.
    			phyloDataset = getDataFromNexusFile();
    	}catch (Exception e) {
			JOptionPane.showMessageDialog(null, e);
			e.printStackTrace();

    	}
    }
    
    
    /**
     * sets the isRunning flag if it is currently false, otherwise does nothing.
     * Used to start a thread.
     * 
     * @return true if not already running and sets running flag, otherwise false
     *  and does nothing.
     */
    private synchronized boolean startRunning() {
        // Checking and setting the flag under the lock means two quick menu clicks start only one
        // worker thread.
        if (isRunning)
            return false;
        isRunning = true;
        new Thread(this).start();
        return true;        
    }
    
    /**
     * sets the isRunning flag to false
     */
    synchronized void stopRunning() {
        isRunning = false;
    }
    
    /**
     * Runs on the event thread and returns as soon as the worker is started. The service work
     * happens in run.
     */
    private void runTreeImprove()
    {
       
        if (phyloDataset == null) {
            JOptionPane
                    .showMessageDialog(null,
                            "You must get a tree first");
            return;
        }
        
        // make sure its not already running in a thread
        if (!startRunning()) {
            JOptionPane.showMessageDialog(null,
                    "Already running.");
            return;
        }
    
    }
    
    /**
     * 
     * Thread -- run the service that has been get from the registry
     *
     */
    public void run() {
		// Runs on the worker thread. The finally block clears isRunning, even after a failure, so
		// another run can start. The data set is read once, so Get Tree during the run changes
		// nothing in it.
		PhyloDataset data = phyloDataset;
		RegistryEntryWrapper ew = null; 
		try {
   			ew = LanrenoRegistry.getLanrenoServiceWrapper(TreeImprove.class ,null,null);	
   			LanrenoServiceDialog dialog = ew.getServiceDialog(mainFrame);
            // setup the gui elements for the service
            int retVal = dialog.showAndInitialize();
            // OK runs the service and CANCEL reports an error. Any other return value does nothing
            // beyond the release in finally.
            if(retVal == JOptionPane.OK_OPTION) {
                // set the input directly on the service from the data set
                TreeImprove treeImprove = (TreeImprove) ew.getService();
                treeImprove.setTree(data.getFirstTree());
                treeImprove.setMatrix(data.getDataMatrix());
                Tree t = treeImprove.improveTree(null);
                MultiLineDialogBox.showDialog("final tree is: " + TreeWrapper.asString(t));
            } else if (retVal == JOptionPane.CANCEL_OPTION){ 
                JOptionPane.showMessageDialog(null, "error initializing service");
			}

		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex);
			ex.printStackTrace();

		}
		finally {
            // release the service, if its not null
            if(ew!=null)
                ew.releaseService();
            
            // set the isRunning flag to false
            stopRunning();
		}
    }
    

    
    /**
     * Asks for confirmation only while a run is in progress. System.exit does not wait for the
     * worker, so its finally block never releases the service.
     */
    private void closeApplication()
    { 
        if (isRunning) {
            int reply = JOptionPane.showConfirmDialog(mainFrame,
                    "Closing the application while rid3 is running " +
                    "may leave services running.  Are you sure you want to exit?",
                    "Confirm exit",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (reply != JOptionPane.YES_OPTION)
                return;
        }
        System.exit(0);
    }

    private void initializeApplicationGui() 
    {
        // Main Frame
        this.mainFrame = new JFrame("Example4 Application");
        this.mainFrame.setSize(800, 800);
        this.mainFrame.setLocationRelativeTo(null);
        // DO_NOTHING_ON_CLOSE sends the window's close button through closeApplication, so the
        // running check applies there too.
        this.mainFrame.setDefaultCloseOperation(
            JFrame.DO_NOTHING_ON_CLOSE);
        this.mainFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeApplication();
        }});
            
         
        // Menu Bar
        JMenuItem miTree = new JMenuItem("Get Tree ...");
        JMenuItem miTi = new JMenuItem("Improve Tree ...");
        JMenuItem miClose = new JMenuItem("Close");
        JMenu menu = new JMenu("Main");
        JMenuBar menuBar = new JMenuBar();
        menu.add(miTree);
        menu.add(miTi);
        menu.add(miClose);
        menuBar.add(menu);
        this.mainFrame.setJMenuBar(menuBar);
        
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
            public void actionPerformed(ActionEvent e) { closeApplication(); }
        });
        
        
        // show main frame
        this.mainFrame.setVisible(true);

    }


}
