/*
 * Runs the rec-i-dcm3 service from its generated panel against the started services and checks the
 * Nexus results, the input errors, cancelling and an unreadable input file. Before each test the
 * panel is built from xmlgui/recidcm3.xml and joined in an observer loop: panel and model notify a
 * StatusWindow, which notifies the controller. fill sets the same modules every time, and
 * runToResultsFile points the model at a fresh results file, clicks Run and polls until the file
 * is complete.
 */
package org.lanreno.cipresapp.recidcm3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.guigen.StatusWindow;
import org.lanreno.helpers.CommandObjectConvertor;
import org.lanreno.registry.RegistryGuigenWrapper;
import org.lanreno.testutil.Gui;
import org.lanreno.util.Config;

/**
 * The rec-i-dcm3 panel, model and controller joined as UiHomeController joins them.
 */
public class RecIDcm3RunTest
{
    private ServiceCommandPanel panel;
    private RecIDcm3Model model;
    private RecIDcm3Controller controller;

    @Before
    public void joinPanelModelAndController() throws Exception
    {
        Gui.startServices();
        panel = new ServiceCommandPanel(new File("xmlgui/recidcm3.xml"));
        panel.setRegistryObject(new RegistryGuigenWrapper());
        panel.setServiceCommandsAdaptor(new CommandObjectConvertor());
        StatusWindow statusWindow = new StatusWindow("recidcm3");
        panel.addObserver(statusWindow);
        model = new RecIDcm3Model();
        controller = new RecIDcm3Controller(panel, model);
        model.addObserver(statusWindow);
        statusWindow.addObserver(controller);
        // Dialogs are suppressed so the runs show none; the last two tests switch them back on to
        // check their messages.
        controller.execute("suppressDialogs", "true");
    }

    /**
     * Iteration and recursion limits are left unset here; each test adds its own, and the first
     * input-error case relies on none being set.
     */
    private void fill(String nexusFile)
    {
        panel.setParameterValue("NexusOpen", nexusFile);
        panel.setParameterValue("SetStartingTreeInferenceModule", "paup.TreeInfer");
        panel.setParameterValue("SetLargeTreeInferenceModule", "paup.TreeImprove");
        panel.setParameterValue("SetSmallTreeInferenceModule", "paup.TreeImprove");
        panel.setParameterValue("SetTreeDecompModule", "dcm3.TreeDecompose");
        panel.setParameterValue("SetTreeMergeModule", "supertree.TreeMerge");
        panel.setParameterValue("SetTreeRefineModule", "refine.TreeRefine");
    }

    private String runToResultsFile() throws Exception
    {
        final File results = new File(Config.getInstance().getUniqueTmpFilename("results", ".nex"));
        model.setResultsFilePath(results.getPath());
        Gui.click(Gui.button(panel.getServicePanel(), "Run"));
        // The file may exist while only partly written, so it counts as done only with nonzero
        // length, the closing END; line and a TREES block; read gives an empty string on any
        // error, so the poll just retries.
        Gui.waitFor(() -> results.length() > 0 && read(results).endsWith("END;\n") && read(results).contains("TREES"), 20000);
        return read(results);
    }

    private static String read(File f)
    {
        // Returning an empty string for a missing file lets the cancel test assert that no results
        // were written.
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception ex) {
            return "";
        }
    }

    @Test
    public void runFromThePanelEndsInANexusResultsFile() throws Exception
    {
        fill("samples/TestNexusFile.nex");
        // Three iterations give the 'Iteration 3' tree and the Max Iterations line checked below.
        panel.setParameterValue("SetMaxIterations", "3");
        panel.setParameterValue("SetMaxRecursionLevels", "2");
        String nexus = runToResultsFile();
        assertTrue(nexus, nexus.startsWith("#NEXUS\n[! Output from Lanreno Rec-I-dcm3"));
        assertTrue(nexus.contains("Max Iterations = 3"));
        assertTrue(nexus.contains("Using the datamatrix and starting tree from"));
        assertTrue(nexus.contains("Final tree is = Rid3 final tree and has score = 14"));
        assertTrue(nexus.contains("Dimensions ntax=8;"));
        assertTrue(nexus.contains("'Takifugu rubripes'"));
        assertTrue(nexus.contains("Translate"));
        assertTrue(nexus.contains("Tree 'Starting Tree' [Score=unscored] = [&U](1,(2,3),((4,(5,6)),(7,8)));"));
        assertTrue(nexus.contains("Tree 'Iteration 3'[Score=14] = [&U](1,(2,3),((4,(5,6)),(7,8)));"));
    }

    @Test
    public void withoutATreeInTheFileTheStartingTreeIsInferred() throws Exception
    {
        String text = new String(Files.readAllBytes(new File("samples/TestNexusFile.nex").toPath()));
        File noTree = new File(Config.getInstance().getUniqueTmpFilename("notree", ".nex"));
        // Cutting the sample before its BEGIN TREES block leaves only the data, so the starting
        // tree must be inferred with paup.TreeInfer; that tree is scored, unlike the unscored one
        // read from the file.
        Files.write(noTree.toPath(), text.substring(0, text.indexOf("BEGIN TREES")).getBytes());
        fill(noTree.getPath());
        panel.setParameterValue("SetMaxIterations", "1");
        panel.setParameterValue("SetMaxTaxaSubsetSize", "4");
        String nexus = runToResultsFile();
        assertTrue(nexus, nexus.contains("and starting tree from: \n\t\tStarting Tree Inferer = paup.TreeInfer"));
        assertTrue(nexus.contains("Tree 'Starting Tree' [Score=14]"));
    }

    @Test
    public void inputErrorsAreShownAndThePanelIsUsableAgain() throws Exception
    {
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            fill("samples/TestNexusFile.nex");
            // fill sets neither Max Iterations nor Max Run Hours, so the run is refused, and the
            // Run button must be enabled again afterwards.
            Gui.click(Gui.button(panel.getServicePanel(), "Run"));
            Gui.waitFor(() -> dialogs.all().contains("must supply Max Iterations or Max Run Hours"), 10000);
            Gui.waitFor(() -> Gui.button(panel.getServicePanel(), "Run").isEnabled(), 5000);

            fill("samples/TestNexusFile.nex");
            // A count that is no number hits a second check, again leaving the button usable.
            panel.setParameterValue("SetMaxIterations", "three");
            Gui.click(Gui.button(panel.getServicePanel(), "Run"));
            Gui.waitFor(() -> dialogs.all().contains("max number of iterations must be an integer greater than zero"), 10000);
            Gui.waitFor(() -> Gui.button(panel.getServicePanel(), "Run").isEnabled(), 5000);
        }
    }

    @Test
    public void cancelStopsALongRunAndWritesNoResultsFile() throws Exception
    {
        final List<Object> messages = new CopyOnWriteArrayList<Object>();
        // Model messages are collected directly so the test can wait on progress text; the lambda
        // takes the observable and the argument, as Observer.update does.
        model.addObserver((o, arg) -> messages.add(arg));
        File results = new File(Config.getInstance().getUniqueTmpFilename("cancelled", ".nex"));
        model.setResultsFilePath(results.getPath());
        fill("samples/TestNexusFile.nex");
        // With 20000 iterations the run is still going when it is cancelled after the second one.
        panel.setParameterValue("SetMaxIterations", "20000");
        panel.setParameterValue("SetMaxRecursionLevels", "2");
        Gui.click(Gui.button(panel.getServicePanel(), "Run"));
        Gui.waitFor(() -> messages.toString().contains("Iteration 2 of 20000"), 20000);
        Gui.click(Gui.button(panel.getServicePanel(), "Cancel"));
        Gui.waitFor(() -> messages.toString().contains("RecIDcm3 terminated"), 20000);
        // Cancelling is reported as a termination due to an error.
        assertTrue(messages.toString().contains("RecIDcm3 terminated due to an error"));
        Gui.waitFor(() -> Gui.button(panel.getServicePanel(), "Run").isEnabled(), 5000);
        // read yields an empty string for a missing or empty file, so either way no results were
        // written.
        assertEquals("", read(results));
    }

    @Test
    public void aLaunchAfterANexusFileThatCouldNotBeReadEndsAsAFailedRun() throws Exception
    {
        // Dialogs are switched back on here because the checks below read their messages.
        controller.execute("suppressDialogs", "false");
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            fill("samples/NoSuchFile.nex");
            panel.setParameterValue("SetMaxIterations", "1");
            Gui.click(Gui.button(panel.getServicePanel(), "Run"));
            Gui.waitFor(() -> dialogs.all().contains("cannot read file"), 10000);
            // a script's LaunchService line, as UiHomeController passes it on
            controller.execute("LaunchService");
            // A launch after the failed read must end in the error message and never in a
            // completion message.
            Gui.waitFor(() -> dialogs.all().contains("Run terminated due to an Error"), 10000);
            assertFalse(dialogs.all(), dialogs.all().contains("Run completed"));
        }
    }

    @Test
    public void aResultsPathStoredBeforeTheRunIsWrittenWhenItsFileIsGone() throws Exception
    {
        controller.execute("suppressDialogs", "false");
        File results = new File(Config.getInstance().getUniqueTmpFilename("gone", ".nex"));
        model.setResultsFilePath(results.getPath());
        // The assertion needs the file to exist here; deleting it checks that the path stored
        // before the run is still used and its file is written anew.
        assertTrue(results.delete());
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            fill("samples/TestNexusFile.nex");
            panel.setParameterValue("SetMaxIterations", "1");
            panel.setParameterValue("SetMaxRecursionLevels", "2");
            Gui.click(Gui.button(panel.getServicePanel(), "Run"));
            Gui.waitFor(() -> dialogs.all().contains("Run completed"), 20000);
            // The message gives the absolute form of the stored path.
            assertTrue(dialogs.all(), dialogs.all().contains("Results file saved to " + results.getAbsolutePath()));
            assertTrue(read(results).contains("Tree 'Iteration 1'[Score=14]"));
        }
    }
}
