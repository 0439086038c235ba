/*
 * Modal-less About dialog that stacks a title label, a version label and a scrollless text area
 * holding the licence text above a single Ok button. The constructor enables window events and
 * builds the component tree in jbInit; both the window close box (through processWindowEvent) and
 * the Ok button (through actionPerformed) end in cancel, which disposes the dialog. Any failure
 * while building is logged rather than thrown, so the caller still gets a dialog object.
 */
package org.lanreno.cipresapp.main;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.lanreno.util.LanrenoLogger;

/**
 * Main class for the About Box dialog.
 */
public class AboutBox extends JDialog implements ActionListener
{
    /**
     * JDialog is Serializable through Component, so a fixed id keeps serialized forms compatible
     * when fields change.
     */
    private static final long serialVersionUID = 1049747947964477122L;

    /**
     * Static, so one logger serves every instance; the constructor uses it to record failures from
     * jbInit.
     */
    static Logger logger = LanrenoLogger.getLogger(AboutBox.class.getName());

    // Set default values
    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    JPanel insetsPanel1 = new JPanel();
    JPanel insetsPanel2 = new JPanel();
    JPanel insetsPanel3 = new JPanel();
    JButton button1 = new JButton();
    JLabel imageLabel = new JLabel();
    JLabel label1 = new JLabel();
    JLabel label2 = new JLabel();
    JLabel label4 = new JLabel();
    ImageIcon image1 = new ImageIcon();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    /**
     * One FlowLayout instance is set on both insetsPanel1 and insetsPanel2 in jbInit, so changing
     * its alignment or gaps changes both panels.
     */
    FlowLayout flowLayout1 = new FlowLayout();

    /**
     * Shown in jTextArea1; the embedded newlines are the only line breaks, because jbInit turns on
     * word-wrap style but not line wrapping, and word style only takes effect when line wrapping
     * is on.
     */
    String copyright = "Copyright 2004  The Trustees of the Sample Foundation on behalf of the\n" +
            "Sample Computing Lab All Rights Reserved\n"
            + "\n"
            + "Permission to use, copy, modify and distribute any part of this LANRENO\n"
            + " software for educational, research and non-profit purposes, without fee, and\n"
            + " without a written agreement is hereby granted, provided that the above\n"
            + " copyright notice, this paragraph and the following three paragraphs appear\n"
            + " in all copies.\n"
            + "\n"
            + "Those desiring to incorporate this LANRENO into commercial products or use\n"
            + " for commercial purposes should contact the Technology Transfer and\n"
            + " Intellectual Property Services, Sample Foundation, 100\n"
            + " Example Road, Mail Code 0000, Exampleville, XX 00000-0000, Ph: (555) 555-0100,\n"
            + " FAX: (555) 555-0199, E-MAIL: licensing@sample-foundation.example.\n"
            + "\n"
            + "IN NO EVENT SHALL THE SAMPLE FOUNDATION BE LIABLE TO ANY PARTY FOR\n"
            + " DIRECT, INDIRECT, SPECIAL, INCIDENTAL, OR CONSEQUENTIAL DAMAGES, INCLUDING\n"
            + " LOST PROFITS, ARISING OUT OF THE USE OF THIS LANRENO, EVEN IF THE SAMPLE\n"
            + " FOUNDATION HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n"
            + "\n"
            + "THE LANRENO PROVIDED HEREIN IS ON AN 'AS IS' BASIS, AND THE SAMPLE\n"
            + " FOUNDATION HAS NO OBLIGATION TO PROVIDE MAINTENANCE, SUPPORT, UPDATES,\n"
            + " ENHANCEMENTS, OR MODIFICATIONS.  THE SAMPLE FOUNDATION MAKES NO\n"
            + " REPRESENTATIONS AND EXTENDS NO WARRANTIES OF ANY KIND, EITHER IMPLIED OR\n"
            + " EXPRESS, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF\n"
            + " MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE, OR THAT THE USE OF THE\n"
            + " LANRENO WILL NOT INFRINGE ANY PATENT, TRADEMARK OR OTHER RIGHTS.";

    /**
     * Text for label4; the grid constraints give label4 an internal padding of 268 by 15 pixels,
     * so it reserves that space beside the text area whatever this holds.
     */
    String comments = "";
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JTextArea jTextArea1 = new JTextArea();

    /**
     * enableEvents makes processWindowEvent receive window events even with no WindowListener
     * registered. A failure in jbInit is logged and swallowed, leaving a dialog that may be only
     * partly built.
     */
    public AboutBox(Frame parent)
    {
        super(parent);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
    }

    public AboutBox()
    {
        // A null owner is allowed for JDialog; Swing then gives the dialog a shared hidden owner
        // frame.
        this(null);
    }

    private void jbInit() throws Exception
    {
        // Builds the tree: panel2 (text side) goes NORTH and insetsPanel1 (Ok button) goes SOUTH
        // of panel1, which becomes the content pane's child; insetsPanel3 sits in panel2's CENTER
        // with imageLabel's panel on the WEST.
        setTitle("About LANRENO");

        panel1.setLayout(borderLayout1);
        panel2.setLayout(borderLayout2);
        insetsPanel1.setLayout(flowLayout1);
        insetsPanel2.setLayout(flowLayout1);
        insetsPanel2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        label1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
        label1.setText("LANRENO");
        label2.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
        label2.setText("Version Change me!!! in org/lanreno/util/Config.java");
        label4.setText(comments);
        insetsPanel3.setLayout(gridBagLayout1);
        // The 60 pixel left inset pushes the labels and text away from the image column on the
        // left.
        insetsPanel3.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
        insetsPanel3.setMinimumSize(new Dimension(609, 276));
        button1.setText("Ok");
        button1.addActionListener(this);

        jTextArea1.setBackground(SystemColor.inactiveCaptionText);
        jTextArea1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        jTextArea1.setText(copyright);
        jTextArea1.setWrapStyleWord(true);

        panel1.setMinimumSize(new Dimension(525, 550));
        panel1.setPreferredSize(new Dimension(525, 550));
        panel1.setRequestFocusEnabled(true);
        panel2.setMinimumSize(new Dimension(671, 276));
        insetsPanel2.add(imageLabel, null);
        panel1.add(insetsPanel1, BorderLayout.SOUTH);
        insetsPanel1.add(button1, null);
        panel2.add(insetsPanel3, BorderLayout.CENTER);
        panel2.add(insetsPanel2, BorderLayout.WEST);
        this.getContentPane().add(panel1, null);
        
        // Grid placement: label1 at column 1 row 1, label2 at column 1 row 2, jTextArea1 from
        // column 0 row 3 spanning two columns and two rows, label4 at column 2 row 3.
        insetsPanel3.add(label4, new GridBagConstraints(2, 3, 1, 1, 0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 268, 15));
        insetsPanel3.add(label1, new GridBagConstraints(1, 1, 1, 1, 0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 0, 0, 0), 0, 0));
        // The ipadx of -74 makes the text area 74 pixels narrower than its preferred width and the
        // ipady of 128 adds 128 pixels of height.
        insetsPanel3.add(jTextArea1, new GridBagConstraints(0, 3, 2, 2, 0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 0, 0, 0), -74, 128));
        insetsPanel3.add(label2, new GridBagConstraints(1, 2, 1, 1, 0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(20, 0, 0, 0), 0, 0));
        panel1.add(panel2, BorderLayout.NORTH);
        setResizable(true);
    }

    protected void processWindowEvent(WindowEvent e)
    {
        // Disposing before passing the event on means the close box and the Ok button tear the
        // dialog down the same way; super still handles the event afterwards.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            cancel();
        }
        super.processWindowEvent(e);
    }

    void cancel()
    {
        // Shared exit path for the close box and the Ok button; dispose releases the native window
        // resources.
        dispose();
    }

    /**
     * Close the dialog on a button event.
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e)
    {
        // Checks the source so that only button1 closes the dialog, even if this listener is added
        // to other components.
        if (e.getSource() == button1)
        {
            cancel();
        }
    }
}
