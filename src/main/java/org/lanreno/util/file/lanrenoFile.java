package org.lanreno.util.file;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A text file that can be filled from and read into a String, and the dialogs that choose one.
 */
public class lanrenoFile extends File
{
    private static final long serialVersionUID = 1L;

    public lanrenoFile(String path)
    {
        super(path);
    }

    /** Writes the text to this file, replacing what it held. */
    public void fillFromString(String text) throws Exception
    {
        Writer w = new FileWriter(this);
        try {
            w.write(text);
        } finally {
            w.close();
        }
    }

    /** @return the file's text, every line ended by "\n" */
    public String getContent() throws Exception
    {
        StringBuffer sb = new StringBuffer();
        BufferedReader r = new BufferedReader(new FileReader(this));
        try {
            for (String line = r.readLine(); line != null; line = r.readLine())
                sb.append(line).append("\n");
        } finally {
            r.close();
        }
        return sb.toString();
    }

    /** @return the file chosen in an open dialog, or null on cancel */
    public static File chooseFile(String[] exts, String dir, Component parent)
    {
        JFileChooser fc = chooser(exts, dir);
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        return fc.getSelectedFile();
    }

    /** @return the file chosen in a save dialog, or null on cancel or a refused overwrite */
    public static File saveFile(String[] exts, String dir, Component parent, boolean askOverwrite, String title)
    {
        JFileChooser fc = chooser(exts, dir);
        fc.setDialogTitle(title);
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        File f = fc.getSelectedFile();
        if (askOverwrite && f.exists()
                && JOptionPane.showConfirmDialog(parent, "The file " + f.getAbsolutePath() + " already exists. OK to overwrite?",
                        title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return null;
        return f;
    }

    private static JFileChooser chooser(String[] exts, String dir)
    {
        JFileChooser fc = new JFileChooser();
        if (dir != null)
            fc.setCurrentDirectory(new File(dir));
        if (exts != null && exts.length > 0)
            fc.setFileFilter(new FileNameExtensionFilter(String.join(", ", exts), exts));
        return fc;
    }
}
