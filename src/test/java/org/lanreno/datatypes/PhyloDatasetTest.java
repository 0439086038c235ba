/*
 * Checks how PhyloDataset reads NEXUS: taxa, the state-coded matrix, and trees whose leaves become
 * taxon numbers. It covers a sample file and inline text in interleaved, lower-case and minimal
 * forms, then a write-and-read round trip and the messages given for malformed input.
 */
package org.lanreno.datatypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.DataType;
import org.lanreno.LanrenoIDL.api1.Tree;

public class PhyloDatasetTest
{
    @Test
    public void sampleFileGivesTaxaStateCodesAndATreeOfTaxonNumbers() throws Exception
    {
        PhyloDataset data = new PhyloDataset();
        // The path is relative to the working directory, so the test must run from the project
        // root.
        data.initialize(new File("samples/TestNexusFile.nex"));
        String[] taxa = data.getTaxaInfo();
        assertEquals(8, taxa.length);
        assertEquals("Takifugu rubripes", taxa[4]);
        DataMatrix m = data.getDataMatrix();
        assertEquals(DataType.DNA, m.m_datatype);
        assertEquals(4, m.m_numStates);
        assertEquals(40, m.m_numCharacters);
        // Row 0 starts ATGG and codes as 0,3,2,2, so A is 0, G is 2 and T is 3.
        assertArrayEquals(new short[] { 0, 3, 2, 2 }, java.util.Arrays.copyOf(m.m_matrix[0], 4)); // ATGG
        assertEquals(-1, m.m_matrix[5][38]); // gap
        // A gap and a missing entry both code as -1.
        assertEquals(-1, m.m_matrix[7][38]); // missing
        Tree tree = data.getFirstTree();
        assertEquals("start", tree.m_name);
        assertEquals("(1,(2,3),((4,(5,6)),(7,8)));", tree.m_newick);
        // Leaves are listed in the order they occur in the newick string.
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, tree.m_leafSet);
        // The file gives the tree no score, which reads back as NaN.
        assertTrue(Double.isNaN(tree.m_score));
    }

    @Test
    public void interleavedMatrixWithoutTaxaBlockAndTreeOfLabels() throws Exception
    {
        PhyloDataset data = new PhyloDataset();
        // Each taxon's row comes in two pieces; for 'b c' they join to 1,{01},1,?,2,1. Both the
        // polymorphic {01} and ? code as -1, which gives the row asserted below. The
        // space-separated symbols count as three states.
        data.initialize("#nexus\nbegin data; [ a comment ]\n dimensions ntax=3 nchar=6;\n"
                + " format datatype=standard symbols=\"0 1 2\" interleave;\n matrix\n"
                + " a 01\n 'b c' 1{01}\n d 22\n a 0120\n 'b c' 1?21\n d 2211\n;\nend;\n"
                + "begin assumptions; options deftype=unord; end;\n"
                + "begin trees; tree t1 = [&U] ('b c':0.5,(a,d)90:1.0);\nend;\n");
        assertArrayEquals(new String[] { "a", "b c", "d" }, data.getTaxaInfo());
        DataMatrix m = data.getDataMatrix();
        assertEquals(3, m.m_numStates);
        assertArrayEquals(new short[] { 1, -1, 1, -1, 2, 1 }, m.m_matrix[1]);
        // Labels become taxon numbers ('b c' is 2), the [&U] comment and the inner label 90 are
        // dropped, and branch lengths are kept.
        assertEquals("(2:0.5,(1,3):1.0);", data.getFirstTree().m_newick);
    }

    @Test
    public void fileWithoutTreesHasNoFirstTree() throws Exception
    {
        PhyloDataset data = new PhyloDataset();
        // Keywords are in capitals and there is no TREES block, so there is no first tree and the
        // tree array is empty.
        data.initialize("#NEXUS\nBEGIN DATA; DIMENSIONS NTAX=2 NCHAR=2; FORMAT DATATYPE=DNA; MATRIX x AC y AG; END;");
        assertNull(data.getFirstTree());
        assertEquals(0, data.getTrees().length);
    }

    @Test
    public void whatWriteToNexusWritesReadsBackTheSame() throws Exception
    {
        PhyloDataset data = new PhyloDataset();
        data.initialize(new File("samples/TestNexusFile.nex"));
        PhyloDataset out = new PhyloDataset();
        out.setTaxaInfo(data.getTaxaInfo());
        out.setDataMatrix(data.getDataMatrix());
        out.setTrees(data.getTrees());
        File file = File.createTempFile("roundtrip", ".nex");
        out.writeToNexus(file);

        PhyloDataset back = new PhyloDataset();
        back.initialize(file);
        assertArrayEquals(data.getTaxaInfo(), back.getTaxaInfo());
        assertArrayEquals(data.getDataMatrix().m_matrix, back.getDataMatrix().m_matrix);
        assertEquals(data.getFirstTree().m_newick, back.getFirstTree().m_newick);
        assertEquals("start", back.getFirstTree().m_name);
    }

    @Test
    public void malformedFilesAreRefusedWithWhatIsWrong()
    {
        // Shared start for the cases below: a DATA block declaring 2 taxa of 4 characters, left
        // open at MATRIX.
        String data = "#NEXUS\nBEGIN DATA; DIMENSIONS NTAX=2 NCHAR=4; FORMAT DATATYPE=DNA; MATRIX\n";
        assertRefused("BEGIN TAXA; END;", "must start with #NEXUS");
        assertRefused(data + "x ACGT\ny ACG\n;\nEND;", "matrix row for taxon y has 3 characters, expected 4");
        assertRefused(data + "x ACGT\ny ACJT\n;\nEND;", "unknown character 'J' in MATRIX for taxon y");
        assertRefused(data + "x ACGT\ny ACGT\n;\nEND;\nBEGIN TREES; TREE t = (x,z);\nEND;", "tree t names taxon z");
        assertRefused("#NEXUS\nBEGIN TAXA; TAXLABELS a b;", "END; is missing");
        assertRefused("#NEXUS\nBEGIN DATA; FORMAT DATATYPE=DNA; MATRIX a AC; END;", "NCHAR must be given");
    }

    /**
     * Fails when initialize accepts the text. fail's AssertionError is an Error, not an Exception,
     * so the catch does not swallow it. A thrown exception must carry the phrase, and its message
     * is shown otherwise.
     */
    private static void assertRefused(String nexus, String message)
    {
        try {
            new PhyloDataset().initialize(nexus);
            fail("accepted: " + nexus);
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }
}
