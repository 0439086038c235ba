package org.lanreno.cipresapp.main;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A borderless window that shows an image, from the class path or a file, for a while; its
 * creator disposes it.
 */
public class SplashWindow extends JWindow
{
    private static final long serialVersionUID = 1L;

    public SplashWindow(String image, Frame owner, int millis)
    {
        super(owner);
        URL url = SplashWindow.class.getClassLoader().getResource(image);
        getContentPane().add(new JLabel(url != null ? new ImageIcon(url) : new ImageIcon(image)), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        Timer timer = new Timer(millis, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // hidden, not disposed: a dispose here would drop the owner's own dispose request
                // from the event queue and leave its caller waiting
                setVisible(false);
            }
        });
        timer.setRepeats(false);
        timer.start();
        setVisible(true);
    }
}
