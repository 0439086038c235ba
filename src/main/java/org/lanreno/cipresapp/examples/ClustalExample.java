package org.lanreno.cipresapp.examples;

import java.io.File;

import org.apache.log4j.Logger;
import org.lanreno.LanrenoIDL.api1.MatrixAlign;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.communication.Facilitator;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.helpers.LanrenoRegistry;
import org.lanreno.helpers.RegistryEntryWrapper;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;
import org.omg.CORBA.StringHolder;

/**
 * Runs clustal, either through its gui panel or by setting the data
 * directly on the service.
 */
public class ClustalExample 
{
	/** use log4j for this class */
	static Logger logger = LanrenoLogger.getLogger(ClustalExample.class.getName());

	/**
	 * usage:
	 * 
	 * @param args
	 *            arguements. Only the first element of args is considered:
	 *            "0" shows the service panel, "1" runs on a sample nexus file.
	 */
	public static void main(String[] args) {
		new ClustalExample(args);
	}

	/**
	 * private ctor.
	 * @param args  
	 */
	private ClustalExample(String[] args) {
	    
	    
	    // Declared outside the try so the finally block can release it. It stays null if the
	    // registry lookup throws.
	    RegistryEntryWrapper ew = null; 
	    int exitStatus = 0;
		try {
			Facilitator.initialize("ClustalExample");
			// Get service from registry
			ew = LanrenoRegistry.getLanrenoServiceWrapper(MatrixAlign.class,
					null,null);
			MatrixAlign service = (MatrixAlign) ew.getService();

			// status flag
			boolean stat = false;
			
			// status string 
			StringHolder statStr = new StringHolder();
			
			// if the first arg was 0, show the service panel and run it
			if(args[0].equalsIgnoreCase("0")) {
			    // get the xml guimodel for clustal from the xml gui directory
			    File f = new File(Config.getInstance().getXmlGuiDir() 
				+ Config.getInstance().getSlash()
					+ "SequenceAlign_Clustal.xml");
			
			    // make the panel
			    ServiceCommandPanel pnl = new ServiceCommandPanel(f);
			
			    // Hide the cancel button
			    pnl.setHideCancelButton(true);
			
			    // set informational params
			    String outfile = Config.getInstance().getUniqueTmpFilename("clustalOut_", ".nex");
			    
			    // get sample input file
			    String infile = Config.getInstance().getSampleFilesDir() + Config.getInstance().getSlash() + "zfish_nt_12T.fasta";
			
			    // These values are set before the panel is shown, so the dialog opens with the
			    // sample input and a temporary output file.
			    pnl.setParameterValue("infile", infile);
			    pnl.setParameterValue("outfile", outfile);
			    
			    // set the notify button display mode
			    pnl.setNotifyButtonDisplayMode(1);

			    // show the panel
			    pnl.showServicePanelAsDialog();
			    

			    // execute it
			    stat = service.execute(pnl.getCmdBlock(), statStr);
			}

			// Any first argument other than "0" or "1" executes nothing. stat stays false, and the
			// error log prints statStr.value, which is still null. An empty args array throws on
			// the first args[0] read; the catch prints it and the process exits with status 1.
			if(args[0].equalsIgnoreCase("1")) {
    
			    // get Phylodataset object for the nex
			    // file, call interface to execute with the instance data
			    
			    File nexFile = new File(Config.getInstance().getSampleFilesDir()
			                            + Config.getInstance().getSlash()
			                            + "TestNexusFile.nex");
			    PhyloDataset pdIn = new PhyloDataset();
			    pdIn.initialize(nexFile);
			    
			    // set fields on service directly
			    service.setTaxa(pdIn.getTaxaInfo());
			    service.setInputMatrix(pdIn.getDataMatrix());
			    service.setGuideTree(pdIn.getFirstTree()); 
			    
			    // execute with no command options
			    stat = service.execute("" ,statStr);
			    
			    // extract results to nex file
			    PhyloDataset pdOut = new PhyloDataset();
			    // Results are read back and written to the nexus file whether or not execute
			    // returned true.
			    pdOut.setDataMatrix( service.getAlignedMatrix());
			    Tree[] tl = {service.getTree(null)};
			    pdOut.setTrees(tl);
			    pdOut.setTaxaInfo( service.getTaxa());
			    pdOut.writeToNexus(new File(Config.getInstance().getUniqueTmpFilename("ClustalExOut_", ".nex")));
			    logger.debug("nexus written");
			}
			// Only the "0" or "1" path that ran sets stat.
			if(stat)
			    logger.info("Clustal executed successfully");
			else
			    logger.error(statStr.value);
		} catch (Exception ex) {
			ex.printStackTrace(); 
			exitStatus = 1;
		} finally {
            // release the service
            if(ew!=null)
                ew.releaseService();
            // Runs after the service is released, even when an exception was caught; the process
            // ends here with status 1 after an exception, else 0.
            System.exit(exitStatus);
		}
		

	}
}
