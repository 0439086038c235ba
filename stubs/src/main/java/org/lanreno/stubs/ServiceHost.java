/*
 * Stand-in code: the host of the plain replacements for the outside analysis services and their
 * registry (see README). Start it before the programs.
 */
package org.lanreno.stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.lanreno.LanrenoIDL.api1.*;
import org.lanreno.communication.Facilitator;
import org.lanreno.registry.RegistryUtil;
import org.lanreno.util.Config;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Starts an ORB on the configured host, serves a Registry with one entry per stand-in service,
 * writes the registry's IOR to the configured file and, per entry, the IOR of one instance to
 * &lt;tmp dir&gt;/&lt;service name&gt;.ior.
 */
public class ServiceHost extends RegistryPOA
{
    private final ORB orb;
    private final POA poa;
    private final List<RegistryEntryInfo> entries = new ArrayList<RegistryEntryInfo>();
    private final List<String> names = new ArrayList<String>();

    public static void main(String[] args) throws Exception
    {
        ServiceHost host = start(args);
        System.out.println("LANRENO stand-in services running; registry IOR in " + Config.getInstance().getRegistryIorFile());
        host.orb.run();
    }

    /**
     * Starts the services in this JVM.
     *
     * @param args ORB arguments
     */
    public static ServiceHost start(String[] args) throws Exception
    {
        ServiceHost host = new ServiceHost(Facilitator.initOrb(args, null));
        Config config = Config.getInstance();
        String registryIor = host.orb.object_to_string(host.poa.servant_to_reference(host));
        Files.write(new File(config.getRegistryIorFile()).toPath(), registryIor.getBytes());
        for (RegistryEntryInfo entry : host.entries)
            Files.write(new File(config.getTmpDir(), RegistryUtil.entryToString(entry) + ".ior").toPath(),
                    host.orb.object_to_string(host.getObject(entry)).getBytes());
        return host;
    }

    private ServiceHost(ORB orb) throws Exception
    {
        this.orb = orb;
        poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        add("rid3", Rid3TreeImproveHelper.id(), "Rid3TreeImprove.xml", "Recursive-Iterative DCM3 (stand-in)");
        add("paup", TreeImproveHelper.id(), "TreeImprove.xml", "Tree improvement by parsimony (stand-in)");
        add("paup", TreeInferHelper.id(), "", "Tree inference by stepwise addition (stand-in)");
        add("dcm3", TreeDecomposeHelper.id(), "", "Tree decomposition (stand-in)");
        add("supertree", TreeMergeHelper.id(), "", "Tree merging (stand-in)");
        add("refine", TreeRefineHelper.id(), "", "Tree refinement (stand-in)");
        add("clustal", MatrixAlignHelper.id(), "SequenceAlign_Clustal.xml", "Sequence alignment by gap padding (stand-in)");
    }

    private void add(String appName, String repositoryId, String guiXml, String description)
    {
        RegistryEntryInfo entry = new RegistryEntryInfo(appName, repositoryId, guiXml, description);
        entries.add(entry);
        names.add(RegistryUtil.entryToString(entry).toLowerCase());
    }

    private static boolean matches(String pattern, String value)
    {
        return pattern.equals("*") || pattern.equals(value);
    }

    private static boolean matches(RegistryEntryInfo match, RegistryEntryInfo entry)
    {
        return matches(match.m_appName, entry.m_appName) && matches(match.m_repositoryId, entry.m_repositoryId)
                && matches(match.m_guiXml, entry.m_guiXml) && matches(match.m_description, entry.m_description);
    }

    public RegistryEntryInfo[] find(RegistryEntryInfo match)
    {
        List<RegistryEntryInfo> found = new ArrayList<RegistryEntryInfo>();
        for (RegistryEntryInfo entry : entries)
            if (matches(match, entry))
                found.add(entry);
        return found.toArray(new RegistryEntryInfo[found.size()]);
    }

    public RegistryEntryInfo findFirst(RegistryEntryInfo match) throws NoRegistryMatch
    {
        RegistryEntryInfo[] found = find(match);
        if (found.length == 0)
            throw new NoRegistryMatch("no registered service matches " + match.m_appName + " " + match.m_repositoryId);
        return found[0];
    }

    /** @return a new instance of the entry's service */
    public org.omg.CORBA.Object getObject(RegistryEntryInfo entry)
    {
        RegistryEntryInfo[] found = find(entry);
        if (found.length == 0)
            throw new BAD_PARAM("not a registry entry: " + entry.m_appName + " " + entry.m_repositoryId);
        String id = found[0].m_repositoryId;
        if (id.equals(Rid3TreeImproveHelper.id()) || id.equals(TreeImproveHelper.id())) {
            boolean rid3 = id.equals(Rid3TreeImproveHelper.id());
            TreeImproveService service = new TreeImproveService(orb, rid3 ? names : null);
            return activate(rid3 ? new Rid3TreeImprovePOATie(service) : new TreeImprovePOATie(service), service);
        }
        if (id.equals(TreeInferHelper.id())) {
            TreeInferService service = new TreeInferService();
            return activate(new TreeInferPOATie(service), service);
        }
        if (id.equals(MatrixAlignHelper.id())) {
            MatrixAlignService service = new MatrixAlignService();
            return activate(new MatrixAlignPOATie(service), service);
        }
        // TreeMerge, TreeRefine and TreeDecompose each get an instance whose only operation is
        // remove(). Unlike the services they stand for, nothing here merges, refines or decomposes
        // trees.
        StubService.LifeCycleOnly service = new StubService.LifeCycleOnly();
        if (id.equals(TreeMergeHelper.id()))
            return activate(new TreeMergePOATie(service), service);
        if (id.equals(TreeRefineHelper.id()))
            return activate(new TreeRefinePOATie(service), service);
        return activate(new TreeDecomposePOATie(service), service);
    }

    /** Serves the tie; its delegate learns where, so that remove() can take it out. */
    private org.omg.CORBA.Object activate(Servant tie, StubService service)
    {
        try {
            service.poa = poa;
            service.oid = poa.activate_object(tie);
            return poa.id_to_reference(service.oid);
        } catch (Exception ex) {
            throw new org.omg.CORBA.INTERNAL(ex.toString());
        }
    }
}
