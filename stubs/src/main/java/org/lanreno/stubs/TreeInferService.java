/*
 * Stand-in code: a plain replacement for the outside tree inference service (see README).
 */
package org.lanreno.stubs;

import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.LanrenoIDL.api1.TreeInferOperations;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.StringHolder;

/**
 * TreeInfer stand-in: builds a tree over all taxa of the matrix by stepwise addition in taxon
 * order, each taxon where it costs the fewest parsimony steps.
 */
class TreeInferService extends StubService implements TreeInferOperations
{
    private DataMatrix matrix;

    public boolean execute(String command, StringHolder reply)
    {
        reply.value = "ok";
        return true;
    }

    public void setMatrix(DataMatrix m)
    {
        matrix = m;
    }

    public Tree inferTree(org.omg.CORBA.Object callback)
    {
        if (matrix == null)
            throw new BAD_PARAM("setMatrix must come before inferTree");
        return infer(matrix, "Inferred tree");
    }

    static Tree infer(DataMatrix matrix, String name)
    {
        Parsimony.Node root = Parsimony.stepwise(matrix);
        return new Tree(name, Parsimony.toNewick(root) + ";", Parsimony.score(root, matrix), Parsimony.leaves(root));
    }
}
