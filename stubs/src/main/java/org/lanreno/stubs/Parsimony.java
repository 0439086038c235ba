/*
 * Stand-in code: part of the plain replacements for the outside analysis services (see README).
 */
package org.lanreno.stubs;

import java.util.ArrayList;
import java.util.List;

import org.lanreno.LanrenoIDL.api1.DataMatrix;

/**
 * Fitch parsimony on trees whose leaves are taxon numbers (1-based rows of the matrix),
 * stepwise addition of the taxa in their order, and improvement by moving single taxa.
 */
final class Parsimony
{
    /** A tree node; a leaf holds its taxon number. */
    static final class Node
    {
        int taxon;
        final List<Node> kids = new ArrayList<Node>();
    }

    private final String text;
    private int pos;

    private Parsimony(String text)
    {
        this.text = text;
    }

    /** Reads a newick string; branch lengths and inner labels are dropped. */
    static Node parse(String newick)
    {
        return new Parsimony(newick.trim()).node();
    }

    private Node node()
    {
        Node n = new Node();
        if (text.charAt(pos) == '(') {
            do {
                pos++;
                n.kids.add(node());
            } while (text.charAt(pos) == ',');
            pos++; // ')'
        } else {
            int start = pos;
            while (Character.isDigit(text.charAt(pos)))
                pos++;
            if (start == pos)
                throw new IllegalArgumentException("tree leaves must be taxon numbers: " + text);
            n.taxon = Integer.parseInt(text.substring(start, pos));
        }
        while (pos < text.length() && ",);".indexOf(text.charAt(pos)) < 0)
            pos++;
        return n;
    }

    static String toNewick(Node n)
    {
        if (n.kids.isEmpty())
            return Integer.toString(n.taxon);
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < n.kids.size(); i++)
            sb.append(i > 0 ? "," : "").append(toNewick(n.kids.get(i)));
        return sb.append(")").toString();
    }

    static int[] leaves(Node n)
    {
        List<Integer> list = new ArrayList<Integer>();
        collect(n, list);
        int[] leaves = new int[list.size()];
        for (int i = 0; i < leaves.length; i++)
            leaves[i] = list.get(i);
        return leaves;
    }

    private static void collect(Node n, List<Integer> list)
    {
        if (n.kids.isEmpty())
            list.add(n.taxon);
        for (Node kid : n.kids)
            collect(kid, list);
    }

    /** @return the Fitch parsimony length of the tree on the matrix */
    static int score(Node root, DataMatrix m)
    {
        int[] steps = new int[1];
        for (int c = 0; c < m.m_numCharacters; c++)
            cost(root, m, c, steps);
        return steps[0];
    }

    /** @return the state set of the subtree for character c; adds its changes to steps */
    private static int cost(Node n, DataMatrix m, int c, int[] steps)
    {
        if (n.kids.isEmpty()) {
            if (n.taxon < 1 || n.taxon > m.m_matrix.length)
                throw new IllegalArgumentException("taxon " + n.taxon + " is not in the matrix");
            int code = m.m_matrix[n.taxon - 1][c];
            if (code < 0)
                return (1 << m.m_numStates) - 1;
            int set = 0;
            for (short state : m.m_charStateLookup[code])
                set |= 1 << state;
            return set;
        }
        int[] counts = new int[m.m_numStates];
        for (Node kid : n.kids) {
            int set = cost(kid, m, c, steps);
            for (int s = 0; s < counts.length; s++)
                if ((set & (1 << s)) != 0)
                    counts[s]++;
        }
        int max = 0;
        for (int count : counts)
            max = Math.max(max, count);
        int set = 0;
        for (int s = 0; s < counts.length; s++)
            if (counts[s] == max)
                set |= 1 << s;
        steps[0] += n.kids.size() - max;
        return set;
    }

    /** @return a tree over all taxa of the matrix, each added where it costs least */
    static Node stepwise(DataMatrix m)
    {
        Node root = new Node();
        for (int t = 1; t <= m.m_matrix.length; t++) {
            Node leaf = new Node();
            leaf.taxon = t;
            if (root.kids.size() < 3) {
                root.kids.add(leaf);
                continue;
            }
            place(root, leaf, m);
        }
        return root;
    }

    /**
     * One pass over the taxa: each leaf in turn is taken out and put back where it costs least,
     * and the move is kept when it lowers the score.
     */
    static Node improve(Node root, DataMatrix m)
    {
        int score = score(root, m);
        for (int taxon : leaves(root)) {
            Node trial = parse(toNewick(root));
            int s = place(trial, detach(trial, taxon), m);
            if (s < score) {
                root = trial;
                score = s;
            }
        }
        return root;
    }

    /** Puts the leaf on the edge where it costs least. @return the tree's score then */
    private static int place(Node root, Node leaf, DataMatrix m)
    {
        List<Node[]> edges = new ArrayList<Node[]>();
        edges(root, edges);
        Node[] best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Node[] edge : edges) {
            Node joint = insert(edge, leaf);
            int s = score(root, m);
            if (s < bestScore) {
                bestScore = s;
                best = edge;
            }
            edge[0].kids.set(edge[0].kids.indexOf(joint), edge[1]);
        }
        insert(best, leaf);
        return bestScore;
    }

    /** Takes the taxon's leaf out; a node left with one child gives way to it, the root keeps three. */
    private static Node detach(Node root, int taxon)
    {
        List<Node[]> edges = new ArrayList<Node[]>();
        edges(root, edges);
        Node leaf = null;
        for (Node[] edge : edges)
            if (edge[1].kids.isEmpty() && edge[1].taxon == taxon) {
                leaf = edge[1];
                edge[0].kids.remove(leaf);
            }
        for (Node[] edge : edges)
            if (edge[1].kids.size() == 1)
                edge[0].kids.set(edge[0].kids.indexOf(edge[1]), edge[1].kids.get(0));
        for (Node kid : root.kids)
            if (root.kids.size() < 3 && !kid.kids.isEmpty()) {
                root.kids.remove(kid);
                root.kids.addAll(kid.kids);
                break;
            }
        return leaf;
    }

    /** Collects each edge as {parent, child}. */
    private static void edges(Node n, List<Node[]> edges)
    {
        for (Node kid : n.kids) {
            edges.add(new Node[] { n, kid });
            edges(kid, edges);
        }
    }

    private static Node insert(Node[] edge, Node leaf)
    {
        Node joint = new Node();
        joint.kids.add(edge[1]);
        joint.kids.add(leaf);
        edge[0].kids.set(edge[0].kids.indexOf(edge[1]), joint);
        return joint;
    }
}
