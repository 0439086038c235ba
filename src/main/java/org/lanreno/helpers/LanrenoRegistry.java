package org.lanreno.helpers;

import org.lanreno.LanrenoIDL.api1.RegistryEntryInfo;
import org.lanreno.communication.Facilitator;

/**
 * Finds services in the registry.
 */
public class LanrenoRegistry
{
    /**
     * @param iface the service's IDL interface, e.g. TreeImprove.class
     * @param appName the entry's application name, null: any
     * @param guiXml the entry's panel file, null: any
     * @return a wrapper for the first matching registry entry
     */
    public static RegistryEntryWrapper getLanrenoServiceWrapper(Class iface, String appName, String guiXml) throws Exception
    {
        String id = (String) Class.forName(iface.getName() + "Helper").getMethod("id").invoke(null);
        RegistryEntryInfo match = new RegistryEntryInfo(appName == null ? "*" : appName, id, guiXml == null ? "*" : guiXml, "*");
        return new RegistryEntryWrapper(Facilitator.getInstance().getRegistry().findFirst(match), iface);
    }
}
