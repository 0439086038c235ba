package org.lanreno.registry;

import org.lanreno.LanrenoIDL.api1.RegistryEntryInfo;
import org.lanreno.communication.Facilitator;

/**
 * Answers the service panels' questions about the registry.
 */
public class RegistryGuigenWrapper
{
    /**
     * @param interfaceName e.g. TreeImprove
     * @return the names of the registered services of that interface
     */
    public String[] getServiceNames(String interfaceName)
    {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (RegistryEntryInfo entry : Facilitator.getInstance().getRegistry().find(RegistryUtil.ANY))
            if (RegistryUtil.interfaceName(entry.m_repositoryId).equals(interfaceName))
                names.add(RegistryUtil.entryToString(entry));
        return names.toArray(new String[names.size()]);
    }
}
