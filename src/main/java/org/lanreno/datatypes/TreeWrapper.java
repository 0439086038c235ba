package org.lanreno.datatypes;

import org.lanreno.LanrenoIDL.api1.Tree;

/**
 * Text forms of a Tree.
 */
public class TreeWrapper
{
    /** @return name, score and newick on one line: name[score=S]=newick */
    public static String asString(Tree tree)
    {
        if (tree == null)
            return "null";
        return tree.m_name + "[score=" + scoreToString(tree.m_score) + "]=" + tree.m_newick;
    }

    /** @return true when the tree is null or its newick is empty */
    public static boolean isEmpty(Tree tree)
    {
        return tree == null || tree.m_newick == null || tree.m_newick.trim().length() == 0;
    }

    /** @return a whole score without decimals; "unscored" for NaN */
    public static String scoreToString(double score)
    {
        if (Double.isNaN(score))
            return "unscored";
        if (score == Math.rint(score) && !Double.isInfinite(score))
            return Long.toString((long) score);
        return Double.toString(score);
    }
}
