/*
 * Stand-in code: a plain replacement for the outside sequence alignment service (see README).
 */
package org.lanreno.stubs;

import java.io.File;
import java.nio.file.Files;

import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.MatrixAlignOperations;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.datatypes.NexusUtils;
import org.lanreno.datatypes.PhyloDataset;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.StringHolder;

/**
 * MatrixAlign stand-in: aligns by padding every row with gaps to the longest one. Given infile
 * and outfile, it reads the FASTA file and writes the padded alignment as NEXUS.
 */
class MatrixAlignService extends StubService implements MatrixAlignOperations
{
    private String[] taxa = new String[0];
    private DataMatrix input;
    private DataMatrix aligned;
    private Tree guideTree;

    public boolean execute(String command, StringHolder reply)
    {
        String infile = null;
        String outfile = null;
        for (String line : command.split("\n")) {
            if (line.startsWith("infile="))
                infile = line.substring(7).trim();
            else if (line.startsWith("outfile="))
                outfile = line.substring(8).trim();
        }
        try {
            if (infile != null) {
                PhyloDataset data = new PhyloDataset();
                data.initialize(fastaToNexus(new String(Files.readAllBytes(new File(infile).toPath()))));
                taxa = data.getTaxaInfo();
                aligned = data.getDataMatrix();
                if (outfile != null)
                    data.writeToNexus(new File(outfile));
            } else if (input != null) {
                aligned = pad(input);
            } else {
                reply.value = "no input: give an infile or set the input matrix";
                return false;
            }
        } catch (Exception ex) {
            reply.value = "alignment failed: " + ex.getMessage();
            return false;
        }
        reply.value = "aligned " + aligned.m_matrix.length + " sequences to " + aligned.m_numCharacters + " columns";
        return true;
    }

    /** @return a NEXUS DATA block of the FASTA sequences, padded with gaps to one length */
    static String fastaToNexus(String fasta) throws Exception
    {
        java.util.List<String> names = new java.util.ArrayList<String>();
        java.util.List<StringBuffer> seqs = new java.util.ArrayList<StringBuffer>();
        for (String line : fasta.split("\r?\n")) {
            if (line.startsWith(">")) {
                names.add(line.substring(1).trim().split("\\s+")[0]);
                seqs.add(new StringBuffer());
            } else if (!seqs.isEmpty())
                seqs.get(seqs.size() - 1).append(line.trim().toUpperCase());
        }
        if (names.isEmpty())
            throw new Exception("no FASTA sequences found");
        int length = 0;
        for (StringBuffer seq : seqs)
            length = Math.max(length, seq.length());
        StringBuffer nexus = new StringBuffer("#NEXUS\nBEGIN DATA;\nDIMENSIONS NTAX=" + names.size() + " NCHAR=" + length
                + ";\nFORMAT DATATYPE=DNA MISSING=? GAP=-;\nMATRIX\n");
        for (int i = 0; i < names.size(); i++) {
            StringBuffer seq = seqs.get(i);
            // Gaps are only appended to the end of each shorter sequence, and pad() does the same
            // for a matrix given by setInputMatrix. A real aligner instead places gaps inside
            // sequences so that similar positions share a column.
            while (seq.length() < length)
                seq.append('-');
            nexus.append(NexusUtils.quote(names.get(i))).append(' ').append(seq).append('\n');
        }
        return nexus.append(";\nEND;\n").toString();
    }

    private static DataMatrix pad(DataMatrix m)
    {
        int length = 0;
        for (short[] row : m.m_matrix)
            length = Math.max(length, row.length);
        short[][] rows = new short[m.m_matrix.length][length];
        for (int t = 0; t < rows.length; t++) {
            java.util.Arrays.fill(rows[t], (short) -1);
            System.arraycopy(m.m_matrix[t], 0, rows[t], 0, m.m_matrix[t].length);
        }
        return new DataMatrix(m.m_datatype, m.m_numStates, length, m.m_symbols, m.m_charStateLookup, rows);
    }

    public void setTaxa(String[] taxa)
    {
        this.taxa = taxa;
    }

    public void setInputMatrix(DataMatrix m)
    {
        input = m;
    }

    public void setGuideTree(Tree t)
    {
        guideTree = t;
    }

    public DataMatrix getAlignedMatrix()
    {
        if (aligned == null)
            throw new BAD_PARAM("nothing is aligned yet: call execute first");
        return aligned;
    }

    public Tree getTree(org.omg.CORBA.Object callback)
    {
        return guideTree != null ? guideTree : TreeInferService.infer(getAlignedMatrix(), "Guide tree");
    }

    public String[] getTaxa()
    {
        return taxa;
    }
}
