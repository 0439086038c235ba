package org.lanreno.cipresapp.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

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

public class ExamplesTest
{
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
        RegistryEntryWrapper rid3Wrapper = LanrenoRegistry.getLanrenoServiceWrapper(Rid3TreeImprove.class, null, null);
        ServiceCommandPanel panel = rid3Wrapper.getGuiPanel();
        RecIDcm3Runner runner = new RecIDcm3Runner();
        runner.setTree(data.getFirstTree());
        runner.setMatrix(data.getDataMatrix());
        runner.setServiceWrapper(rid3Wrapper);
        ServiceLauncher launcher = new ServiceLauncher(panel, rid3Wrapper, runner);
        panel.addObserver(launcher);
        CallbackHandler cbh = new CallbackHandler();
        launcher.addObserver(cbh);

        Gui.click(Gui.button(panel.getServicePanel(), "Run"));
        Gui.waitFor(() -> cbh.text.getText().contains("TERMINATED. FINAL TREE = "), 20000);
        String output = cbh.text.getText();
        assertTrue(output, output.contains("Launching rid3.Rid3TreeImprove"));
        assertTrue(output.contains("Iteration 3 of 3: parsimony score 14"));
        assertTrue(output.contains("Iteration 3[score=14]=(1,(2,3),((4,(5,6)),(7,8)));"));
        assertTrue(output.contains("TERMINATED. FINAL TREE = Rid3 final tree[score=14]="));
        rid3Wrapper.releaseService();
    }

    /** Presses the OK button of the service's own dialog. */
    private static boolean pressOk(JDialog d)
    {
        if (!Gui.find(d, JOptionPane.class).isEmpty())
            return false;
        Gui.click(Gui.button(d, "OK"));
        return true;
    }

    @Test
    public void serviceDialogRunsTheServiceOnOkAndCancelsWhenTheServiceRefuses() throws Exception
    {
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher(ExamplesTest::pressOk)) {
            RegistryEntryWrapper ew = LanrenoRegistry.getLanrenoServiceWrapper(TreeImprove.class, null, null);
            assertEquals(JOptionPane.OK_OPTION, ew.getServiceDialog(null).showAndInitialize());
            TreeImprove treeImprove = (TreeImprove) ew.getService();
            treeImprove.setTree(data.getFirstTree());
            treeImprove.setMatrix(data.getDataMatrix());
            assertEquals("Improved tree[score=14]=(1,(2,3),((4,(5,6)),(7,8)));", TreeWrapper.asString(treeImprove.improveTree(null)));
            ew.releaseService();

            RegistryEntryWrapper rid3 = LanrenoRegistry.getLanrenoServiceWrapper(Rid3TreeImprove.class, null, null);
            LanrenoServiceDialog dialog = rid3.getServiceDialog(null);
            dialog.getPanel().setFinalValidationOff(true);
            dialog.getPanel().setParameterValue("bigTreeImproveReg", "raxml.TreeImprove");
            assertEquals(JOptionPane.CANCEL_OPTION, dialog.showAndInitialize());
            Gui.waitFor(() -> dialogs.all().contains("bigTreeImproveReg: the service raxml.TreeImprove is not registered"), 5000);
            rid3.releaseService();
        }
    }
}
