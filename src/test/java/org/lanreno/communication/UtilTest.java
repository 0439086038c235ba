/*
 * Checks that Util.fileToObjectRef turns the IOR file written for paup.TreeImprove into a
 * reference that answers calls. It also checks that a file without a reference and a missing file
 * both give null.
 */
package org.lanreno.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.lanreno.LanrenoIDL.api1.TreeImprove;
import org.lanreno.LanrenoIDL.api1.TreeImproveHelper;
import org.lanreno.testutil.Gui;
import org.lanreno.util.Config;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;

public class UtilTest
{
    @Test
    public void anIorFileOfTheServiceHostGivesItsServiceAndOtherFilesNone() throws Exception
    {
        // Starts the services once per JVM; starting writes each service's IOR file to the tmp dir
        // under its registry name.
        Gui.startServices();
        ORB orb = Facilitator.getInstance().getORB();
        File ior = new File(Config.getInstance().getTmpDir(), "paup.TreeImprove.ior");
        TreeImprove service = TreeImproveHelper.narrow(Util.fileToObjectRef(ior, orb));
        StringHolder reply = new StringHolder();
        service.execute("swap=tbr", reply);
        assertEquals("ok", reply.value);

        File notIor = File.createTempFile("not", ".ior");
        Files.write(notIor.toPath(), "no reference here".getBytes());
        assertNull(Util.fileToObjectRef(notIor, orb));
        // Adding a suffix gives a path that does not exist.
        assertNull(Util.fileToObjectRef(new File(notIor.getPath() + ".missing"), orb));
    }
}
