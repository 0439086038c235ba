/*
 * Runs one tree-improvement job on a remote service found through a CORBA registry, and reports
 * progress to Observable observers as plain strings, with "EndService" marking the end of a job or
 * of a failed setup. Callers first supply a Nexus dataset and the limits and module names through
 * the setters, then call improveTree. improveTree validates the input, infers a starting tree if
 * the file had none, connects to the service, and hands the job to a background thread. That
 * thread sends a key=value command, then the matrix, then the tree, and blocks on the remote
 * improveTree while a ServiceObserver collects pushed messages and intermediate trees into
 * allTrees. writeNexusResults turns finalTree, allTrees and the settings into a NEXUS file and
 * refuses to run unless finalTree and allTrees are set.
 */
package org.lanreno.cipresapp.recidcm3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.LifeCycle;
import org.lanreno.LanrenoIDL.api1.Registry;
import org.lanreno.LanrenoIDL.api1.RegistryEntryInfo;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImproveHelper;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.LanrenoIDL.api1.TreeHelper;
import org.lanreno.LanrenoIDL.api1.TreeImprove;
import org.lanreno.LanrenoIDL.api1.TreeImproveHelper;
import org.lanreno.LanrenoIDL.api1.TreeInfer;
import org.lanreno.LanrenoIDL.api1.TreeInferHelper;
import org.lanreno.communication.EventConsumer;
import org.lanreno.communication.Facilitator;
import org.lanreno.datatypes.NexusUtils;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.registry.RegistryUtil;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;
import org.lanreno.util.file.lanrenoFile;
import org.omg.CORBA.Any;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CosEventComm.Disconnected;

public class RecIDcm3Model extends Observable implements LanrenoModelInterface {


    // Logging
    static Logger logger = LanrenoLogger.getLogger(RecIDcm3Model.class.getName());

    /**
     * Character matrix sent to both the starting-tree inference service and the improvement
     * service; filled by setNexusFilePath or setData.
     */
    private DataMatrix dataMatrix;

    /**
     * Starting tree for the run; when it is null at improveTree time, one is inferred from
     * dataMatrix.
     */
    private Tree initialTree;

    /**
     * Set to false only when improveTree had to infer the starting tree; writeNexusResults uses it
     * to choose which header lines describe the tree's origin.
     */
    boolean treeFromFile = true;

    // Services' names for searching repository

    private String recidcm3Name;

    /**
     * The module names below hold the name returned by the registry lookup in
     * getServiceForCurrentRegistry, which may differ from the name the caller passed in.
     */
    private String bigTreeImproveName;

    private String smallTreeImproveName;

    private String decomposeName;

    private String mergeName;

    private String refineName;

    private String startingTreeInferenceName;

    /**
     * Parameter strings are passed through unparsed to the corresponding remote module.
     */
    private String bigTreeImproveParams;

    private String smallTreeImproveParams;

    private String startingTreeInferenceParams;

    private String decomposeParams;

    private String resultsFilePath;

    private String nexusFilePath;

    private StringBuffer warnings;

    /**
     * For all run limits, zero means "not supplied"; verifyInput requires at least one nonzero
     * value in each group.
     */
    private int maxIterations;

    private int maxRunHours;

    private int maxSubsetSize;

    private double maxSubsetPercent = 0.0;

    private int maxRecursionLevel;

    private PhyloDataset phyloDataset;

    // Vector of controllers

    private Vector controllers = new Vector(1);

    // The interface to recidcm3

    private volatile TreeImprove recidcm3Object;

    // Results of our run
    private volatile Tree finalTree;

    /**
     * Trees pushed by the service during a run, in arrival order; created fresh by improveTree and
     * appended to by ServiceObserver.push.
     */
    private ArrayList allTrees;

    // CORBA stuff

    //	 Access to the registry
    private Registry registry = Facilitator.getInstance().getRegistry();

    //	 The single ORB instance.
    private ORB orb = Facilitator.getInstance().getORB();

    /**
     * Ends the remote session and wipes the run settings, so the same settings must be supplied
     * again before the next improveTree call.
     */
    public void quit() {
        removeObject(recidcm3Object);
        recidcm3Object = null;
        resetParameters();
    }

    /**
     * Call remove on obj, ignoring CORBA system exceptions.
     */
    private void removeObject(LifeCycle obj) {
        // The reference is null when setup failed before connectToService, or after a previous
        // quit.
        if (obj != null) {
            try {
                // CORBA system exceptions are swallowed so that cleanup continues when the remote
                // object is already gone or unreachable.
                obj.remove();
            } catch (SystemException e) {
            }
        }
    }

    /** Create a RecIDcm3Model object */
    public RecIDcm3Model() {
        // The warnings buffer lives for the whole model; resetParameters does not clear it, so
        // substitution notes from several runs accumulate.
        this.warnings = new StringBuffer();
    }

    /**
     * Starts improvement of the tree. This method will create a RecIDcm3Thread
     * to do the work. If setting up fails, the observers are notified with
     * "EndService" and the exception is rethrown.
     */
    public void improveTree() throws Exception {
        // Per-run result state is reset here, before any setup step that could throw.
        this.treeFromFile = true;
        this.finalTree = null;
        this.allTrees = new ArrayList();
        try {
            // The wildcard fields match any registry entry that implements the Rid3TreeImprove
            // interface id; the first match is used.
            RegistryEntryInfo match = new RegistryEntryInfo("*", //name
                    Rid3TreeImproveHelper.id(), "*", "*");
            // This overwrites any name given earlier through setRecidcm3Name.
            this.recidcm3Name = RegistryUtil.entryToString(this.registry.findFirst(match));
            // Validation runs before inference because inference needs dataMatrix and the
            // inference module name that verifyInput checks.
            verifyInput();
            // Only a missing tree triggers inference; a tree read from the Nexus file or set
            // through setInitialTree is used as is.
            if (this.initialTree == null) {
                this.initialTree = inferInitialTree();
                treeFromFile = false;
            }

            // The inference service may return null, so both inputs are checked again after
            // inference.
            if ((this.initialTree == null)||(this.dataMatrix==null)) {
                quit();
                this.setChanged();
                this.notifyObservers("EndService");
                if (this.initialTree == null)
                    throw new Exception("An initial starting tree was not supplied or could not be inferred.  Please check input nexuus file");
                else
                    throw new Exception("A character matrix was not supplied.  Please check input nexuus file");
            }

            // Connecting last means a failed lookup or validation never leaves a live remote
            // object behind.
            this.connectToService();
        } catch (Exception e) {
            // Every setup failure ends here, so the remote object is removed and the settings are
            // cleared before the exception reaches the caller. When verifyInput fails, observers
            // see "EndService" twice, because verifyInput also notifies before it throws.
            quit();
            this.setChanged();
            this.notifyObservers("EndService");
            throw e;
        }

        // improveTree returns as soon as the thread starts; the result arrives through observer
        // notifications and finalTree.
        Thread rThread = new RecIDcm3Thread("RecIDcm3Thread");
        rThread.start();
    }

    //	 Look up the recidcm3 service and connect to it.
    private void connectToService() throws Exception {

        //	 Get objects.
        String recidcm3IOR = RegistryUtil.registryStringToIOR(this.recidcm3Name, this.registry, this.orb);
        // The stringified IOR from the registry is turned back into an object reference and
        // narrowed to the TreeImprove interface that the thread calls.
        this.recidcm3Object = TreeImproveHelper.narrow(this.orb.string_to_object(recidcm3IOR));
    }

    /**
     * Run the tree inference service.
     * 
     * @return tree
     */
    private Tree inferInitialTree() throws Exception {

        // Returns the inferred tree, or null if the service returns none. The temporary inference
        // object is created and destroyed within this call.
        TreeInfer treeInferObject = null;
        Tree tree = null;
        StringHolder reply = new StringHolder();

        try {
            //	         Get TreeInfer object.	         
            treeInferObject = TreeInferHelper.narrow(RegistryUtil.registryStringToObj(this.startingTreeInferenceName,
                    this.registry, this.orb));

            //	         Execute and set data.
            treeInferObject.execute(this.startingTreeInferenceParams, reply);
            // execute must be called before setMatrix, which is the same order the improvement
            // service requires.
            treeInferObject.setMatrix(this.dataMatrix);

            //	         Run the tree inference.	         
            tree = treeInferObject.inferTree(null);
        } finally {
            // The temporary inference object is removed on success and on failure, so no remote
            // instance outlives this call.
            removeObject(treeInferObject);
            treeInferObject = null;
        }
        return tree;
    }//inferInitialTree ends

    /**
     * Collects every problem before reporting, so a single exception lists all missing items at
     * once. For example, with no data and no limits the message contains three lines.
     */
    private void verifyInput() throws Exception {
        //Verify that we have decent input
        StringBuffer paramErrs = new StringBuffer("");
        if (this.phyloDataset == null)
            paramErrs.append("\t-missing Nexus Filepath or data\n");
        if (dataMatrix == null)
            paramErrs
                    .append("\t- No data matrix has been (successfully) read.\tSee console log for details.\n");

        // Only the combination is rejected; for example, maxIterations=0 with maxRunHours=5
        // passes.
        if (this.maxIterations == 0 && this.maxRunHours == 0)
            paramErrs.append("\t-must supply Max Iterations or Max Run Hours (or both)\n");
        // Any one of the three subset limits is enough; maxSubsetPercent is compared against
        // exactly 0.0.
        if (this.maxRecursionLevel == 0 && this.maxSubsetSize == 0 && maxSubsetPercent == 0.0)
            paramErrs.append("\t-must supply Max Recursion Levels or Max Taxa Subset Size or Max Subset Percent\n");
        // bigTreeImproveName set to "none" counts as supplied here.
        if (this.bigTreeImproveName == null)
            paramErrs.append("\t-missing Big Tree Improver\n");
        if (this.smallTreeImproveName == null)
            paramErrs.append("\t-missing Small Tree Improver\n");
        if (this.decomposeName == null)
            paramErrs.append("\t-missing Tree Decomposer\n");
        if (this.refineName == null)
            paramErrs.append("\t-missing Tree Refiner\n");
        if (this.mergeName == null)
            paramErrs.append("\t-missing Tree Merger\n");
        if (this.startingTreeInferenceName == null)
            paramErrs.append("\t-missing Starting Tree Inference Module Name\n");
        if (paramErrs.toString().length() > 0) {
            this.setChanged();
            this.notifyObservers("EndService");
            throw new Exception("rec-i-dcm3 cannot be run for the following reason(s):\n" + paramErrs.toString());
        }
    }

    /**
     * Resolves a module name against the current registry and records a warning when the registry
     * substitutes another name.
     */
    private String getServiceForCurrentRegistry(String requestedService) throws Exception {

        try {
            String service = RegistryUtil.getServiceForCurrentRegistry(requestedService);
            // The comparison ignores case, so a name that differs only in case is not reported as
            // a substitution.
            if (!service.equalsIgnoreCase(requestedService))
                this.warnings.append(requestedService
                        + " not found in Registry; replaced with " + service);
            return service;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Create the Trees and DataMatrix objects from a file. <br>
     * 
     * If an error happens this will notify the observers with "EndService"
     * and rethrow the exception.
     */

    public void setNexusFilePath(String nexusFilePath) throws Exception {
        // The raw value is stored first, so a null argument clears the path while keeping the
        // previously loaded dataset, matrix and tree.
        this.nexusFilePath = nexusFilePath;

        if (nexusFilePath != null) {
            try {
                this.phyloDataset = new PhyloDataset();

                // Get the absolute path of the file. If it can't be found
                // just by name, look in APP_ROOT.
                File f = new File(nexusFilePath);
                // Fallback lookup: a path such as "data/x.nex" that is not readable relative to
                // the working directory is retried as appRoot + separator + "data/x.nex".
                if (!f.canRead()) {
                    f = new File(Config.getInstance().getAppRoot()
                            + Config.getInstance().getSlash()
                            + nexusFilePath);
                }
                // The absolute path of whichever candidate was chosen is kept; writeNexusResults
                // prints it.
                this.nexusFilePath = f.getAbsolutePath();

                // Check if we can read the file.
                if (!f.canRead()) {
                    this.setChanged();
                    this.notifyObservers("EndService");
                    throw new Exception("cannot read file " + this.nexusFilePath);
                }

                // Initialize the PhyloDataset with the file.
                // Either as a String (line-end, etc. issues)
                // or as the file itself.
                if ( Config.getInstance().isSendNexusAsString()) {
                    // The configuration decides whether the dataset parser gets the file's content
                    // as a String or the File object itself.
                    lanrenoFile cf = new lanrenoFile(this.nexusFilePath);
                    this.phyloDataset.initialize(cf.getContent());
                }
                else {
                    this.phyloDataset.initialize(f);
                }
                // The matrix and first tree are replaced only after the parse succeeds.
                // getFirstTree may be null, in which case improveTree infers a tree.
                this.dataMatrix = this.phyloDataset.getDataMatrix();
                this.initialTree = this.phyloDataset.getFirstTree();
            } catch (Exception e) {
                // Nulling the dataset makes a later verifyInput report the missing Nexus data.
                // dataMatrix and initialTree keep the values they had before this call.
                this.phyloDataset = null;
                this.setChanged();
                this.notifyObservers("EndService");
                throw e;
            }
        }
    }

    /**
     * Resolves the results path and makes sure the file exists. An existing file is left
     * unchanged, and a missing one is created empty.
     */
    public void setResultsFilePath(String resultsFilePath) throws Exception {

        // Find the file.
        File file = new File(resultsFilePath);

        // If it's not absolute, put the TMP_DIR in front.
        if (!file.isAbsolute()) {
            // A relative name such as "out.nex" becomes tmpDir + separator + "out.nex".
            file = new File(Config.getInstance().getTmpDir()
                    + Config.getInstance().getSlash()
                    + resultsFilePath);
        }
        // If it doesn't exist, try to create it. 		
        if (!file.exists()) {
            // createNewFile returns false when the file could not be created as new. The error
            // message shows the name as passed, not the resolved path.
            if (!file.createNewFile()) {
                this.setChanged();
                this.notifyObservers("EndService");
                throw new Exception("cannot write to file " + resultsFilePath);
            }
        }

        // if we made it all the way here, we have a good filename				
        this.resultsFilePath = file.getAbsolutePath();
    }

    /**
     * Called by quit after every run and after every failed setup. Setters given null or blank
     * values skip the registry lookup, and any exception is swallowed so the reset always
     * finishes.
     */
    public void resetParameters() {

        try {
            logger.debug("In resetParameters.");
            setBigTreeImproveName(null);
            setBigTreeImproveParams(null);
            setData(null);
            setDecomposeName(null);
            setDecomposeParams(null);
            setStartingTreeInferenceName(null);
            setStartingTreeInferenceParams(null);
            setInitialTree(null);
            setMaxIterations(0);
            setMaxRecursionLevel(0);
            setMaxRunHours(0);
            setMaxSubsetSize(0);
            setMaxSubsetPercent(0.0);
            setMergeName(null);
            setSmallTreeImproveName(null);
            setSmallTreeImproveParams(null);
            // With a null argument setNexusFilePath only clears the stored path; phyloDataset is
            // not cleared.
            setNexusFilePath(null);
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the run settings, the taxa and the obtained trees in NEXUS format.
     * 
     * @param filename
     *            Name of the file where the results are supposed to be written
     */
    public void writeNexusResults(String filename) throws Exception {
        // Guards against writing results for a run that failed or never happened. finalTree is
        // nulled by improveTree and by the thread when the service returns an empty tree.
        if ((this.finalTree == null) || (this.allTrees == null)) {
            this.setChanged();
            this.notifyObservers("EndService");
            throw new Exception(
                    "Internal error, writeNexusResults was called when recidcm3 failed.");
        }
        PrintWriter writer = null;
        // FileWriter truncates an existing file, so each call replaces earlier output at that
        // path.
        try {
            //Open a file for writing the output
            writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

            //Print a NEXUS token to the file
            writer.print("#NEXUS\n");

            //Write some comments to be ignored by the parser
            writer.print("[! Output from Lanreno Rec-I-dcm3 with the following settings:\n");
            // The settings go inside a bracketed NEXUS comment, which parsers skip; the bracket
            // opened above is closed after the final-tree line.
            writer.print("\t\tMax Iterations = " + this.maxIterations + "\n");
            writer.print("\t\tMax RunHours = " + this.maxRunHours + "\n");
            writer.print("\t\tMax SubsetSize = " + this.maxSubsetSize + "\n");
            writer.print("\t\tMax SubsetPercent = " + this.maxSubsetPercent + "\n");
            writer.print("\t\tMax RecursionLevel = " + this.maxRecursionLevel + "\n");
            writer.print("\t\tTree Decomposer = " + this.decomposeName + "\n");
            writer.print("\t\t\t\tParameters = " + this.decomposeParams + "\n");
            writer.print("\t\tLarge Tree Improver = " + this.bigTreeImproveName + "\n");
            writer.print("\t\t\t\tParameters\t= " + this.bigTreeImproveParams + "\n");
            writer.print("\t\tSmall Tree Improver\t = " + this.smallTreeImproveName
                    + "\n");
            writer.print("\t\t\t\tParameters\t= " + this.smallTreeImproveParams
                    + "\n");
            writer.print("\t\tTree Decomposer\t = " + this.decomposeName + "\n");
            writer.print("\t\tTree Merger\t = " + this.mergeName + "\n");
            writer.print("\t\tTree Refiner  = " + this.refineName + "\n");

            // An inferred starting tree is described by its inference module and parameters; a
            // tree taken from the file is described by the file path only.
            if (this.treeFromFile) {
                writer.print(" Using the datamatrix and starting tree from "
                        + this.nexusFilePath + "\n");
            } else {
                writer.print(" Using the datamatrix from " + nexusFilePath
                        + " and starting tree from: \n");
                writer.print("\t\tStarting Tree Inferer = "
                        + this.startingTreeInferenceName + "\n");
                writer.print("\t\t\t\tParameters\t= " + this.startingTreeInferenceParams
                        + "\n");
            }
            if (this.finalTree != null) {
                writer.print(" Final tree is = " + this.finalTree.m_name
                        + " and has score = "
                        + TreeWrapper.scoreToString(this.finalTree.m_score) + "\n");
            }
            writer.print("]\n");

            // Get the taxa information and "quote" it if necessary.
            String[] taxaInfo = NexusUtils.quote(this.phyloDataset.getTaxaInfo());

            //Write the taxa block
            writer.print("BEGIN TAXA;\n");
            // The taxa block needs at least one taxon; the translate table below indexes
            // taxaInfo.length - 1.
            writer.print("\t\tDimensions ntax=" + taxaInfo.length + ";\n");
            writer.print("\t\tTaxlabels ");
            for (int i = 0; i < taxaInfo.length; ++i) {
                writer.print(taxaInfo[i] + " ");
            }
            writer.print(";\n");
            writer.print("END;\n");

            //Write the results to the treefile
            writer.print("BEGIN TREES;\n");
            // Builds a 1-based translate table where every entry ends with a comma except the
            // last, which ends with a semicolon. For example, taxa A, B, C give "1 A,", "2 B,", "3
            // C;".
            writer.print("\t\tTranslate\n");
            for (int i = 0; i < taxaInfo.length - 1; ++i) {
                writer.print("\t\t\t" + (i + 1) + "\t\t   " + taxaInfo[i] + ",\n");
            }
            writer.print("\t\t\t\t" + taxaInfo.length + "\t\t "
                    + taxaInfo[taxaInfo.length - 1] + ";\n");

            // initialTree must still be non-null here; [&U] marks the tree as unrooted in NEXUS.
            writer.print("\tTree 'Starting Tree' [Score="
                    + TreeWrapper.scoreToString(this.initialTree.m_score) + "]"
                    + " = [&U]" + this.initialTree.m_newick + "\n");

            // Intermediate trees are written in the order the service pushed them, each with its
            // quoted name and score.
            for (int i = 0; i < this.allTrees.size(); i++) {
                Tree tree = (Tree) allTrees.get(i);
                
                //			  Write the estimate.
                writer.print("\tTree " + NexusUtils.quote(tree.m_name)
                        + "[Score=" + TreeWrapper.scoreToString(tree.m_score) + "]"
                        + " = [&U]" + tree.m_newick + "\n");
            }
            writer.print("END;\n");
        } finally {
            // The writer is closed even when writing fails partway, so the file handle is
            // released.
            if (writer != null)
                writer.close();
        }
    }//writeNexusResults ends

    /**
     * Returns the registry substitution notes collected by getServiceForCurrentRegistry,
     * concatenated with no separators.
     */
    public String getWarnings() {
        return this.warnings.toString();
    }

    public static String getModelSetterCommand() {
        return "StartService=recidcm3";
    }

    /**
     * Builds the execute command. Execute must be run before setting the
     * DataMatrix and Tree.
     */
    private String buildExecuteCommand() {

        // Builds newline-separated key=value pairs. For example, maxSubsetSize=50 and
        // maxRecursionLevel=0 give a string starting "maxSubsetSize=50\nmaxRecursionLevel=0".
        // Module names are always written, so an unset one appears as the text "null".
        String retval = "maxSubsetSize=" + this.maxSubsetSize + "\nmaxRecursionLevel="
                + this.maxRecursionLevel + "\nmaxIterations=" + this.maxIterations
                + "\nmaxRunHours=" + this.maxRunHours;
        retval += "\nmaxSubsetPercent=" + this.maxSubsetPercent;
        retval += "\nbigTreeImproveReg=" + this.bigTreeImproveName;
        retval += "\nsmallTreeImproveReg=" + this.smallTreeImproveName;
        retval += "\ndecomposeReg=" + this.decomposeName;
        retval += "\nmergeReg=" + this.mergeName;
        retval += "\nrefineReg=" + this.refineName;
        // Parameter lines are added only when set. The starting-tree inference settings are never
        // part of this command, because inference happens before the job starts.
        if (this.bigTreeImproveParams != null)
            retval += "\nbigTreeImproveParams=" + this.bigTreeImproveParams;
        if (this.smallTreeImproveParams != null)
            retval += "\nsmallTreeImproveParams=" + this.smallTreeImproveParams;
        if (this.decomposeParams != null)
            retval += "\ndecomposeParams=" + this.decomposeParams;
        return retval;

    }//buildExecuteCommand ends

    public void addController(Object obj) {
        try {
            // Any error while adding is logged and not rethrown.
            this.controllers.add(obj);
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    public void setControllers(Vector controllers) {
        // This replaces the whole collection, including any controllers added earlier through
        // addController.
        this.controllers = controllers;
    }

    public Vector getControllers() {
        return controllers;
    }

    public void setDecomposeName(String decomposeName) throws Exception {
        try {
            // A blank or whitespace-only name becomes null, which verifyInput then reports as
            // missing. Other names are resolved through the registry and may be substituted, with
            // a warning.
            if ((decomposeName != null) && (decomposeName.trim().length() != 0)) {
                this.decomposeName = getServiceForCurrentRegistry(decomposeName);
            } else
                this.decomposeName = null;
        } catch (Exception e) {
            throw e;
        }

    }

    // methods to set RecIDcm3 settings
    public void setSmallTreeImproveParams(String smallTreeImproveParams) {
        this.smallTreeImproveParams = smallTreeImproveParams;
    }

    /**
     * Sets the data matrix to improve the starting tree on
     * 
     * @param data
     *            The data matrix with the character assignments for each taxa
     * 
     */
    public void setData(DataMatrix data) {
        this.dataMatrix = data;
    }//setData ends

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    /**
     * Sets the final (improved) tree after the full rec-i-dcm3 call.
     * 
     * @param finalTree
     */
    public void setFinalTree(Tree finalTree) {
        this.finalTree = finalTree;
    }

    public void setMaxRunHours(int maxRunHours) {
        this.maxRunHours = maxRunHours;
    }

    public void setDecomposeParams(String decomposeParams) {
        this.decomposeParams = decomposeParams;
    }

    public void setPhyloDataset(PhyloDataset phyloDataset) {
        this.phyloDataset = phyloDataset;
    }

    public void setSmallTreeImproveName(String smallTreeImproveName) throws Exception {
        try {
            if ((smallTreeImproveName != null)
                    && (smallTreeImproveName.trim().length() != 0)) {
                this.smallTreeImproveName = getServiceForCurrentRegistry(smallTreeImproveName);
            } else
                this.smallTreeImproveName = null;
        } catch (Exception e) {
            throw e;
        }
    }

    public void setMaxSubsetSize(int maxSubsetSize) {
        this.maxSubsetSize = maxSubsetSize;
    }

    public void setMaxSubsetPercent(double maxSubsetPercent) {
        this.maxSubsetPercent = maxSubsetPercent;
    }

    public void setInitialTree(Tree initialTree) {
        this.initialTree = initialTree;
    }//setInitialTree ends

    public void setBigTreeImproveParams(String bigTreeImproveParams) {
        this.bigTreeImproveParams = bigTreeImproveParams;
    }

    public void setMergeName(String mergeName) throws Exception {
        try {
            if ((mergeName != null) && (mergeName.trim().length() != 0)) {
                this.mergeName = getServiceForCurrentRegistry(mergeName);
            } else
                this.mergeName = null;
        } catch (Exception e) {
            throw e;
        }
    }

    public void setRecidcm3Name(String recidcm3Name) throws Exception {
        try {
            if ((recidcm3Name != null) && (recidcm3Name.trim().length() != 0)) {
                // improveTree replaces this value with its own registry match, so this setter
                // affects only the value returned by getRecidcm3Name before a run starts.
                this.recidcm3Name = getServiceForCurrentRegistry(recidcm3Name);
            } else
                this.recidcm3Name = null;
        } catch (Exception e) {
            throw e;
        }
    }

    public void setRefineName(String refineName) throws Exception {
        try {
            if ((refineName != null) && (refineName.trim().length() != 0)) {
                this.refineName = getServiceForCurrentRegistry(refineName);
            } else
                this.refineName = null;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Set the name of the Big Tree Improving module.
     * 
     * @param bigTreeImproveName
     */
    public void setBigTreeImproveName(String bigTreeImproveName) throws Exception {
        try {
            if ((bigTreeImproveName != null) && (bigTreeImproveName.trim().length() != 0)) {
                // "none" in any letter case is stored as lowercase "none" without a registry
                // lookup. It passes verifyInput and is sent as bigTreeImproveReg=none.
                if (bigTreeImproveName.equalsIgnoreCase("none"))
                    this.bigTreeImproveName = "none";
                else
                    this.bigTreeImproveName = getServiceForCurrentRegistry(bigTreeImproveName);
            } else
                this.bigTreeImproveName = null;
        } catch (Exception e) {
            throw e;
        }
    }

    public void setMaxRecursionLevel(int maxRecursionLevel) {
        this.maxRecursionLevel = maxRecursionLevel;
    }

    public void setStartingTreeInferenceParams(String startingTreeInferenceParams) {
        this.startingTreeInferenceParams = startingTreeInferenceParams;
    }

    /**
     * Set the name of the starting tree inference module.
     * 
     * @param startingTreeInferenceName
     *            StartingTreeInferName
     */
    public void setStartingTreeInferenceName(String startingTreeInferenceName)
            throws Exception {
        try {
            if ((startingTreeInferenceName != null)
                    && (startingTreeInferenceName.trim().length() != 0)) {
                this.startingTreeInferenceName = getServiceForCurrentRegistry(startingTreeInferenceName);
            } else
                this.startingTreeInferenceName = null;
        } catch (Exception e) {
            throw e;
        }
    }

    public String getDecomposeName() {
        return decomposeName;
    }

    public String getSmallTreeImproveParams() {
        return this.smallTreeImproveParams;
    }

    public DataMatrix getData() {
        return dataMatrix;
    }

    public int getMaxIterations() {
        return this.maxIterations;
    }

    public String getResultsFilePath() {
        return resultsFilePath;
    }

    public Tree getFinalTree() {
        return this.finalTree;
    }

    public int getMaxRunHours() {
        return this.maxRunHours;
    }

    public String getDecomposeParams() {
        return this.decomposeParams;
    }

    public PhyloDataset getPhyloDataset() {
        return phyloDataset;
    }

    public String getSmallTreeImproveName() {
        return smallTreeImproveName;
    }

    public int getMaxSubsetSize() {
        return this.maxSubsetSize;
    }

    public double getMaxSubsetPercent() {
        return this.maxSubsetPercent;
    }

    public Tree getInitialTree() {
        return initialTree;
    }

    public String getBigTreeImproveParams() {
        return this.bigTreeImproveParams;
    }

    public String getMergeName() {
        return mergeName;
    }

    public String getRecidcm3Name() {
        return recidcm3Name;
    }

    public String getRefineName() {
        return refineName;
    }

    public String getBigTreeImproveName() {
        return this.bigTreeImproveName;
    }//getBigTreeImproveName ends

    public int getMaxRecursionLevel() {
        return this.maxRecursionLevel;
    }

    public String getStartingTreeInferenceParams() {
        return this.startingTreeInferenceParams;
    }

    public String getStartingTreeInferenceName() {
        return this.startingTreeInferenceName;
    }

    public String getNexusFilePath() {
        return this.nexusFilePath;
    }

    /**
     * Rec-I-DCM3 runs in a separate thread from this class, so the caller
     * of improveTree is not blocked while it runs.
     *  
     */
    private class RecIDcm3Thread extends Thread {

        /**
         * Create a new RecIDcm3Thread.
         * 
         * @param name
         *            Name of this particular thread.
         */
        RecIDcm3Thread(String name) {
            super(name);
        }

        /**
         * This is the actual method of the thread. It will do the
         * RecIDcm3Operation on a background thread.
         */
        public void run() {

            // Stays null if the run fails before the observer is created, which the finally block
            // checks.
            ServiceObserver serviceObserver = null;
            try {

                StringHolder reply = new StringHolder();

                //Execute first so that we can set matrix and tree.
                String command = RecIDcm3Model.this.buildExecuteCommand();
                // execute must succeed before setMatrix and setTree; a false return carries the
                // service's reason in reply.value.
                if (!RecIDcm3Model.this.recidcm3Object.execute(command, reply)) {
                    RecIDcm3Model.this.setChanged();
                    RecIDcm3Model.this.notifyObservers("EndService");
                    throw new Exception("Error: " + reply.value);
                }

                RecIDcm3Model.this.setChanged();
                // Each setup step notifies observers, so a UI can show how far setup got.
                RecIDcm3Model.this.notifyObservers("Set inital parameters for recidcm3.");
                RecIDcm3Model.this.recidcm3Object.setMatrix(RecIDcm3Model.this.dataMatrix);
                RecIDcm3Model.this.setChanged();
                RecIDcm3Model.this.notifyObservers("Set matrix.");
                RecIDcm3Model.this.recidcm3Object.setTree(RecIDcm3Model.this.initialTree);
                RecIDcm3Model.this.setChanged();
                RecIDcm3Model.this.notifyObservers("Set tree.");

                // The observer is created before improveTree is called, so every tree pushed
                // during the run reaches allTrees.
                serviceObserver = new ServiceObserver();
               

                // Improve the tree.
                RecIDcm3Model.this.finalTree = RecIDcm3Model.this.recidcm3Object
                        .improveTree(serviceObserver.asObject());


                // Notify the observers of the final tree.
                RecIDcm3Model.this.setChanged();
                // An empty result counts as failure: finalTree is nulled so writeNexusResults
                // refuses to write, and observers get an error message followed by "EndService".
                if (TreeWrapper.isEmpty(RecIDcm3Model.this.finalTree)) {
                    RecIDcm3Model.this.finalTree =null;
                    RecIDcm3Model.this.notifyObservers("RecIDcm3 terminated due to an error:  Recidcm3 did not return a tree.");
                    RecIDcm3Model.this.setChanged();
                    RecIDcm3Model.this.notifyObservers("EndService");
                }
                else {                
                // setChanged was already called before the branch, so this message goes out.
                // setChanged is called again before "EndService" because notifyObservers clears
                // the changed flag.
                RecIDcm3Model.this.notifyObservers("RecIDcm3 terminated - Final tree is: "
                        + TreeWrapper.asString(RecIDcm3Model.this.finalTree));
                RecIDcm3Model.this.setChanged();
                RecIDcm3Model.this.notifyObservers("EndService");
                }
            } catch (Exception e) {
                // A failed execute also reaches this handler after notifying "EndService", so
                // observers may see the end marker twice for that failure.
                RecIDcm3Model.this.setChanged();
                RecIDcm3Model.this.notifyObservers("RecIDcm3 terminated due to an error. "
                        + e.getMessage());
                RecIDcm3Model.this.setChanged();
                RecIDcm3Model.this.notifyObservers("EndService");
                logger.error("", e);
            } finally {
                //	Disconnect the service and the listener.	
                RecIDcm3Model.this.quit();
                // Runs after every outcome: quit removes the remote object and resets the
                // settings, then the event consumer is disconnected.
                if (serviceObserver != null)
                    serviceObserver.destroy();
            }
        }
    }//RecIDcm3Thread ends
    
    /**
     * Handle the messages and trees the rec-i-dcm3 service pushes during a run.
     */

    private class ServiceObserver extends EventConsumer {
        /**
         * Uses the same shared ORB as the model, so events are delivered through the connection
         * the model already uses.
         */
        public ServiceObserver() {
            super(Facilitator.getInstance().getORB());
        }//ServiceObserver ends

        public void push(Any event) throws Disconnected {
            // The base consumer handles the event first; only afterwards is the payload turned
            // into an observer message.
            super.push(event);

            String str = null;

            // String events are forwarded to observers unchanged.
            if (event.type().kind() == TCKind.tk_string) {
                str = event.extract_string();
            }

            else if (event.type().equivalent(TreeHelper.type())) {
                // Tree events are both kept for the results file and shown to observers as text.
                // Events of any other type produce no notification.
                Tree t = TreeHelper.extract(event);
                str = TreeWrapper.asString(t);
                allTrees.add(t);
            }

            if (str != null) {
                setChanged();
                notifyObservers(str);
            }
        } //push ends

        /**
         * Disconnect the push consumer.
         */
        public void destroy() {
            // A consumer whose remote peer no longer exists is ignored silently; other disconnect
            // failures are only logged at debug level, so destroy never throws.
            try {
                disconnect_push_consumer();
            } catch (OBJECT_NOT_EXIST e) {
            } catch (Exception e) {
                logger.debug("", e);
            }
        } //destroy ends
    }//ServiceObserver ends
}//RecIDcm3Model class ends
