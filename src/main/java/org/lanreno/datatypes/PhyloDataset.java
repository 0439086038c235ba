/*
 * Parses NEXUS text into a list of taxon labels, an optional DataMatrix of symbol codes, and Trees
 * whose newick names taxa by 1-based number, and writes the same three back as NEXUS. Parsing
 * shares one cursor, pos into text, which the tokenizer, the matrix-state reader and the block
 * readers all advance. initialize resets all state, then hands each BEGIN block to the taxa,
 * characters or trees reader and skips any other block one command at a time. A matrix without an
 * earlier TAXA block defines the taxa in its row order, and tree leaves resolve against the list
 * as it stands when the tree is read. The setters replace parsed values before writing.
 */
package org.lanreno.datatypes;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.DataType;
import org.lanreno.LanrenoIDL.api1.Tree;

/**
 * The taxa, character matrix and trees of a NEXUS file. Reads the TAXA, DATA or CHARACTERS and
 * TREES blocks and skips others; tree leaves become taxon numbers, 1-based positions in the taxa
 * list.
 */
public class PhyloDataset
{
    /**
     * A symbol's index in its alphabet is its code in the matrix; the DNA, RNA and PROTEIN
     * alphabets replace any SYMBOLS given in FORMAT.
     */
    private static final String DNA = "ACGT";
    private static final String RNA = "ACGU";
    private static final String PROTEIN = "ACDEFGHIKLMNPQRSTVWY";
    /**
     * Ambiguity letters are accepted in a row but have no index in the alphabet, so they are
     * stored as code -1, like gaps and missing states.
     */
    private static final String NUCLEOTIDE_AMBIGUITY = "RYKMSWBDHVNX";
    private static final String PROTEIN_AMBIGUITY = "BZX*";
    /** The NEXUS names of the DataType values, in their order. */
    private static final String[] DATATYPE_NAMES = { "DNA", "RNA", "PROTEIN", "STANDARD" };

    /**
     * Null until a MATRIX is read or set; writeToNexus leaves out the CHARACTERS block while it is
     * null.
     */
    private DataMatrix dataMatrix;
    private List<Tree> trees = new ArrayList<Tree>();
    private List<String> taxa = new ArrayList<String>();

    // parser state
    private String text;
    /**
     * Index of the next unread character of text.
     */
    private int pos;

    public void initialize(File file) throws Exception
    {
        // Decodes the bytes with the platform's default charset.
        initialize(new String(Files.readAllBytes(file.toPath())));
    }

    /**
     * Reads NEXUS text.
     *
     * @throws Exception naming what is wrong when the text is malformed
     */
    public void initialize(String nexusText) throws Exception
    {
        // Resets everything, so a second call does not mix its results with those of the first.
        text = nexusText;
        pos = 0;
        dataMatrix = null;
        trees = new ArrayList<Tree>();
        taxa = new ArrayList<String>();
        // The first token, after any blanks and [comments], must be #NEXUS in any letter case.
        String token = next();
        if (token == null || !token.equalsIgnoreCase("#NEXUS"))
            throw new Exception("not a NEXUS file: it must start with #NEXUS");
        // Between blocks only BEGIN may appear; a stray ';' fails here, because this loop reads
        // raw tokens and not commands.
        while ((token = next()) != null) {
            if (!token.equalsIgnoreCase("BEGIN"))
                throw new Exception("expected BEGIN of a block but found '" + token + "'");
            String block = expectWord("block name after BEGIN").toUpperCase();
            expect(";", "after BEGIN " + block);
            // Block names are compared upper-cased; any other block is skipped one command at a
            // time up to its END or ENDBLOCK.
            if (block.equals("TAXA"))
                readTaxa();
            else if (block.equals("DATA") || block.equals("CHARACTERS"))
                readCharacters();
            else if (block.equals("TREES"))
                readTrees();
            else
                while (!isBlockEnd(nextCommand("block " + block)))
                    skipCommand("block " + block);
        }
    }

    /**
     * Null when no DATA or CHARACTERS block held a MATRIX.
     */
    public DataMatrix getDataMatrix()
    {
        return dataMatrix;
    }

    /** @return the first tree, or null when there is none */
    public Tree getFirstTree()
    {
        return trees.isEmpty() ? null : trees.get(0);
    }

    public Tree[] getTrees()
    {
        // Returns a new array on each call, holding the same Tree objects.
        return trees.toArray(new Tree[trees.size()]);
    }

    public String[] getTaxaInfo()
    {
        return taxa.toArray(new String[taxa.size()]);
    }

    /**
     * Rows must follow the taxa order, and codes must index m_symbols, because writeToNexus writes
     * row t under label t and looks each code up there.
     */
    public void setDataMatrix(DataMatrix dataMatrix)
    {
        this.dataMatrix = dataMatrix;
    }

    public void setTrees(Tree[] trees)
    {
        // Copies the references, so later changes to the caller's array do not reach this dataset.
        this.trees = new ArrayList<Tree>(java.util.Arrays.asList(trees));
    }

    public void setTaxaInfo(String[] taxa)
    {
        this.taxa = new ArrayList<String>(java.util.Arrays.asList(taxa));
    }

    /**
     * Writes the taxa, the matrix (-1 as a gap) and the trees as NEXUS, in a form that
     * {@link #initialize(File)} reads back.
     */
    public void writeToNexus(File file) throws Exception
    {
        // Labels are quoted once and reused, so TAXLABELS, the matrix rows and TRANSLATE spell
        // each taxon the same way.
        String[] labels = NexusUtils.quote(getTaxaInfo());
        PrintWriter w = new PrintWriter(new FileWriter(file));
        try {
            w.print("#NEXUS\n\nBEGIN TAXA;\n\tDIMENSIONS NTAX=" + labels.length + ";\n\tTAXLABELS");
            for (String label : labels)
                w.print(" " + label);
            w.print(";\nEND;\n");
            if (dataMatrix != null) {
                w.print("\nBEGIN CHARACTERS;\n\tDIMENSIONS NCHAR=" + dataMatrix.m_numCharacters + ";\n");
                w.print("\tFORMAT DATATYPE=" + DATATYPE_NAMES[dataMatrix.m_datatype.value()] + " MISSING=? GAP=-");
                // SYMBOLS is written only for STANDARD, because the reader fixes the alphabet of
                // the other types.
                if (dataMatrix.m_datatype == DataType.STANDARD)
                    w.print(" SYMBOLS=\"" + dataMatrix.m_symbols + "\"");
                w.print(";\n\tMATRIX\n");
                for (int t = 0; t < dataMatrix.m_matrix.length; t++) {
                    StringBuffer row = new StringBuffer();
                    // Every negative code, whether it was read as a gap, a missing state or an
                    // ambiguity, is written as '-', which reads back as -1.
                    for (short code : dataMatrix.m_matrix[t])
                        row.append(code < 0 ? '-' : dataMatrix.m_symbols.charAt(code));
                    // Row t goes under label t, so m_matrix must hold one row per taxon in taxa
                    // order.
                    w.print("\t" + labels[t] + "\t" + row + "\n");
                }
                w.print("\t;\nEND;\n");
            }
            if (!trees.isEmpty()) {
                // TRANSLATE maps the 1-based numbers to labels, matching the numbers that
                // readNewick writes into each newick.
                w.print("\nBEGIN TREES;\n\tTRANSLATE\n");
                for (int i = 0; i < labels.length; i++)
                    w.print("\t\t" + (i + 1) + " " + labels[i] + (i < labels.length - 1 ? ",\n" : ";\n"));
                // A trailing ';' is stripped before one is appended, so it is not doubled; [&U] is
                // a bracketed comment, which the reader skips.
                for (Tree tree : trees)
                    w.print("\tTREE " + NexusUtils.quote(tree.m_name) + " = [&U] " + tree.m_newick.replaceAll(";\\s*$", "") + ";\n");
                w.print("END;\n");
            }
        } finally {
            // Closing in finally releases the file even when a write throws.
            w.close();
        }
    }

    // ----------------------------------------------------------------- blocks

    private void readTaxa() throws Exception
    {
        String cmd;
        // Commands other than TAXLABELS, DIMENSIONS among them, are skipped, so NTAX is never
        // checked against the labels.
        while (!isBlockEnd(cmd = nextCommand("TAXA block"))) {
            if (cmd.equalsIgnoreCase("TAXLABELS")) {
                // Each token up to ';' is one label, quoted ones included; a duplicate label is
                // kept, and taxonNumber later resolves it to its first position.
                for (String label = expectWord("taxon label"); !label.equals(";"); label = expectWord("taxon label"))
                    taxa.add(label);
            } else
                skipCommand("TAXA block");
        }
    }

    private void readCharacters() throws Exception
    {
        // -1 marks NCHAR as not yet given.
        int nchar = -1;
        // Defaults: STANDARD with symbols 01, '?' for missing and '-' for gap.
        String datatype = "STANDARD";
        String symbols = null;
        char missing = '?';
        char gap = '-';
        boolean interleave = false;
        String cmd;
        while (!isBlockEnd(cmd = nextCommand("DATA block"))) {
            if (cmd.equalsIgnoreCase("DIMENSIONS") || cmd.equalsIgnoreCase("FORMAT")) {
                // DIMENSIONS and FORMAT are read alike, as bare flags or key=value pairs up to
                // ';', so NCHAR is taken from either; values of unknown keys such as NTAX are read
                // and dropped.
                for (String key = expectWord(cmd); !key.equals(";"); key = expectWord(cmd)) {
                    if (key.equalsIgnoreCase("INTERLEAVE")) {
                        interleave = true;
                        continue;
                    }
                    // peek looks ahead without consuming, so a bare flag does not swallow the next
                    // key.
                    if (!peek("="))
                        continue;
                    expect("=", "after " + key);
                    String value = expectWord("value of " + key);
                    if (key.equalsIgnoreCase("NCHAR"))
                        nchar = parseCount(value, "NCHAR");
                    else if (key.equalsIgnoreCase("DATATYPE"))
                        datatype = value.toUpperCase();
                    else if (key.equalsIgnoreCase("SYMBOLS"))
                        symbols = value.replaceAll("\\s", "").toUpperCase();
                    else if (key.equalsIgnoreCase("MISSING"))
                        missing = value.charAt(0);
                    else if (key.equalsIgnoreCase("GAP"))
                        gap = value.charAt(0);
                }
            } else if (cmd.equalsIgnoreCase("MATRIX")) {
                // FORMAT and DIMENSIONS may come in either order, but both must precede MATRIX.
                if (nchar < 0)
                    throw new Exception("NCHAR must be given in DIMENSIONS before MATRIX");
                // A later MATRIX replaces the dataMatrix of an earlier one.
                readMatrix(nchar, datatype, symbols, missing, gap, interleave);
            } else
                skipCommand("DATA block");
        }
    }

    private void readMatrix(int nchar, String datatype, String symbols, char missing, char gap, boolean interleave)
            throws Exception
    {
        DataType type;
        String ambiguity = "";
        // The named types use their fixed alphabets; NUCLEOTIDE is read as DNA, and STANDARD uses
        // SYMBOLS or falls back to 0 and 1.
        if (datatype.equals("DNA") || datatype.equals("NUCLEOTIDE")) {
            type = DataType.DNA;
            symbols = DNA;
            ambiguity = NUCLEOTIDE_AMBIGUITY;
        } else if (datatype.equals("RNA")) {
            type = DataType.RNA;
            symbols = RNA;
            ambiguity = NUCLEOTIDE_AMBIGUITY;
        } else if (datatype.equals("PROTEIN")) {
            type = DataType.PROTEIN;
            symbols = PROTEIN;
            ambiguity = PROTEIN_AMBIGUITY;
        } else if (datatype.equals("STANDARD")) {
            type = DataType.STANDARD;
            if (symbols == null)
                symbols = "01";
        } else
            throw new Exception("unknown DATATYPE " + datatype);

        // Insertion order lets taxa, when there is no TAXA block, take the order of the MATRIX
        // rows; a name met again continues its row, which is how interleaved blocks are joined.
        Map<String, StringBuffer> rows = new LinkedHashMap<String, StringBuffer>();
        while (true) {
            String name = expectWord("taxon name or ';' in MATRIX");
            if (name.equals(";"))
                break;
            StringBuffer row = rows.get(name);
            if (row == null)
                rows.put(name, row = new StringBuffer());
            int start = row.length();
            // Reads states until the row holds nchar; interleaved, a line end ends this segment
            // once it gave one state, so a name alone on a line continues on the next.
            while (row.length() < nchar) {
                char c = nextMatrixChar(interleave);
                if (c == '\n' && interleave && row.length() > start)
                    break;
                // A ';' or the end of the text before nchar states means a short row; e.g. NCHAR=5
                // with the row ACG; fails with 3 of 5.
                if (c == ';' || c == 0)
                    throw new Exception("matrix row for taxon " + name + " has " + row.length()
                            + " characters, expected " + nchar);
                if (c != '\n')
                    row.append(c);
            }
        }
        // Without a TAXA block the row names become the taxa, in the order first seen.
        if (taxa.isEmpty())
            taxa.addAll(rows.keySet());
        short[][] matrix = new short[taxa.size()][];
        // Every row must name a known taxon.
        for (String name : rows.keySet())
            if (!taxa.contains(name))
                throw new Exception("taxon " + name + " in MATRIX is not in the TAXA block");
        for (int t = 0; t < taxa.size(); t++) {
            StringBuffer row = rows.get(taxa.get(t));
            if (row == null)
                throw new Exception("taxon " + taxa.get(t) + " has no row in MATRIX");
            // Only an interleaved row can be short here, when a later block lacks that taxon.
            if (row.length() != nchar)
                throw new Exception("matrix row for taxon " + taxa.get(t) + " has " + row.length()
                        + " characters, expected " + nchar);
            matrix[t] = new short[nchar];
            for (int i = 0; i < nchar; i++) {
                // Upper-casing lets lower-case states match, e.g. 'a' in DNA gives code 0;
                // STANDARD symbols were upper-cased when read.
                char c = Character.toUpperCase(row.charAt(i));
                int code = symbols.indexOf(c);
                // Every accepted state outside the alphabet is stored as -1, so gaps, missing
                // states, ambiguities and {..} sets end up alike.
                if (code < 0 && c != missing && c != gap && c != '?' && ambiguity.indexOf(c) < 0)
                    throw new Exception("unknown character '" + row.charAt(i) + "' in MATRIX for taxon " + taxa.get(t));
                matrix[t][i] = (short) code;
            }
        }
        // Row s of lookup holds only s, e.g. DNA gets {0},{1},{2},{3}.
        short[][] lookup = new short[symbols.length()][];
        for (short s = 0; s < lookup.length; s++)
            lookup[s] = new short[] { s };
        dataMatrix = new DataMatrix(type, symbols.length(), nchar, symbols, lookup, matrix);
    }

    private void readTrees() throws Exception
    {
        // Translations apply only to trees that follow them in this block; a later TRANSLATE adds
        // keys or overrides them.
        Map<String, String> translate = new HashMap<String, String>();
        String cmd;
        while (!isBlockEnd(cmd = nextCommand("TREES block"))) {
            if (cmd.equalsIgnoreCase("TRANSLATE")) {
                // Entries are a key, then its label; commas are skipped wherever they fall.
                for (String key = expectWord("TRANSLATE key"); !key.equals(";"); key = expectWord("TRANSLATE key")) {
                    if (key.equals(","))
                        continue;
                    translate.put(key, expectWord("TRANSLATE label of " + key));
                }
            } else if (cmd.equalsIgnoreCase("TREE") || cmd.equalsIgnoreCase("UTREE")) {
                String name = expectWord("tree name");
                // A '*' before the name is skipped.
                if (name.equals("*"))
                    name = expectWord("tree name");
                expect("=", "after the name of tree " + name);
                // readNewick consumes the tree up to and including its ';'.
                trees.add(readNewick(name, translate));
            } else
                skipCommand("TREES block");
        }
    }

    /**
     * Rebuilds the newick from tokens, replacing leaf labels with taxon numbers and dropping
     * internal labels; with taxa a,b,c, (a:1,(b,c)x:2); becomes (1:1,(2,3):2);.
     */
    private Tree readNewick(String name, Map<String, String> translate) throws Exception
    {
        StringBuffer newick = new StringBuffer();
        List<Integer> leaves = new ArrayList<Integer>();
        // Starting as '(' lets a single-leaf tree such as a; count a as a leaf.
        String previous = "(";
        for (String token = expectWord("newick of tree " + name); !token.equals(";"); token = expectWord("newick of tree " + name)) {
            if (token.equals("(") || token.equals(")") || token.equals(",")) {
                newick.append(token);
            } else if (token.equals(":")) {
                newick.append(':').append(expectWord("branch length in tree " + name));
            } else if (previous.equals("(") || previous.equals(",")) {
                // A TRANSLATE key is first mapped to its label, which taxonNumber then resolves.
                int number = taxonNumber(translate.containsKey(token) ? translate.get(token) : token);
                if (number < 1)
                    throw new Exception("tree " + name + " names taxon " + token + " that is not in the taxa list");
                leaves.add(number);
                newick.append(number);
            }
            previous = token;
        }
        newick.append(';');
        int[] leafSet = new int[leaves.size()];
        for (int i = 0; i < leafSet.length; i++)
            leafSet[i] = leaves.get(i);
        // NaN leaves the tree unscored; leafSet lists leaves left to right.
        return new Tree(name, newick.toString(), Double.NaN, leafSet);
    }

    private int taxonNumber(String label)
    {
        // Gives the label's 1-based position, or 0 when absent; an all-digit label not in the list
        // counts as the number itself, so with five taxa 3 gives 3 and 7 gives 0.
        int index = taxa.indexOf(label) + 1;
        if (index == 0 && label.matches("\\d+") && Integer.parseInt(label) <= taxa.size())
            index = Integer.parseInt(label);
        return index;
    }

    // ----------------------------------------------------------------- tokens

    private boolean isBlockEnd(String cmd)
    {
        // On END or ENDBLOCK it also consumes the text up to and including the next ';', or to the
        // end when there is none.
        if (!cmd.equalsIgnoreCase("END") && !cmd.equalsIgnoreCase("ENDBLOCK"))
            return false;
        int semicolon = text.indexOf(';', pos);
        pos = semicolon < 0 ? text.length() : semicolon + 1;
        return true;
    }

    private String nextCommand(String where) throws Exception
    {
        // Empty commands made by stray ';' are skipped.
        String cmd = next();
        while (";".equals(cmd))
            cmd = next();
        if (cmd == null)
            throw new Exception("the file ends inside the " + where + ": END; is missing");
        return cmd;
    }

    private void skipCommand(String where) throws Exception
    {
        // Consumes tokens up to and including the ';' that ends the command.
        for (String token = next(); !";".equals(token); token = next())
            if (token == null)
                throw new Exception("the file ends inside the " + where + ": END; is missing");
    }

    private String expectWord(String what) throws Exception
    {
        String token = next();
        if (token == null)
            throw new Exception("the file ends where the " + what + " was expected");
        return token;
    }

    private void expect(String expected, String where) throws Exception
    {
        String token = next();
        if (!expected.equals(token))
            throw new Exception("expected '" + expected + "' " + where + " but found '" + token + "'");
    }

    private boolean peek(String expected)
    {
        // Restoring pos lets the caller see the token without consuming it.
        int saved = pos;
        String token = next();
        pos = saved;
        return expected.equals(token);
    }

    /** Skips blanks and [comments]. */
    private void skipSpace(boolean stopAtNewline)
    {
        // With stopAtNewline it stops at '\n', so nextMatrixChar can report interleaved line ends;
        // comments are skipped either way.
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '[') {
                // Brackets nest, so [a [b] c] ends only at the last ']'; an unclosed comment runs
                // to the end of the text.
                int depth = 0;
                do {
                    c = text.charAt(pos++);
                    depth += c == '[' ? 1 : c == ']' ? -1 : 0;
                } while (depth > 0 && pos < text.length());
            } else if (Character.isWhitespace(c) && !(stopAtNewline && c == '\n'))
                pos++;
            else
                return;
        }
    }

    /** @return the next word, quoted label or punctuation mark; null at the end */
    private String next()
    {
        skipSpace(false);
        if (pos >= text.length())
            return null;
        char c = text.charAt(pos);
        // Either quote character opens a label and the same one closes it; inside single quotes ''
        // stands for one quote, so 'it''s' gives it's, returned without the quotes.
        if (c == '\'' || c == '"') {
            StringBuffer sb = new StringBuffer();
            pos++;
            while (pos < text.length()) {
                char d = text.charAt(pos++);
                if (d == c) {
                    if (c == '\'' && pos < text.length() && text.charAt(pos) == '\'')
                        pos++;
                    else
                        break;
                }
                sb.append(d);
            }
            return sb.toString();
        }
        // Single-character marks; brackets never reach here, because skipSpace has consumed them.
        if ("(),;:=".indexOf(c) >= 0) {
            pos++;
            return String.valueOf(c);
        }
        // A word stops at a blank, a mark, a bracket or a quote, so a:0.1 splits into a, : and
        // 0.1.
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "(),;:=[]'\"".indexOf(text.charAt(pos)) < 0)
            pos++;
        return text.substring(start, pos);
    }

    /**
     * @return the next state of a matrix row; a polymorphic {..} or (..) as '?', '\n' at a line
     *         end when interleaved, 0 at the end of the text
     */
    private char nextMatrixChar(boolean interleave)
    {
        skipSpace(interleave);
        if (pos >= text.length())
            return 0;
        char c = text.charAt(pos++);
        // A set such as {AG} or (AG) counts as one state and comes back as '?'; an unclosed set
        // consumes the rest of the text.
        if (c == '{' || c == '(') {
            int close = text.indexOf(c == '{' ? '}' : ')', pos);
            pos = close < 0 ? text.length() : close + 1;
            return '?';
        }
        return c;
    }

    /**
     * A malformed count becomes an Exception naming the key, e.g. NCHAR=abc gives "NCHAR must be a
     * number, not abc".
     */
    private static int parseCount(String value, String key) throws Exception
    {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new Exception(key + " must be a number, not " + value);
        }
    }
}
