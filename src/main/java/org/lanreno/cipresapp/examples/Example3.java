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

import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImprove;
import org.lanreno.LanrenoIDL.api1.Tree;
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
 * LANRENO Toolkit.  The service runs in its own thread.
 * <p>Opens a nexus file, gets the tree and matrix from it and
 * runs the rid3 tree improve service on them.
 */
public class Example3 implements Runnable
{
    /** Set to true to see the raw tree printout */
	private static final boolean DEBUG_PRINT_OUTPUT = true;
    
    /** The User Interface */
    private JFrame mainFrame;
	
    /** The PhyloDataset in use */
    private PhyloDataset phyloDataset;
    
    // Thread stuff to work in the background.
    private volatile boolean isRunning = false;
    
    /**
     * Created once by getFileChooser and then reused, so the chooser keeps the last directory
     * between opens.
     */
    private JFileChooser uiFileChooser;
    
	/**
	 * usage:
	 * 
	 * @param args
	 *            arguements. Not used.
	 */
	public static void main(String[] args) {
		// The constructor returns after showing the frame. The window keeps the program alive
		// until closeApplication or a startup failure exits.
		new Example3();
	}
	
	/**
	 * Builds the gui and initializes the Facilitator.
	 */
	Example3() {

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
	 */
	private PhyloDataset getDataFromNexusFile() throws Exception
	{
		PhyloDataset phyloDataset = null;
		String nexusFile = null;
		JFileChooser fileChooser = getFileChooser();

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
        	// The flag is a compile-time true, so this dump always runs. It prints every tree,
        	// although run uses only the first.
        	if (DEBUG_PRINT_OUTPUT) {
	    	        DataMatrix matrix = phyloDataset.getDataMatrix();
	        	    System.out.println("LANRENO.phylodataset:: ");
	        	    System.out.println("matrix:: ");
	        	    System.out.println("   data type: "+ matrix.m_datatype.value() );
	        	    System.out.println("   number of states: " + matrix.m_numStates ); 
	        	    System.out.println("   number of characters: "+ matrix.m_numCharacters);
	        	    System.out.println("   symbols: "+ matrix.m_symbols);
	        	    System.out.println("   char lookup:");
	        	    printArray(matrix.m_charStateLookup);
	        	    System.out.println("   matrix: ");
	        	    printArray(matrix.m_matrix); 

	        	    Tree [] trees = phyloDataset.getTrees();
	        	    String [] taxa = phyloDataset.getTaxaInfo();            
	        	    for (int i=0; i<trees.length; i++) {
	        	        printTree(trees[i]);
	        	    }
	        	    System.out.println();
	        	    System.out.println("\nTaxa:: " );
	        	    printTaxa(taxa);
	        	 }
        	 return phyloDataset;
		}
		return null;
	}

	private JFileChooser getFileChooser()
	{
		if(uiFileChooser==null) {
			uiFileChooser = new JFileChooser();
	        uiFileChooser.setDialogTitle("Choose Nexus File");
	        uiFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        uiFileChooser.setCurrentDirectory(new File(Config.getInstance().getDefaultNexusFileDir()));
		}
		return uiFileChooser;
	}
	
	
	private void printTree(Tree pTree)
	{
		System.out.println("\n tree:: ");
		System.out.println("   name: "+pTree.m_name );
		System.out.println("   newick: " +pTree.m_newick );
		System.out.println("   tree score:  <TO DO>" );
		System.out.println("   leaf set:" );
		printArray(pTree.m_leafSet);
		System.out.println();
	}
	/**
	 * Prints a 1-based numbered list, then a quoted brace list; for example, taxa a and b end with
	 * { "a", "b"}.
	 */
	private void printTaxa(String[] pArray)
	{
		for (int i = 0; i < pArray.length; i++){
			System.out.println( "  " + (i+1) + ": " + pArray[i]);
		}
		System.out.println();
		System.out.print("{");
		for (int i = 0; i < pArray.length; i++){
			System.out.print(" "+ "\"" + pArray[i] + "\"");
			if  (i < pArray.length -1){
				System.out.print(",");
			}
		}
		System.out.print("}");
		System.out.println("");
	}
	/**
	 * The int version separates values with ", " and the short version with ","; {1, 2} versus
	 * {1,2}. Neither prints a trailing newline.
	 */
	private void printArray(int[] pArray)
	{
		System.out.print("{");
		for (int i = 0; i < pArray.length; i++){
			System.out.print(pArray[i]);
			if  (i < pArray.length -1){
				System.out.print(", ");
			}
		}
		System.out.print("}");
	}
	private void printArray(short[] pArray)
	{
		System.out.print("{");
		for (int j = 0; j < pArray.length; j++){
			System.out.print(pArray[j]);
			if  (j < pArray.length -1){
				System.out.print(",");
			}
		}
		System.out.print("}");
	}
	/**
	 * Each row is followed by a comma (except the last) and a blank line.
	 */
	private void printArray(short[][] pArray)
	{
		System.out.println("{");
		for (int i = 0; i < pArray.length; i++){
			printArray(pArray[i]);
			if  (i < pArray.length -1){
				System.out.print(",");
			}
			System.out.println();
			System.out.println();
		}
		System.out.println("}");
	}
	
    /**
     * initializes the Facilitator and gets the tree info from a nexus file.
     */
    private void getTree() 
    {
    	try {
   			Facilitator.initialize("Rid3Example");
   			// Cancelling the chooser returns null and replaces any data set already loaded, so
   			// Rid3 then asks for a tree again. A file that throws leaves the previous data set in
   			// place, because the assignment never happens.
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
    private void runRid3()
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
		// a later run can start. The data set is read once, so Get Tree during the run changes
		// nothing in it.
		PhyloDataset data = phyloDataset;
		RegistryEntryWrapper ew = null; 
		try {
			ew = LanrenoRegistry.getLanrenoServiceWrapper(Rid3TreeImprove.class,null,null);	
			LanrenoServiceDialog dialog = ew.getServiceDialog(mainFrame);
            // turn off final validation of the panel
			dialog.getPanel().setFinalValidationOff(true);
            // setup the gui elements for the service
			int retVal = dialog.showAndInitialize();
            if(retVal == JOptionPane.OK_OPTION) {
                // set the input directly on the service from the data set
                Rid3TreeImprove rid3 = (Rid3TreeImprove) ew.getService();
                rid3.setTree(data.getFirstTree());
                rid3.setMatrix(data.getDataMatrix());
                Tree t = rid3.improveTree(null);
                MultiLineDialogBox.showDialog("final tree is: " + TreeWrapper.asString(t));
            } else if (retVal == JOptionPane.CANCEL_OPTION){ 
                JOptionPane.showMessageDialog(null, "error initializing service");
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex);
			ex.printStackTrace();

		} finally {
            // release the service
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
        this.mainFrame = new JFrame("Example3 Application");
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
        JMenuItem miRid3 = new JMenuItem("Rid3 ...");
        JMenuItem miClose = new JMenuItem("Close");
        JMenu menu = new JMenu("Main");
        JMenuBar menuBar = new JMenuBar();
        menu.add(miTree);
        menu.add(miRid3);
        menu.add(miClose);
        menuBar.add(menu);
        this.mainFrame.setJMenuBar(menuBar);
        
        miTree.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent e) { 
            	 getTree(); 
             }
         });
        miRid3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { 
            	runRid3(); 
            }
        });
        miClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { closeApplication(); }
        });
        
        
        // show main frame
        this.mainFrame.setVisible(true);

    }


}
