/*
 * Checks that a LANRENO window built with no arguments has Tools and Help menus and that the panel
 * in the CENTER of its content pane offers the expected services. Items from every combo box in
 * that panel are pooled, so each service name may come from any of its lists. The window is
 * disposed in finally, even when an assertion fails.
 */
package org.lanreno.cipresapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Test;
import org.lanreno.testutil.Gui;

public class UiHomeTest
{
    @Test
    public void windowComesUpWithTheRecidcm3PanelListingTheRegisteredServices() throws Exception
    {
        Gui.startServices();
        UiHome home = new UiHome(new String[0]);
        try {
            assertEquals("LANRENO", home.getTitle());
            assertEquals("Tools", home.jMenuBar1.getMenu(0).getText());
            assertEquals("Help", home.jMenuBar1.getMenu(1).getText());
            Container center = (Container) ((BorderLayout) home.contentPane.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            List<Object> items = new ArrayList<Object>();
            for (JComboBox list : Gui.find(center, JComboBox.class))
                for (int i = 0; i < list.getItemCount(); i++)
                    items.add(list.getItemAt(i));
            assertTrue(items.toString(), items.contains("paup.TreeInfer"));
            assertTrue(items.contains("paup.TreeImprove"));
            assertTrue(items.contains("dcm3.TreeDecompose"));
            assertTrue(items.contains("none"));
        } finally {
            home.dispose();
        }
    }
}
