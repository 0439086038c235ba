/*
 * Checks that, with the registry IOR file deleted, Facilitator.initializeAndConfigure returns
 * false, shows a message dialog naming the ServiceHost class to start, and leaves
 * Facilitator.getInstance() null.
 */
package org.lanreno.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.lanreno.testutil.Gui;
import org.lanreno.util.Config;

public class FacilitatorTest
{
    @Test
    public void withoutTheRegistryIorFileTheUserIsToldHowToStartTheServices() throws Exception
    {
        new File(Config.getInstance().getRegistryIorFile()).delete();
        try (Gui.DialogWatcher dialogs = new Gui.DialogWatcher()) {
            assertFalse(Facilitator.initializeAndConfigure("test", new String[0], null));
            // Polls for up to five seconds, because the watcher picks up the dialog on its own
            // thread.
            Gui.waitFor(() -> !dialogs.texts.isEmpty(), 5000);
            assertTrue(dialogs.all(), dialogs.all().contains("org.lanreno.stubs.ServiceHost"));
        }
        assertNull(Facilitator.getInstance());
    }
}
