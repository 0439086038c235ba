/*
 * Tests that the preference window saves its settings to the file named by the lanreno.settings
 * system property and that a Config built afterwards reads them back. Before each test that file
 * is deleted and a new PreferenceSetter is opened, so no values from an earlier run are found.
 * Confirmations and errors are awaited as text in the dialogs a Gui.DialogWatcher collects.
 */
package org.lanreno.cipresapp.prefsetter;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.lanreno.testutil.Gui;
import org.lanreno.util.Config;

public class PreferenceSetterTest
{
    private PreferenceSetter view;

    @Before
    public void openWithAFreshSettingsFile()
    {
        // Needs lanreno.settings to be set; deleting a file that is not there simply returns
        // false.
        new File(System.getProperty("lanreno.settings")).delete();
        view = new PreferenceSetter();
    }

    @Test
    public void applySavesWhatTheWindowHoldsForTheNextStart() throws Exception
    {
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            view.showDefNexusDir("/data/nexus");
            view.showPaupAppLocation("/bin/sh");
            view.controller.execute("SetPaupAppLocation", "/bin/sh");
            view.controller.execute("ApplyPrefs");
            Gui.waitFor(() -> dialogs.all().contains("Settings/Preferences saved. Please restart the application."), 5000);
        }
        // A Config built afresh reads what was saved, as the next start of the program would.
        Config restarted = new Config();
        assertEquals("/data/nexus", restarted.getDefaultNexusFileDir());
        assertEquals("/bin/sh", restarted.getPaup());
        assertEquals("/bin/sh", new PreferenceSetter().getPaupAppLocation());
    }

    @Test
    public void aPathThatIsNoExecutableIsShownBlankedAndNotSaved() throws Exception
    {
        // The paup path starts as /bin/sh, so after the rejected path Apply must leave that value
        // in the saved settings.
        Config.getInstance().setPaup("/bin/sh");
        File notExecutable = File.createTempFile("paup", ".txt");
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            view.showPaupAppLocation(notExecutable.getPath());
            view.controller.execute("SetPaupAppLocation", notExecutable.getPath());
            Gui.waitFor(() -> dialogs.all().contains("is not an existing executable file"), 5000);
            // The rejected path is blanked in the window, so Apply has nothing new to save for it.
            assertEquals("", view.getPaupAppLocation());
            view.controller.execute("ApplyPrefs");
            Gui.waitFor(() -> dialogs.all().contains("Settings/Preferences saved"), 5000);
        }
        assertEquals("/bin/sh", new Config().getPaup());
    }
}
