/*
 * Stand-in code: a plain replacement for the outside tree improvement services (see README).
 */
package org.lanreno.stubs;

import java.util.List;

import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImproveOperations;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.LanrenoIDL.api1.TreeHelper;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CosEventComm.PushConsumer;
import org.omg.CosEventComm.PushConsumerHelper;

/**
 * TreeImprove and Rid3TreeImprove stand-in: improves the tree by moving single taxa while that
 * lowers its Fitch parsimony score. As Rid3TreeImprove it reads the key=value command, refuses
 * service names that are not registered, makes one pass over the taxa each iteration, reports
 * each to the callback, and stops when the service is removed.
 */
class TreeImproveService extends StubService implements Rid3TreeImproveOperations
{
    private final ORB orb;
    private final List<String> registered;
    private final boolean rid3;
    private int iterations = 1;
    private DataMatrix matrix;
    private Tree tree;

    /**
     * @param registered the names of the registered services, null for plain TreeImprove
     */
    TreeImproveService(ORB orb, List<String> registered)
    {
        this.orb = orb;
        this.registered = registered;
        this.rid3 = registered != null;
    }

    public boolean execute(String command, StringHolder reply)
    {
        reply.value = "ok";
        if (!rid3)
            return true;
        for (String line : command.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.endsWith("Reg") && !(key.equals("bigTreeImproveReg") && value.equalsIgnoreCase("none"))
                    && !registered.contains(value.toLowerCase())) {
                reply.value = key + ": the service " + value + " is not registered";
                return false;
            }
            if (key.equals("maxIterations")) {
                try {
                    iterations = Math.max(1, Integer.parseInt(value));
                } catch (NumberFormatException ex) {
                    reply.value = "maxIterations must be a number, not " + value;
                    return false;
                }
            }
        }
        return true;
    }

    public void setMatrix(DataMatrix m)
    {
        matrix = m;
    }

    public void setTree(Tree t)
    {
        tree = t;
    }

    public Tree improveTree(org.omg.CORBA.Object callback)
    {
        if (matrix == null || tree == null)
            throw new BAD_PARAM("setMatrix and setTree must come before improveTree");
        Parsimony.Node root;
        int score;
        try {
            root = Parsimony.parse(tree.m_newick);
            score = Parsimony.score(root, matrix);
        } catch (RuntimeException ex) {
            throw new BAD_PARAM(ex.getMessage());
        }
        int[] leaves = Parsimony.leaves(root);
        PushConsumer consumer = callback == null ? null : PushConsumerHelper.narrow(callback);
        for (int last = score + 1; !rid3 && score < last; score = Parsimony.score(root, matrix)) {
            last = score;
            root = Parsimony.improve(root, matrix);
        }
        // Each iteration is one pass of single-taxon moves over the whole tree. The services named
        // by the keys ending in "Reg" are checked in execute but never called. The
        // recursive-iterative DCM3 method would instead split the tree into subsets, improve each
        // with those services and merge the results.
        for (int i = 1; rid3 && i <= iterations; i++) {
            if (removed)
                throw new OBJECT_NOT_EXIST("the service was removed");
            root = Parsimony.improve(root, matrix);
            score = Parsimony.score(root, matrix);
            if (consumer == null)
                continue;
            try {
                Any message = orb.create_any();
                message.insert_string("Iteration " + i + " of " + iterations + ": parsimony score " + score);
                consumer.push(message);
                Any intermediate = orb.create_any();
                TreeHelper.insert(intermediate, new Tree("Iteration " + i, Parsimony.toNewick(root) + ";", score, leaves));
                consumer.push(intermediate);
            } catch (org.omg.CosEventComm.Disconnected ex) {
                consumer = null;
            }
        }
        return new Tree(rid3 ? "Rid3 final tree" : "Improved tree", Parsimony.toNewick(root) + ";", score, leaves);
    }
}
