/*
 * Tests session scripts: recording a run to a script file and replaying it, pressing Run after a
 * script launch, and the error raised for a line that is no command. @Before gives each test a
 * unique results path in the tmp dir. saveResults, handed to a Gui.DialogWatcher, answers the
 * Yes/No save question and picks that path in the file chooser, so runs save there without a user.
 * waitForResults then polls that file until it ends in the Nexus END; line.
 */
package org.lanreno.cipresapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.lanreno.cipresapp.util.Scripting;
import org.lanreno.testutil.Gui;
import org.lanreno.util.Config;

public class SessionScriptTest
{
    /**
     * Unique per test, so a file left by an earlier run cannot satisfy waitForResults.
     */
    private File results;

    @Before
    public void startServices() throws Exception
    {
        Gui.startServices();
        results = new File(Config.getInstance().getUniqueTmpFilename("results", ".nex"));
    }

    /** Answers Yes to "save the results?" and picks the results file in the chooser. */
    private boolean saveResults(JDialog d)
    {
        if (Gui.chooseFile(d, results))
            return true;
        // Only a Yes/No option pane is answered; any other message returns false and is left
        // alone.
        if (!Gui.find(d, JOptionPane.class).isEmpty() && Gui.find(d, JOptionPane.class).get(0).getOptionType() == JOptionPane.YES_NO_OPTION) {
            Gui.click(Gui.button(d, "Yes"));
            return true;
        }
        return false;
    }

    private static String read(File f) throws Exception
    {
        // Decodes the bytes with the platform's default charset.
        return new String(Files.readAllBytes(f.toPath()));
    }

    private void waitForResults() throws Exception
    {
        Gui.waitFor(() -> {
            try {
                // read throws while the file does not exist yet; that counts as not ready, so the
                // poll keeps going instead of failing the test.
                return read(results).endsWith("END;\n");
            } catch (Exception ex) {
                return false;
            }
        }, 20000);
    }

    @Test
    public void aRecordedSessionReplaysToTheResultsFile() throws Exception
    {
        File commandObject = new File(Config.getInstance().getUniqueTmpFilename("co", ".xml"));
        String script = read(new File("src/main/resources/Recidcm3TestScript.txt"));
        // The XML from '<?xml' up to the line that ends the command object is cut from the script
        // and written alone, so it can be fed through ProcessCommandObjectFile.
        String xml = script.substring(script.indexOf("<?xml"), script.indexOf("\n;\nEndCommandObject"));
        Files.write(commandObject.toPath(), xml.getBytes());
        File scriptFile = new File(Config.getInstance().getUniqueTmpFilename("script", ".txt"));

        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher(this::saveResults)) {
            UiHome home = new UiHome(new String[0]);
            // Recording starts before the command object is processed, which is why the recorded
            // script must begin with the StartService and ProcessCommandObjectFile lines.
            home.controller.execute("ScriptStartRecord");
            home.controller.execFromCmdLine("ProcessCommandObjectFile=" + commandObject);
            // The service panel sits in the CENTER slot of the content pane's BorderLayout.
            Container panel = (Container) ((BorderLayout) home.contentPane.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            Gui.click(Gui.button(panel, "Run"));
            waitForResults();
            Gui.waitFor(() -> dialogs.all().contains("Run completed.  Results file saved to"), 10000);
            // Recording is only ended once EndService is in the session script; ending earlier
            // would cut off the last lines checked below.
            Gui.waitFor(() -> Scripting.getSessionScript().endsWith("EndService;\n"), 10000);
            home.controller.execute("ScriptEndRecord", scriptFile.getPath());
            home.dispose();

            String recorded = read(scriptFile);
            assertTrue(recorded, recorded.startsWith("StartService=recidcm3;\nProcessCommandObjectFile=" + commandObject + ";\n"
                    + "StartCommandObject;\n<?xml"));
            assertTrue(recorded, recorded.contains("</command-object>\n;\nEndCommandObject;\nLaunchService;\nSaveResultsFile="
                    + results.getAbsolutePath() + ";\nEndService;\n"));

            // Deleting the results makes the replay write them anew, so the check below cannot
            // pass on the first run's file.
            results.delete();
            // A ScriptLaunch argument to the constructor replays the script as a command-line
            // start does.
            UiHome replay = new UiHome(new String[] { "ScriptLaunch=" + scriptFile });
            waitForResults();
            assertTrue(read(results).contains("Tree 'Iteration 3'[Score=14]"));
            replay.dispose();
        }
    }

    @Test
    public void theRunButtonOnScreenAfterAScriptLaunchRunsTheScriptsPanel() throws Exception
    {
        File scriptFile = new File(Config.getInstance().getUniqueTmpFilename("script", ".txt"));
        String script = read(new File("src/main/resources/Recidcm3TestScript.txt"));
        // The script's results file name is replaced by this test's absolute path, so the run
        // saves where waitForResults looks.
        Files.write(scriptFile.toPath(), script.replace("TestResultsTest.txt", results.getAbsolutePath()).getBytes());

        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher(this::saveResults)) {
            // as Main starts the program from the command line
            UiHome home = new UiHome(new String[] { "ScriptLaunch=" + scriptFile });
            // Validating on the event thread lays out the window before the button's position is
            // used below.
            SwingUtilities.invokeAndWait(home::validate);
            waitForResults();
            Container panel = (Container) ((BorderLayout) home.contentPane.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            AbstractButton run = Gui.button(panel, "Run");
            Gui.waitFor(run::isEnabled, 10000);

            // Hit test at the centre of the Run button: the deepest component there must be the
            // button itself, so no other panel covers it.
            Point at = SwingUtilities.convertPoint(run, run.getWidth() / 2, run.getHeight() / 2, home.contentPane);
            Component clicked = SwingUtilities.getDeepestComponentAt(home.contentPane, at.x, at.y);
            assertSame("a click at the Run button reaches another panel", run, clicked);
            results.delete();
            Gui.click(run);
            waitForResults();
            assertTrue(read(results).contains("Tree 'Iteration 3'[Score=14]"));
            home.dispose();
        }
    }

    @Test
    public void aScriptLineThatIsNoCommandIsNamedByItsNumber() throws Exception
    {
        File scriptFile = new File(Config.getInstance().getUniqueTmpFilename("script", ".txt"));
        Files.write(scriptFile.toPath(), "# a comment\nStartService=recidcm3;\nsuppressDialogs=true;\nNonsense;\n".getBytes());
        UiHome home = new UiHome(new String[0]);
        try {
            home.controller.execute("ScriptLaunch", scriptFile.getPath());
            fail();
        } catch (Exception ex) {
            assertEquals("The command 'Nonsense;' on line 4 of the script file was not recognized.", ex.getMessage());
        }
        // Given as a constructor argument, the unknown command is reported in a dialog rather than
        // thrown.
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            new UiHome(new String[] { "Nonsense" }).dispose();
            Gui.waitFor(() -> dialogs.all().contains("The command 'Nonsense' was not recognized"), 5000);
        }
        home.dispose();
    }
}
