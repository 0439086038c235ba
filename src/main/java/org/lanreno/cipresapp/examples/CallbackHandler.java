/*
 * Shows service status reports in a scrolling text window: update takes each ServiceStatus an
 * Observable sends, formats it by its status code, and appends it as a new line, ignoring any
 * other argument.
 */
package org.lanreno.cipresapp.examples;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.helpers.ServiceStatus;

public class CallbackHandler extends JFrame implements Observer
{
    
	/** serialVersionUID */
	private static final long serialVersionUID = -2493561267597738757L;

	/**
	 * The one text area every status line goes into; the constructor puts it in the scroll pane's
	 * viewport.
	 */
	JTextArea text = new JTextArea();

    CallbackHandler() {
        setSize(450,250);
	setTitle("Service Output");
        text.setBackground(SystemColor.controlLtHighlight);
	text.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setPreferredSize(new Dimension(450,250));
        scrollPane.setRequestFocusEnabled(true);
            scrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

             scrollPane.getViewport().add(text, null);
     getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));       
     getContentPane().add(scrollPane);
    }

    public void update(Observable o, Object arg) {
	// cast status into ServiceStatus object
	if(arg instanceof ServiceStatus) {
	    ServiceStatus stat = (ServiceStatus) arg;
	    String prefix = "";
	    String message;
	    // statuses 3 and 2 set a prefix and fall through to the text of 1/4 and 5
	    switch(stat.getStatus()) {
	    case 3:
        	    prefix ="TERMINATED: ";
	    case 1:
	    case 4:
		// Statuses 3, 1 and 4 cast their data to String, so other data would throw
		// ClassCastException here.
		message = (String)stat.getData();
		break;
	    case 2:
        	    prefix ="TERMINATED. FINAL TREE = ";
	    case 5:
		// Statuses 2 and 5 expect a Tree, rendered as text by TreeWrapper.asString.
		message = TreeWrapper.asString((Tree)stat.getData());
		break;
	    default:
		// An unknown code still appends a line, holding only the newline.
		message = "";
		break;
	    }		    
            // The newline goes before the message, so the text area's first line stays empty.
            text.setText(text.getText() + "\n" + prefix + message);
	}	
    }
}
