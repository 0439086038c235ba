package org.lanreno.util.file;

import javax.swing.JFileChooser;

/**
 * The application's file chooser.
 */
public class FileChooser extends JFileChooser
{
    private static final long serialVersionUID = 1L;
}
