/*
 * Stand-in code: part of the plain replacements for the outside analysis services (see README).
 */
package org.lanreno.stubs;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.POA;

/**
 * A service instance served by the ServiceHost's POA; remove() takes it out of service.
 */
class StubService
{
    POA poa;
    byte[] oid;
    volatile boolean removed;

    public void remove()
    {
        removed = true;
        try {
            poa.deactivate_object(oid);
        } catch (Exception ex) {
            throw new OBJECT_NOT_EXIST(ex.getMessage());
        }
    }

    /** Services without operations of their own: TreeMerge, TreeRefine and TreeDecompose. */
    static class LifeCycleOnly extends StubService implements org.lanreno.LanrenoIDL.api1.TreeMergeOperations,
            org.lanreno.LanrenoIDL.api1.TreeRefineOperations, org.lanreno.LanrenoIDL.api1.TreeDecomposeOperations
    {
    }
}
