/*
 * Drives the example service clients end to end against the started services and the sample Nexus
 * file, by clicking Swing buttons and menu items and then polling, with time limits, for text in
 * an output area or in the dialogs a Gui.DialogWatcher collects. Each test is handed a fresh
 * PhyloDataset, parsed from the sample by the @Before method. The watcher is given a handler,
 * pressOk or actAsUser, that answers a dialog as a user would and returns false for dialogs it
 * leaves alone. The finalTrees list is filled by actAsUser and polled by waitFor lambdas, which is
 * why it is a CopyOnWriteArrayList.
 */
package org.lanreno.cipresapp.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImprove;
import org.lanreno.LanrenoIDL.api1.TreeImprove;
import org.lanreno.datatypes.PhyloDataset;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.helpers.LanrenoRegistry;
import org.lanreno.helpers.LanrenoServiceDialog;
import org.lanreno.helpers.RegistryEntryWrapper;
import org.lanreno.helpers.ServiceLauncher;
import org.lanreno.testutil.Gui;
import org.lanreno.util.Config;

public class ExamplesTest
{
    /**
     * Reparsed before every test, so no test sees trees or matrix changes left by another; its
     * first tree and data matrix are the inputs given to the services.
     */
    private PhyloDataset data;

    @Before
    public void startServicesAndReadTheSample() throws Exception
    {
        Gui.startServices();
        data = new PhyloDataset();
        data.initialize(new File("samples/TestNexusFile.nex"));
    }

    /** As RecIDcm3GuiClient joins them: panel, launcher, runner and the Service Output window. */
    @Test
    public void guiClientRunReportsProgressAndTheFinalTree() throws Exception
    {
        // The same wrapper supplies the panel, is handed to the runner and is released at the end
        // of the test.
        RegistryEntryWrapper rid3Wrapper = LanrenoRegistry.getLanrenoServiceWrapper(Rid3TreeImprove.class, null, null);
        ServiceCommandPanel panel = rid3Wrapper.getGuiPanel();
        // The runner gets its tree and matrix before the launcher is built, so a click on Run has
        // input to work on.
        RecIDcm3Runner runner = new RecIDcm3Runner();
        runner.setTree(data.getFirstTree());
        runner.setMatrix(data.getDataMatrix());
        runner.setServiceWrapper(rid3Wrapper);
        // Observer chain: the panel notifies the launcher and the launcher notifies the callback
        // handler, whose text area collects the output checked below.
        ServiceLauncher launcher = new ServiceLauncher(panel, rid3Wrapper, runner);
        panel.addObserver(launcher);
        CallbackHandler cbh = new CallbackHandler();
        launcher.addObserver(cbh);

        Gui.click(Gui.button(panel.getServicePanel(), "Run"));
        // The run finishes off the test thread, so the test polls for up to 20000 ms for the
        // final-tree line and only then checks the earlier lines.
        Gui.waitFor(() -> cbh.text.getText().contains("TERMINATED. FINAL TREE = "), 20000);
        String output = cbh.text.getText();
        // Passing the output as the message shows the whole log when the launch line is missing.
        assertTrue(output, output.contains("Launching rid3.Rid3TreeImprove"));
        assertTrue(output.contains("Iteration 3 of 3: parsimony score 14"));
        assertTrue(output.contains("Iteration 3[score=14]=(1,(2,3),((4,(5,6)),(7,8)));"));
        assertTrue(output.contains("TERMINATED. FINAL TREE = Rid3 final tree[score=14]="));
        rid3Wrapper.releaseService();
    }

    /** Presses the OK button of the service's own dialog. */
    private static boolean pressOk(JDialog d)
    {
        // A dialog that holds a JOptionPane is a message or a question, not the service's
        // parameter dialog, so it is not pressed and false is returned.
        if (!Gui.find(d, JOptionPane.class).isEmpty())
            return false;
        Gui.click(Gui.button(d, "OK"));
        return true;
    }

    /**
     * First TreeImproveIt is accepted with OK and improves the sample to score 14; then
     * Rid3TreeImprove is given a sub-service name that is not registered, so showAndInitialize
     * returns CANCEL_OPTION and a message names the parameter.
     */
    @Test
    public void serviceDialogRunsTheServiceOnOkAndCancelsWhenTheServiceRefuses() throws Exception
    {
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher(ExamplesTest::pressOk)) {
            RegistryEntryWrapper ew = LanrenoRegistry.getLanrenoServiceWrapper(TreeImprove.class, null, null);
            // OK_OPTION can only come back once pressOk has pressed OK in the dialog, after which
            // the service is taken from the wrapper.
            assertEquals(JOptionPane.OK_OPTION, ew.getServiceDialog(null).showAndInitialize());
            TreeImprove treeImprove = (TreeImprove) ew.getService();
            treeImprove.setTree(data.getFirstTree());
            treeImprove.setMatrix(data.getDataMatrix());
            assertEquals("Improved tree[score=14]=(1,(2,3),((4,(5,6)),(7,8)));", TreeWrapper.asString(treeImprove.improveTree(null)));
            ew.releaseService();

            RegistryEntryWrapper rid3 = LanrenoRegistry.getLanrenoServiceWrapper(Rid3TreeImprove.class, null, null);
            LanrenoServiceDialog dialog = rid3.getServiceDialog(null);
            // Final validation is switched off before the unregistered name is set, so the refusal
            // expected below comes from the service's initialization.
            dialog.getPanel().setFinalValidationOff(true);
            dialog.getPanel().setParameterValue("bigTreeImproveReg", "raxml.TreeImprove");
            assertEquals(JOptionPane.CANCEL_OPTION, dialog.showAndInitialize());
            // The refusal appears as a message dialog, which pressOk declines, so its text is
            // awaited among the watched dialogs.
            Gui.waitFor(() -> dialogs.all().contains("bigTreeImproveReg: the service raxml.TreeImprove is not registered"), 5000);
            rid3.releaseService();
        }
    }

    /**
     * Dialogs that showed a final tree, in the order they appeared; the test disposes them itself
     * to let each run end.
     */
    private final List<JDialog> finalTrees = new CopyOnWriteArrayList<JDialog>();

    /** As a user: picks the sample file, presses a service dialog's OK and keeps a final tree shown. */
    private boolean actAsUser(JDialog d)
    {
        // Order matters: a file chooser is answered with the sample first; a dialog showing a
        // final tree is recorded and left open; only other dialogs go on to pressOk.
        if (Gui.chooseFile(d, new File("samples/TestNexusFile.nex").getAbsoluteFile()))
            return true;
        // List.add always returns true, so the condition just records the dialog once its text
        // area starts with the final-tree text.
        for (JTextArea text : Gui.find(d, JTextArea.class))
            if (text.getText().startsWith("final tree is: ") && finalTrees.add(d))
                return true;
        return pressOk(d);
    }

    /** Chooses the item of the program's menu and waits for what it does on the event thread. */
    private static void choose(String frameTitle, String item) throws Exception
    {
        // Every showing JFrame with the given title has the named item of its first menu clicked;
        // invokeAndWait returns once the click's listeners have run on the event thread, though
        // work they start elsewhere may still be going.
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && frameTitle.equals(((JFrame) w).getTitle())) {
                JMenu menu = ((JFrame) w).getJMenuBar().getMenu(0);
                for (int i = 0; i < menu.getItemCount(); i++)
                    if (item.equals(menu.getItem(i).getText()))
                        SwingUtilities.invokeAndWait(menu.getItem(i)::doClick);
            }
    }

    private static boolean running(Class<?> program)
    {
        // The program counts as running while any thread has a frame in its run method, for
        // example Example3.run; once no stack holds such a frame the run has ended.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(program.getName()) && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    /**
     * Loads the sample and runs; while the run shows its final tree, loads the sample again and asks
     * for a second run, which must wait; once the first has ended, runs again.
     */
    private void runTwiceLoadingDuringTheFirst(Class<?> program, String frameTitle, String runItem) throws Exception
    {
        // Cleared because the three programs share this field within one test, and each call
        // expects exactly one and then two entries.
        finalTrees.clear();
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher(this::actAsUser)) {
            choose(frameTitle, "Get Tree ...");
            choose(frameTitle, runItem);
            // The first run stays in progress while its final-tree dialog is open, because
            // actAsUser keeps that dialog rather than pressing it.
            Gui.waitFor(() -> finalTrees.size() == 1, 20000);
            choose(frameTitle, "Get Tree ...");
            choose(frameTitle, runItem);
            // Asking for a second run while the first is still open must be refused with this
            // message.
            assertTrue(dialogs.all(), dialogs.all().contains("Already running."));
            // Disposing the kept dialog on the event thread lets the first run finish, and the
            // next run is only asked for once no thread is inside the program's run.
            SwingUtilities.invokeLater(finalTrees.get(0)::dispose);
            Gui.waitFor(() -> !running(program), 10000);
            choose(frameTitle, runItem);
            // The second completed run adds the second entry.
            Gui.waitFor(() -> finalTrees.size() == 2, 20000);
            SwingUtilities.invokeLater(finalTrees.get(1)::dispose);
            Gui.waitFor(() -> !running(program), 10000);
        }
    }

    @Test
    public void aTreeLoadedDuringARunLetsNoSecondRunStartAndTheNextRunWorks() throws Exception
    {
        // Constructing each program brings up the frame that choose then finds by its title.
        new Example3();
        runTwiceLoadingDuringTheFirst(Example3.class, "Example3 Application", "Rid3 ...");
        new Example4();
        runTwiceLoadingDuringTheFirst(Example4.class, "Example4 Application", "Improve Tree ...");
        // TreeImproveTester is given the path of the paup.TreeImprove IOR file in the configured
        // tmp dir.
        new TreeImproveTester(new File(Config.getInstance().getTmpDir(), "paup.TreeImprove.ior").getPath());
        runTwiceLoadingDuringTheFirst(TreeImproveTester.class, "TreeImproveTester Application", "Improve Tree ...");
    }
}
