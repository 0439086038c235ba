/*
 * Runs rid3 tree improvement once without the generated GUI. The user picks a Nexus file, and its
 * first tree and character matrix are loaded. The registry is then searched for a rid3 service and
 * for the improve, merge, refine and decompose services it hands work to. Those registry entries
 * become strings that buildRid3Command joins with fixed tuning values into a newline-separated
 * key=value configuration. That configuration goes through execute before the matrix and tree are
 * set and improveTree runs. The result appears in a message dialog, and cleanup releases the rid3
 * servant; all of this state lives in static fields shared by main, buildRid3Command and cleanup.
 */
package org.lanreno.cipresapp.examples;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.lanreno.LanrenoIDL.api1.Registry;
import org.lanreno.LanrenoIDL.api1.RegistryEntryInfo;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImprove;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImproveHelper;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.LanrenoIDL.api1.TreeDecomposeHelper;
import org.lanreno.LanrenoIDL.api1.TreeImproveHelper;
import org.lanreno.LanrenoIDL.api1.TreeMergeHelper;
import org.lanreno.LanrenoIDL.api1.TreeRefineHelper;
import org.lanreno.communication.Facilitator;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.registry.RegistryUtil;
import org.lanreno.util.Config;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;

/**
 * Example of calling rid3 directly without using GuiGen.
 *
 */
public class RecIDcm3Client {

  /**
   * rid3 service
   */
  private static Rid3TreeImprove rid3Service;
  /**
   * Registry entries rendered as strings: main fills them in and buildRid3Command reads them, and
   * they stay null until the lookups run.
   */
  private static String bigTreeImproveServiceID;
  private static String smallTreeImproveServiceID;
  private static String treeMergeServiceID;
  private static String treeRefineServiceID;
  private static String treeDecomposeServiceID;

  /**
   * the nexus file
   */ 
  private static String nexusFile;

  /**
   * Tuning values sent verbatim as the first four lines of the rid3 configuration.
   */
  private static int maxSubsetSize = 20;
  private static int maxRecursionLevel = 0;
  private static int maxIterations = 3;
  private static int maxRunHours = 0;

  /**
   * Option strings forwarded to the two improve services; a configuration line is emitted for each
   * only while it is non-null.
   */
  private static String bigTreeImproveParams = "Default HS swap=tbr multrees=no";
  private static String smallTreeImproveParams = "Default HS swap=tbr multrees=no";

  public static void main(String[] args) {

    // get nexus file
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setCurrentDirectory(new File(Config.getInstance().getDefaultNexusFileDir()));
    int choice = fileChooser.showOpenDialog(null);
    // Cancelling returns before the try block, so cleanup is not reached; nothing has been created
    // at this point.
    if (choice != JFileChooser.APPROVE_OPTION) {
      return;
    }

    // get absolute file path
    nexusFile = fileChooser.getSelectedFile().getAbsolutePath();

    try {

      // initialize facilitator with the command line arguments
      Facilitator.initialize("RecIDcm3Client", args, null);

      // initialize matrix and tree
      PhyloDataset phyloData = new PhyloDataset();
      phyloData.initialize(new File(nexusFile));
      // Both a tree and a matrix are required. Returning here still runs the finally block, but
      // rid3Service is still null, so cleanup does nothing.
      if (null == phyloData.getFirstTree() ||
          null == phyloData.getDataMatrix()) {
        System.err.println("The nexus file must contain a tree "
        + "and character matrix");
        return;
      }

      // find the rid3 service ref
      Registry registry = Facilitator.getInstance().getRegistry();
      RegistryEntryInfo match;
      RegistryEntryInfo found;
      // Every field except the interface id is a wildcard, so the first registered rid3 entry the
      // registry reports is used.
      match = new RegistryEntryInfo("*",Rid3TreeImproveHelper.id(),"*","*");
      found = registry.findFirst(match);
      rid3Service = Rid3TreeImproveHelper.narrow(registry.getObject(found));

      // find registered services necessary for rid3 to run
      match = new RegistryEntryInfo("*", TreeImproveHelper.id(), "*", "*");
      bigTreeImproveServiceID = RegistryUtil.entryToString(registry.findFirst(match));

      match = new RegistryEntryInfo("*", TreeImproveHelper.id(), "*", "*");
      // Uses the same pattern as the big-tree lookup above, so both IDs come from the first
      // TreeImprove entry the registry reports for it.
      smallTreeImproveServiceID = RegistryUtil.entryToString(registry.findFirst(match));

      match = new RegistryEntryInfo("*", TreeMergeHelper.id(), "*", "*");
      treeMergeServiceID = RegistryUtil.entryToString(registry.findFirst(match));

      match = new RegistryEntryInfo("*", TreeRefineHelper.id(), "*", "*");
      treeRefineServiceID = RegistryUtil.entryToString(registry.findFirst(match));

      match = new RegistryEntryInfo("*", TreeDecomposeHelper.id(), "*", "*");
      treeDecomposeServiceID = RegistryUtil.entryToString(registry.findFirst(match));

      // build rid3 command
      String cmd = buildRid3Command();

      // run service
      rid3Service.execute(cmd, new StringHolder());
      // The configuration has already been passed through execute, with the reply holder
      // discarded. The matrix and tree are set next, then improveTree runs with no callback and
      // blocks until the result arrives.
      rid3Service.setMatrix(phyloData.getDataMatrix());
      rid3Service.setTree(phyloData.getFirstTree());
      Tree finalTree = rid3Service.improveTree(null);
        
      // show final tree in dialog
      String msg;
      // An empty Newick string means no tree was produced; otherwise the message reads
      // name[score=...]=newick.
      if (!finalTree.m_newick.equals("")) {
        msg = "final tree is ";
        msg += finalTree.m_name + "["
        + "score=" + TreeWrapper.scoreToString(finalTree.m_score) + "]"
        + "=" 
        + finalTree.m_newick;
      }
      else {
        msg = "Recidcm3 was unable to return a final tree";
      }
      JOptionPane.showMessageDialog(null, msg);

    }
    catch(Exception e) {
      // Any failure is only printed; the finally block still releases the servant if one was
      // obtained.
      System.err.println(e);
      return;
    }
    finally {
      cleanup();
    }
  }

  private static void cleanup() {

    // remove the rid3 servant
    try {
      if (null != rid3Service) {
        // Removal is attempted only on an obtained reference, and CORBA system errors during it
        // are ignored so shutdown continues.
        rid3Service.remove();
      }
    }
    catch(SystemException e) { }
  }


  private static String buildRid3Command() {
    String retval;
    // With the defaults the text starts maxSubsetSize=20, maxRecursionLevel=0, maxIterations=3 and
    // maxRunHours=0, one per line, followed by the five ...Reg lines. It must be built after the
    // registry lookups, because string concatenation turns a still-null ID into the text null.
    retval = "maxSubsetSize=" + maxSubsetSize
    + "\n" + "maxRecursionLevel=" + maxRecursionLevel
    + "\n" + "maxIterations=" + maxIterations
    + "\n" + "maxRunHours=" + maxRunHours;
    retval += "\n" + "bigTreeImproveReg=" + bigTreeImproveServiceID;
    retval += "\n" + "smallTreeImproveReg=" + smallTreeImproveServiceID;
    retval += "\n" + "decomposeReg=" + treeDecomposeServiceID;
    retval += "\n" + "mergeReg=" + treeMergeServiceID;
    retval += "\n" + "refineReg=" + treeRefineServiceID;
    if (null != bigTreeImproveParams) {
      retval += "\n" + "bigTreeImproveParams=" + bigTreeImproveParams;
    }
    if (null != smallTreeImproveParams) {
      retval += "\n" + "smallTreeImproveParams=" + smallTreeImproveParams;
    }
    return retval;
  }
}
