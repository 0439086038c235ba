/*
 * Checks how RegistryUtil.getServiceForCurrentRegistry resolves names against the running
 * registry. Case is ignored, and an unregistered application falls back to a registered service
 * with the same interface. A name whose interface no service offers throws, with the name in the
 * message.
 */
package org.lanreno.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.lanreno.testutil.Gui;

public class RegistryUtilTest
{
    @Test
    public void aServiceNameIsTheRegisteredSpellingElseARegisteredServiceOfItsInterface() throws Exception
    {
        Gui.startServices();
        assertEquals("paup.TreeImprove", RegistryUtil.getServiceForCurrentRegistry("PAUP.treeimprove"));
        assertEquals("paup.TreeImprove", RegistryUtil.getServiceForCurrentRegistry("raxml.TreeImprove"));
        assertEquals("rid3.Rid3TreeImprove", RegistryUtil.getServiceForCurrentRegistry("other.Rid3TreeImprove"));
        try {
            RegistryUtil.getServiceForCurrentRegistry("raxml.TreeSearch");
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("raxml.TreeSearch"));
        }
    }
}
