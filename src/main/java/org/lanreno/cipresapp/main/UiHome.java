/*
 * Main frame that turns menu choices into named commands for a UiHomeController. The constructors
 * set whether configuration is still required; ctorHelper then creates the model and controller
 * before jbInit, because jbInit already sends a StartService command when configuration is not
 * required. jbInit builds the Tools and Help menus, wires each item to one of the synchronized
 * cmdEventHandler overloads, shows the frame, and only afterwards are command-line arguments
 * replayed through the controller. Status windows are kept in hashTabStatuswindows keyed by tool
 * name. The protected methods update the script menu state, swap the tool in the centre of the
 * content pane, and close or clear those status windows.
 */
package org.lanreno.cipresapp.main;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.apache.log4j.Logger;
import org.lanreno.cipresapp.util.MultiLineDialogBox;
import org.lanreno.guigen.StatusWindow;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;

/**
 * Main user interface for the Phylogeny application.
 * 
 */
public class UiHome extends JFrame
{
    /**
     * JFrame is Serializable, so a fixed id keeps serialized forms compatible when fields change.
     */
    private static final long serialVersionUID = 2014991450460874143L;

    static Logger logger = LanrenoLogger.getLogger(UiHome.class.getName());
    /**
     * Built in ctorHelper with this frame and the model; every cmdEventHandler overload forwards
     * its command here.
     */
    UiHomeController controller;
    UiHomeModel model;
    /**
     * True only through the no-argument constructor. It must be set before jbInit runs: it
     * disables the Session Script menu and the optional tool items, and stops the startup
     * StartService command from being sent.
     */
    private boolean configurationRequired = false;
    /**
     * Maps a tool name to its StatusWindow; closeTab looks entries up by tab title, so titles and
     * names must match. Hashtable rejects null keys and values with a NullPointerException.
     */
    private Hashtable hashTabStatuswindows;

    // ///////////////////////////////////////////////////////////////////////
    // GUI Components
    // ///////////////////////////////////////////////////////////////////////
    JPanel contentPane;
    /**
     * Kept as a field so showAnalysisToolgetStatusWindow can ask it which component holds the
     * CENTER slot.
     */
    BorderLayout borderLayout1 = new BorderLayout();

    JTabbedPane jTabbedPaneActiveTools = new JTabbedPane(JTabbedPane.BOTTOM);

    Border border1;
    JMenuBar jMenuBar1 = new JMenuBar();
    /**
     * One item instance is reused; adding it to each new popup moves it out of the previous popup,
     * since a Swing component has one parent.
     */
    JMenuItem mnuPopupClose = new JMenuItem("Close");
    JMenuItem mnuPopupHelp = new JMenuItem("Help");
    JMenu mnuTools = new JMenu("Tools");
    JMenuItem mnuToolsRecursiveIterativeDCM3 = new JMenuItem("Recursive-Iterative DCM3");
    JMenu mnuSessionScript = new JMenu("Session Script");
    JMenuItem mnuSessionScriptLaunch = new JMenuItem("Launch...");
    JMenuItem mnuSessionScriptStart = new JMenuItem("Start Recording");
    JMenuItem mnuSessionScriptEnd = new JMenuItem("End Recording");
    JMenuItem mnuToolsSetUserLocalSettings = new JMenuItem("Set Preferences");
    JMenuItem mnuToolsClearAll = new JMenuItem("Clear All");
    JMenu mnuHelp = new JMenu("Help");
    JMenuItem mnuHelpAbout = new JMenuItem("About");
    JMenuItem mnuHelpBugRepFeatureReq = new JMenuItem("Bug Report/Feature Request");
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    /**
     * While false, the DCM3 and Clear All items get no tooltip, are never added to the Tools menu
     * and get no listeners.
     */
    boolean showTabLauncherMenuItems = false;

    /**
     * The Constructor for the main frame.
     * @param args - Command line arguments
     */
    public UiHome( String[] args )
    {
        // configurationRequired stays false, so the full menu is enabled and the startup tool is
        // started.
        ctorHelper( args );
    }

    /**
     * The Constructor for the main frame, when configuration is still required.
     */
    public UiHome()
    {
        // Set before ctorHelper because jbInit reads it while building the menus.
        configurationRequired = true;
        ctorHelper( null );
    }

    private void ctorHelper( String[] args )
    {
        // Lets the frame receive window events through processWindowEvent even without listeners.
        enableEvents( AWTEvent.WINDOW_EVENT_MASK );
        try
        {
            this.model = new UiHomeModel();
            this.controller = new UiHomeController( this, model );
            // Created before jbInit, which may already send StartService to the controller.
            this.hashTabStatuswindows = new Hashtable();

            jbInit();
            // Fire events from command line if passed.
            for ( int i = 0; args != null && i < args.length; i++ )
            {
                controller.execFromCmdLine( args[i] );
            }
            
            
        }
        catch ( Exception ex )
        {
            logger.error("",ex);
            // A wrapped exception's cause usually carries the more useful message, so it is shown
            // when present.
            if (ex.getCause() != null)
                MultiLineDialogBox.showDialog( ex.getCause().getMessage());
            else
                MultiLineDialogBox.showDialog(ex.getMessage());

        }
    }

    /**
     * Component initialization.
     * 
     * @exception java.lang.Exception
     */

    private void jbInit() throws Exception
    {
        // The cast works because Swing's default root pane creates a JPanel as the content pane.
        contentPane = ( JPanel ) getContentPane();
        border1 = BorderFactory.createEtchedBorder( Color.white, new Color( 148, 145, 140 ) );

        contentPane.setBorder( BorderFactory.createLineBorder( Color.black ) );
        contentPane.setLayout( borderLayout1 );

        if ( showTabLauncherMenuItems )
        {
            mnuToolsRecursiveIterativeDCM3.setToolTipText( "Utility for launching Recursive-Iterative DCM3 of Adams, Baker, Clark, and Dalton" );
            mnuToolsClearAll.setText( "Clear All" );
        }

        // force the whole thing to be gray
        jTabbedPaneActiveTools.setBackground( SystemColor.control );
        jTabbedPaneActiveTools.setFont( new java.awt.Font( "Arial", java.awt.Font.BOLD, 12 ) );

        if ( showTabLauncherMenuItems )
        {
            mnuTools.add( mnuToolsRecursiveIterativeDCM3 );
            mnuToolsRecursiveIterativeDCM3.setEnabled( !configurationRequired );
        }

        // Session scripting is disabled as a whole until configuration is done. End Recording
        // starts disabled because nothing is being recorded yet; enableStartRecord and
        // enableEndRecord later keep exactly one of Start and End enabled.
        mnuTools.add( mnuSessionScript );
        mnuSessionScript.setEnabled( !configurationRequired );
        mnuSessionScript.add( mnuSessionScriptStart );
        mnuSessionScript.add( mnuSessionScriptEnd );
        mnuSessionScript.add( mnuSessionScriptLaunch );
        mnuSessionScriptEnd.setEnabled( false );
        mnuSessionScriptEnd.setToolTipText( "End the recording of a session script" );
        mnuSessionScriptLaunch.setToolTipText( "Launch a session script file" );
        mnuSessionScriptStart.setToolTipText( "Start recording a new session script" );
        // Set Preferences is always added and never disabled here, so it stays usable while
        // configuration is required.
        mnuTools.add( mnuToolsSetUserLocalSettings );
        if ( showTabLauncherMenuItems )
        {
            mnuTools.add( mnuToolsClearAll );
            mnuToolsClearAll.setEnabled( !configurationRequired );
        }

        mnuHelp.add( mnuHelpBugRepFeatureReq );
        mnuHelp.add( mnuHelpAbout );
        jMenuBar1.add( mnuTools );

        jMenuBar1.add( mnuHelp );
        setJMenuBar( jMenuBar1 );

        // menu button action listeners block
        // //////////////////////////////////////////////////////////////////////////////////////////////////////////
        mnuHelpAbout.addActionListener( new java.awt.event.ActionListener()
        {
            // Each listener sends a fixed command name; the controller decides what the name does.
            public void actionPerformed( ActionEvent e )
            {
                cmdEventHandler( "ShowAbout" );
            }
        } );

        if ( showTabLauncherMenuItems )
        {
            mnuToolsRecursiveIterativeDCM3.addActionListener( new java.awt.event.ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    cmdEventHandler( "StartService", "recidcm3" );
                }
            } );
        }
        mnuHelpBugRepFeatureReq.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                cmdEventHandler( "ShowBugFeaturePage" );
            }
        } );

        mnuSessionScriptStart.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                cmdEventHandler( "ScriptStartRecord" );
            }
        } );

        mnuSessionScriptEnd.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Goes through the ActionEvent overload; the source is a JMenuItem, so that
                // overload passes an empty value.
                cmdEventHandler( "ScriptEndRecord", e );
            }
        } );
        mnuSessionScriptLaunch.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                cmdEventHandler( "ScriptLaunch", e );
            }
        } );
        mnuToolsSetUserLocalSettings.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                cmdEventHandler( "ShowSetPrefs" );
            }
        } );
        if ( showTabLauncherMenuItems )
        {
            mnuToolsClearAll.addActionListener( new java.awt.event.ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    cmdEventHandler( "ClearAll" );
                }
            } );
        }

        // popup menu listeners
        mnuPopupClose.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // getSelectedIndex returns -1 when no tab is selected, and that value is passed on
                // to the controller unchanged.
                int cindex = jTabbedPaneActiveTools.getSelectedIndex();
                cmdEventHandler( "CloseTab", cindex );
            }
        } );

        mnuPopupHelp.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
            }
        } );

        // listener for creating popup menu
        jTabbedPaneActiveTools.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                // The exact comparison means a right-click with Shift or Ctrl held does not open
                // the menu.
                if ( e.getModifiers() == InputEvent.BUTTON3_MASK ) // right mouse button
                {
                    // A new popup is built on each qualifying press, holding only the Close item.
                    JPopupMenu popup = new JPopupMenu();
                    popup.add( mnuPopupClose );
                    popup.show( e.getComponent(), e.getX(), e.getY() );
                }
            }
        } );

        // One analysis tool should always be available
        if ( !configurationRequired )
        {
            // Starts the default tool at startup through the String overload, so a failure is
            // logged and shown in a dialog instead of being thrown.
            cmdEventHandler( "StartService", "recidcm3" );
        }

        // Exit the Application
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        // JFrame fires window listeners before it applies EXIT_ON_CLOSE, so this handler deletes
        // temp.nex under the application root and exits first. File.delete simply returns false
        // when the file is absent.
        this.addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                new File( Config.getInstance().getAppRoot() + Config.getInstance().getSlash() + "temp.nex" ).delete();
                System.exit( 0 );

            }
        } );

        this.pack();
        // After pack, a height under 200 pixels (for example with nothing placed yet) is replaced
        // by a fixed 1024 by 700 size.
        if (getSize().height<200) 
        {
        		setSize( new Dimension(1024,700) );
        }
        setTitle( "LANRENO" );
        // The frame becomes visible inside construction, before ctorHelper replays command-line
        // arguments.
        setVisible( true );
    }

    // /////////////////////////////////////////////////////////////////////
    //  events from GUI controls
    // /////////////////////////////////////////////////////////////////////
    private synchronized void cmdEventHandler( String action )
    {

        // All four overloads are synchronized on the frame, so commands arriving from different
        // threads reach the controller one at a time. Errors are logged and shown, never thrown to
        // the caller.
        try
        {
            controller.execute( action );
        }
        catch ( Exception ex )
        {
            logger.error("",ex);
            if (ex.getCause() != null)
                MultiLineDialogBox.showDialog( ex.getCause().getMessage());
            else
                MultiLineDialogBox.showDialog(ex.getMessage());

        }
    }

    private synchronized void cmdEventHandler( String action, ActionEvent args )
    {
        try
        {
            // The class name is compared exactly, so subclasses of JComboBox or JTextField take
            // the else branch. A combo box with no selection makes getSelectedItem return null,
            // and the NullPointerException is caught and shown below.
            String c = args.getSource().getClass().getName();
            if ( c.equalsIgnoreCase( "javax.swing.JComboBox" ) )
            {
                JComboBox myJComboBox = ( JComboBox ) args.getSource();
                controller.execute( action, myJComboBox.getSelectedItem().toString() );
            }
            else if ( c.equalsIgnoreCase( "javax.swing.JTextField" ) )
            {
                JTextField myTxtField = ( JTextField ) args.getSource();
                controller.execute( action, myTxtField.getText() );
            }

            else
            // if it isn't one of these types, assume we don't need to pull any
            // information out. Most commands fall in this category.
            {
                controller.execute( action, "" );
            }
        }
        catch ( Exception ex )
        {
            logger.error("",ex);
            if (ex.getCause() != null)
                MultiLineDialogBox.showDialog( ex.getCause().getMessage());
            else
                MultiLineDialogBox.showDialog(ex.getMessage());

        }
    }

    private synchronized void cmdEventHandler( String action, String value )
    {
        try
        {
            // Used for commands that carry a name, such as StartService with recidcm3.
            controller.execute( action, value );
        }
        catch ( Exception ex )
        {
            logger.error("",ex);
            if (ex.getCause() != null)
                MultiLineDialogBox.showDialog( ex.getCause().getMessage());
            else
                MultiLineDialogBox.showDialog(ex.getMessage());

        }
    }

    private synchronized void cmdEventHandler( String action, int value )
    {
        try
        {
            // Used for tab indexes, such as CloseTab with the selected index.
            controller.execute( action, value );
        }
        catch ( Exception ex )
        {
            logger.error("",ex);
            if (ex.getCause() != null)
                MultiLineDialogBox.showDialog( ex.getCause().getMessage());
            else
                MultiLineDialogBox.showDialog(ex.getMessage());

        }
    }

    protected void closeTab( int tabIndex )
    {
        // The title is read by index before the tab is removed, so the map entry is removed first.
        // If no window is stored under that title, s is null and dispose throws; a bad index
        // throws from getTitleAt.
        StatusWindow s = ( StatusWindow ) hashTabStatuswindows.get( jTabbedPaneActiveTools.getTitleAt( tabIndex ) );
        s.dispose();
        hashTabStatuswindows.remove( jTabbedPaneActiveTools.getTitleAt( tabIndex ) );
        jTabbedPaneActiveTools.remove( tabIndex );
    }

    protected void enableStartRecord()
    {
        // Called when recording can start: only Start Recording is enabled.
        mnuSessionScriptStart.setEnabled( true );
        mnuSessionScriptEnd.setEnabled( false );
    }

    protected void enableEndRecord()
    {
        // Called while recording: only End Recording is enabled.
        mnuSessionScriptStart.setEnabled( false );
        mnuSessionScriptEnd.setEnabled( true );
    }

    protected void enableScripting( boolean enable )
    {
        // Switches the whole Session Script submenu, items included.
        mnuSessionScript.setEnabled( enable );

    }

    protected StatusWindow showAnalysisToolgetStatusWindow( Component ToolUI, String ToolName )
    {
        // One tool stands in the centre: the one there before is taken out, else it keeps its
        // place under the new one and gets its clicks.
        Component oldTool = borderLayout1.getLayoutComponent( BorderLayout.CENTER );
        if ( oldTool != null )
        {
            contentPane.remove( oldTool );
        }
        // revalidate is needed so the layout recomputes after the component swap; without it the
        // new tool may not appear until the next resize.
        contentPane.add( ToolUI, BorderLayout.CENTER );
        contentPane.revalidate();

        StatusWindow statusWindow = new StatusWindow( ToolName );
        // put replaces any earlier window stored under the same tool name.
        hashTabStatuswindows.put( ToolName, statusWindow );
        return statusWindow;
    }

    protected void RemoveAllAnalysisTools()
    {
        // Removes all tabs, then disposes every stored status window and empties the map, so later
        // lookups by name find nothing.
        jTabbedPaneActiveTools.removeAll();
        for ( Object s : hashTabStatuswindows.values() )
            ( ( StatusWindow ) s ).dispose();
        hashTabStatuswindows.clear();

    }
}
