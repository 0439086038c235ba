/*
 * Builds a Swing form from the top-level elements of an XML file, one labelled row per element in
 * document order, and reports the user's choice to its Observers. Each row keeps its Parameter,
 * with its text field or list, in parameters, and every input that enableInput switches in inputs.
 * Run gathers the rows in postCommands and checks the required ones unless validation is off. It
 * then posts, echoes the pairs into the commands box and disposes the dialog if one is shown;
 * Cancel posts and disposes. Registry names, stored values and display options are pushed in by
 * the setters after construction.
 */
package org.lanreno.guigen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.exolab.castor.xml.Unmarshaller;
import org.lanreno.LanrenoIDL.api1.CommandObject;
import org.lanreno.helpers.CommandObjectConvertor;
import org.lanreno.registry.RegistryGuigenWrapper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A service's input panel, built from a plain XML file of xmlgui/: <code>parameter</code>
 * elements (key, label, type text/file/choice/service, default, options, interface, none,
 * required) and <code>module</code> command rows (uiId). Its Run button posts
 * PostObject(3, the CommandObject when an adaptor is set, else the command block); Cancel posts
 * PostObject(4, null). Empty fields are left out of what it posts; module rows are always posted.
 */
public class ServiceCommandPanel extends Observable
{
    /**
     * Holds the form in the centre, the commands box on the east and the buttons on the south;
     * getServicePanel returns it as is and the dialog uses it as its content pane.
     */
    private final JPanel servicePanel = new JPanel(new BorderLayout());
    private final List<Parameter> parameters = new ArrayList<Parameter>();
    /**
     * Every component enableInput switches: each row's field or list, each Browse button and the
     * Run button, but not Cancel.
     */
    private final List<JComponent> inputs = new ArrayList<JComponent>();
    private final JButton notifyButton = new JButton("Run");
    private final JButton cancelButton = new JButton("Cancel");
    private final JTextArea commandsBox = new JTextArea(6, 40);
    private final JScrollPane commandsScroll = new JScrollPane(commandsBox);
    /**
     * Taken from the root's title attribute and used as the dialog's title and the warning's
     * title; setServiceDisplayName changes only the border, not this.
     */
    private final String title;

    private CommandObjectConvertor adaptor;
    private String defaultInFileDirectory;
    private boolean finalValidationOff = false;
    /**
     * Set only while showServicePanelAsDialog's modal dialog is open, so closeDialog does nothing
     * for a panel shown some other way.
     */
    private JDialog dialog;

    /** A field of the panel: a parameter, or a module command row (type "module"). */
    private static class Parameter
    {
        String key, label, type, iface, defaultValue;
        boolean required, allowNone;
        JTextField field;
        JComboBox combo;

        String getValue()
        {
            // A list row reads its selected item, any other row its text; a list with no selection
            // gives null, which becomes "" and so counts as empty.
            Object value = combo != null ? combo.getSelectedItem() : field.getText();
            return value == null ? "" : value.toString().trim();
        }
    }

    public ServiceCommandPanel(File xml) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        title = root.getAttribute("title");
        JPanel form = new JPanel(new GridBagLayout());
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Skips the whitespace text and comment nodes between elements, so only element
            // children make rows.
            if (!(nodes.item(i) instanceof Element))
                continue;
            Element e = (Element) nodes.item(i);
            Parameter p = new Parameter();
            boolean module = e.getTagName().equals("module");
            p.key = module ? e.getAttribute("uiId") : e.getAttribute("key");
            p.label = module ? p.key + " commands" : e.getAttribute("label");
            p.type = module ? "module" : e.getAttribute("type");
            p.iface = e.getAttribute("interface");
            p.defaultValue = e.getAttribute("default");
            // Only the exact value "true" sets these flags; a missing attribute reads as "" and so
            // as false.
            p.required = e.getAttribute("required").equals("true");
            p.allowNone = e.getAttribute("none").equals("true");
            addRow(form, p, e.getAttribute("options"));
        }
        servicePanel.add(form, BorderLayout.CENTER);
        servicePanel.setBorder(BorderFactory.createTitledBorder(title));

        commandsBox.setEditable(false);
        commandsScroll.setBorder(BorderFactory.createTitledBorder("Commands"));
        // Hidden until setShowCommandsBox(true), though postCommands and setPanelCommands fill it
        // either way.
        commandsScroll.setVisible(false);
        servicePanel.add(commandsScroll, BorderLayout.EAST);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(notifyButton);
        buttons.add(cancelButton);
        servicePanel.add(buttons, BorderLayout.SOUTH);
        notifyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                postCommands();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setChanged();
                // Observers hear of Cancel before the dialog is disposed, while it is still modal.
                notifyObservers(new PostObject(4, null));
                closeDialog();
            }
        });
        // Added last, so enableInput(false) also blocks Run while Cancel stays usable.
        inputs.add(notifyButton);
    }

    private void addRow(JPanel form, final Parameter p, String options)
    {
        GridBagConstraints c = new GridBagConstraints();
        // Uses the count of rows already added as this row's grid row, which is why p joins
        // parameters only at the end; for example, the third element gets gridy 2.
        c.gridy = parameters.size();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(p.label + (p.required ? " *" : "")), c);
        JComponent input;
        if (p.type.equals("choice") || p.type.equals("service")) {
            // Guards the empty case because "".split(",") gives one empty string, which would show
            // a blank item; "a,b" gives two items.
            p.combo = new JComboBox(options.length() > 0 ? options.split(",") : new String[0]);
            if (p.defaultValue.length() > 0)
                p.combo.setSelectedItem(p.defaultValue);
            input = p.combo;
        } else {
            // Module rows and any type other than choice or service get a text field holding the
            // default attribute, which is "" when absent.
            p.field = new JTextField(p.defaultValue, 30);
            input = p.field;
        }
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(input, c);
        inputs.add(input);
        if (p.type.equals("file")) {
            JButton browse = new JButton("Browse");
            browse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Opens in defaultInFileDirectory; while that is null the chooser starts in
                    // its own default folder.
                    JFileChooser fc = new JFileChooser(defaultInFileDirectory);
                    if (fc.showOpenDialog(servicePanel) == JFileChooser.APPROVE_OPTION)
                        p.field.setText(fc.getSelectedFile().getAbsolutePath());
                }
            });
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            form.add(browse, c);
            inputs.add(browse);
        }
        parameters.add(p);
    }

    private void postCommands()
    {
        List<String[]> params = new ArrayList<String[]>();
        List<String[]> modules = new ArrayList<String[]>();
        StringBuffer missing = new StringBuffer();
        for (Parameter p : parameters) {
            String value = p.getValue();
            // Module rows are kept even when empty, parameters only when filled; an empty required
            // parameter only adds its label to the warning.
            if (p.type.equals("module"))
                modules.add(new String[] { p.key, value });
            else if (value.length() > 0)
                params.add(new String[] { p.key, value });
            else if (p.required)
                missing.append("\n\t" + p.label);
        }
        // With validation off, empty required fields are still left out rather than posted empty.
        if (!finalValidationOff && missing.length() > 0) {
            JOptionPane.showMessageDialog(servicePanel, "Please fill in:" + missing, title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Without an adaptor, observers receive only the "key=value" lines of the filled
        // parameters, not the module rows. Example: in=a.nex, an empty optional out and module m
        // with x give the String "in=a.nex\n", while the commands box shows "in=a.nex\nm=x\n".
        Object data = adaptor != null ? adaptor.toCommandObject(params, modules) : listPairs(params);
        commandsBox.setText(listPairs(params) + listPairs(modules));
        setChanged();
        // Observers run here, on the event thread and before the dialog closes, so an observer can
        // read the fields or show messages over the still-open dialog.
        notifyObservers(new PostObject(3, data));
        closeDialog();
    }

    private static String listPairs(List<String[]> pairs)
    {
        StringBuffer sb = new StringBuffer();
        for (String[] pair : pairs)
            sb.append(pair[0]).append("=").append(pair[1]).append("\n");
        return sb.toString();
    }

    private void closeDialog()
    {
        if (dialog != null)
            dialog.dispose();
    }

    public JPanel getServicePanel()
    {
        return servicePanel;
    }

    public void setServiceDisplayName(String name)
    {
        servicePanel.setBorder(BorderFactory.createTitledBorder(name));
    }

    public void setDefaultInFileDirectory(String dir)
    {
        defaultInFileDirectory = dir;
    }

    /** Fills the service lists with the registered services of each list's interface. */
    public void setRegistryObject(RegistryGuigenWrapper registry)
    {
        for (Parameter p : parameters) {
            if (!p.type.equals("service"))
                continue;
            // Replaces any options from the XML; the leading "" item stays selected, so the row
            // reads as empty until the user picks a service.
            p.combo.removeAllItems();
            p.combo.addItem("");
            if (p.allowNone)
                p.combo.addItem("none");
            for (String name : registry.getServiceNames(p.iface))
                p.combo.addItem(name);
        }
    }

    public void setServiceCommandsAdaptor(CommandObjectConvertor adaptor)
    {
        this.adaptor = adaptor;
    }

    public void setShowCommandsBox(boolean show)
    {
        commandsScroll.setVisible(show);
    }

    /** Enables or disables the fields and the Run button. */
    public void enableInput(boolean enable)
    {
        for (JComponent input : inputs)
            input.setEnabled(enable);
    }

    /** Shows the commands of the CommandObject in the panel's fields. */
    public void setPanelCommands(CommandObject commandObject)
    {
        // A new convertor, not the adaptor, reads the object; pairs whose key matches no row
        // change no field but still appear in the commands box.
        List<String[]> pairs = new CommandObjectConvertor().toPairs(commandObject);
        for (String[] pair : pairs)
            setParameterValue(pair[0], pair[1]);
        commandsBox.setText(listPairs(pairs));
    }

    /** Shows the CommandObject that the Castor XML file holds. */
    public void initializeCmds(File file) throws Exception
    {
        Reader reader = new FileReader(file);
        try {
            setPanelCommands((CommandObject) Unmarshaller.unmarshal(CommandObject.class, reader));
        } finally {
            reader.close();
        }
    }

    public void setHideCancelButton(boolean hide)
    {
        cancelButton.setVisible(!hide);
    }

    /** Sets the field of that key or module uiId; a list takes a value it lacks. */
    public void setParameterValue(String key, String value)
    {
        for (Parameter p : parameters) {
            // Keys match case-insensitively and the loop does not stop, so every row with that
            // key, parameter or module, takes the value.
            if (!p.key.equalsIgnoreCase(key))
                continue;
            if (p.combo == null) {
                p.field.setText(value);
                continue;
            }
            boolean listed = false;
            for (int i = 0; i < p.combo.getItemCount(); i++)
                listed |= value.equals(p.combo.getItemAt(i));
            // A non-editable list ignores a selected item it does not contain, so the value is
            // added first; for example, "x" into a list a,b gives a,b,x with x selected.
            if (!listed)
                p.combo.addItem(value);
            p.combo.setSelectedItem(value);
        }
    }

    /** @param mode 1: the Run button is the dialog's OK button */
    public void setNotifyButtonDisplayMode(int mode)
    {
        // Any mode other than 1 shows "Run".
        notifyButton.setText(mode == 1 ? "OK" : "Run");
    }

    /** Shows the panel in a modal dialog, closed by its buttons or its window. */
    public void showServicePanelAsDialog()
    {
        dialog = new JDialog((Frame) null, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(servicePanel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Blocks here until a button or the window disposes the dialog; the reset then makes later
        // closeDialog calls do nothing.
        dialog.setVisible(true);
        dialog = null;
    }

    /** @return "key=value" lines of the filled parameter fields */
    public String getCmdBlock()
    {
        List<String[]> filled = new ArrayList<String[]>();
        for (Parameter p : parameters)
            if (!p.type.equals("module") && p.getValue().length() > 0)
                filled.add(new String[] { p.key, p.getValue() });
        return listPairs(filled);
    }

    /** @param off true: required fields are not checked before posting */
    public void setFinalValidationOff(boolean off)
    {
        finalValidationOff = off;
    }
}
