package org.lanreno.registry;

import org.lanreno.LanrenoIDL.api1.Registry;
import org.lanreno.LanrenoIDL.api1.RegistryEntryInfo;
import org.lanreno.communication.Facilitator;
import org.omg.CORBA.ORB;

/**
 * Service names as users see them: the entry's application name and interface, e.g.
 * "paup.TreeImprove".
 */
public class RegistryUtil
{
    /** Matches every entry. */
    static final RegistryEntryInfo ANY = new RegistryEntryInfo("*", "*", "*", "*");

    /** @return the entry's name, appName.InterfaceName */
    public static String entryToString(RegistryEntryInfo entry)
    {
        return entry.m_appName + "." + interfaceName(entry.m_repositoryId);
    }

    /**
     * @param repositoryId e.g. IDL:org/lanreno/LanrenoIDL/api1/TreeImprove:1.0
     * @return the interface's name, e.g. TreeImprove
     */
    static String interfaceName(String repositoryId)
    {
        String name = repositoryId;
        if (name.lastIndexOf(':') > name.indexOf(':'))
            name = name.substring(0, name.lastIndexOf(':'));
        return name.substring(Math.max(name.lastIndexOf('/'), name.indexOf(':')) + 1);
    }

    /**
     * @return the registered spelling of the service (case ignored), else the name of a
     *         registered service of the same interface
     * @throws Exception when neither is registered
     */
    public static String getServiceForCurrentRegistry(String service) throws Exception
    {
        RegistryEntryInfo[] entries = Facilitator.getInstance().getRegistry().find(ANY);
        if (entryNamed(service, entries) != null)
            return entryToString(entryNamed(service, entries));
        String iface = service.substring(service.lastIndexOf('.') + 1);
        for (RegistryEntryInfo entry : entries)
            if (interfaceName(entry.m_repositoryId).equalsIgnoreCase(iface))
                return entryToString(entry);
        throw new Exception("The service " + service + " is not registered, nor any service of its interface");
    }

    /** @return a new instance of the named service */
    public static org.omg.CORBA.Object registryStringToObj(String service, Registry registry, ORB orb) throws Exception
    {
        RegistryEntryInfo entry = entryNamed(service, registry.find(ANY));
        if (entry == null)
            throw new Exception("The service " + service + " is not registered");
        return registry.getObject(entry);
    }

    /** @return the entry of that name, case ignored; null when there is none */
    private static RegistryEntryInfo entryNamed(String service, RegistryEntryInfo[] entries)
    {
        for (RegistryEntryInfo entry : entries)
            if (entryToString(entry).equalsIgnoreCase(service))
                return entry;
        return null;
    }

    /** @return the IOR of a new instance of the named service */
    public static String registryStringToIOR(String service, Registry registry, ORB orb) throws Exception
    {
        return orb.object_to_string(registryStringToObj(service, registry, orb));
    }
}
