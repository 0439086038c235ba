package org.lanreno.cipresapp.util;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * The program's colours.
 */
public class LookFeel
{
    /** Sets the colours through UIManager, over the current look and feel's defaults. */
    public static void setColorScheme()
    {
        Color background = new Color(236, 233, 216);
        UIManager.put("Panel.background", background);
        UIManager.put("OptionPane.background", background);
        UIManager.put("MenuBar.background", background);
        UIManager.put("TabbedPane.selected", new Color(212, 208, 200));
        UIManager.put("TextArea.background", Color.white);
    }
}
