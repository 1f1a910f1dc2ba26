package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Handles all stuff related to template button having focus, the popup window
 * showing input fields and buttons, and so on.<br>
 */
public class TemplatePropertiesDialog implements CallbackIface, ActionListener, KeyListener, WindowListener, Serializable {

    /**
     * Possible options for 2D conversion.
     */
    private final static String[] conversion2dOptions = {"", "clean", "z=0"};

    /**
     * Possible options for 3D conversion.
     */
    private final static String[] conversion3dOptions = {"", "clean"};

    /**
     * Reference to SketchPanel that created this. The dialog
     * will be shown over the SketchPanel.
     */
    private transient SketchPanel sketchPanel = null;

    /**
     * The button for which the properties have to be displayed.
     */
    private transient TemplateButton templateButton = null;

    /**
     * The dialog which contains all the input fields.
     */
    private transient JDialog dialog = null;

    /**
     * Reference to the OK button. Determined if the property values are OK.
     */
    private transient JButton okButton = null;

    /**
     * Reference to the Cancel button. Avoids setting the property fields.
     */
    private transient JButton cancelButton = null;

    /**
     * Field to contain the long name of the template (as the molecule name).
     */
    private transient JTextField nameField = null;

    /**
     * Field to contain the abbreviation of the template.
     */
    private transient JTextField abbreviationField = null;

    /**
     * Field to contain the rotation unit angle.
     */
    private transient JTextField rotationField = null;

    /**
     * Combobox showing the possible options for 2D conversion.
     */
    private transient JComboBox combo2d = null;

    /**
     * Combobox showing the possible options for 3D conversion.
     */
    private transient JComboBox combo3d = null;

    /**
     * @see beldetia.marvin.util.CallbackIface#callback(String, Object)
     */
    public Object callback(String command, Object param) {
        // setSketchPanel must come before setTemplateButton, since building the dialog uses the
        // panel for its parent window, font and display.
        if (command.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)param;
            onSketchPanelSet();
        } else if (command.equals("setTemplateButton")) {
            templateButton = (TemplateButton)param;
            // Every setTemplateButton call creates a new dialog rather than reusing the previous
            // one.
            buildDialog();
        }
        return null;
    }

    /**
     * Called when setSketchPanel() has been invoked.
     */
    private void onSketchPanelSet() {
    }

    /**
     * Creates the JDialog that will be put under the top level AWT
     * windows.
     *
     * @return the created dialog.
     */
    private JDialog createDialog() {
        JDialog d;
        if (sketchPanel.isParentWindowDialog()) {
            d = new JDialog(sketchPanel.getParentDialog(), true);
        } else {
            d = new JDialog(sketchPanel.getParentFrame(), true);
        }
        d.setTitle("Template Properties");
        d.setResizable(false);
        return d;
    }

    /**
     * Rebuilds the content of the dialog upon if a property change has been
     * requested. Sets the dialog's contents according to templateButton and
     * displays the dialog.
     */
    private void buildDialog() {
        dialog = createDialog();

        JDialog d = dialog;
        Container c = d.getContentPane();
        c.removeAll();

        GridBagLayout g = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();

        c.setLayout(g);

        // Horizontal padding equal to two characters of the sketch font scales spacing with the
        // font in use.
        gc.ipadx = sketchPanel.getFontMetrics(sketchPanel.getFont()).stringWidth("aa");
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;

        g.setConstraints(c.add(new JLabel("Long Name:")), gc);

        Molecule t = templateButton.getMol();

        nameField = new JTextField(16);
        nameField.setText(t.getName());
        SketchPanel.allowKeyListener(nameField, this);
        nameField.addActionListener(this);
        if (templateButton.isEditable()) {
            nameField.selectAll();
        } else {
            nameField.setEnabled(false);
        }

        gc.gridx++;
        gc.gridwidth = 2;
        g.setConstraints(c.add(nameField), gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 1;
        g.setConstraints(c.add(new JLabel("Abbreviation:")), gc);

        gc.gridx++;
        gc.gridwidth = 2;

        abbreviationField = new JTextField(16);

        String header = null;

        // The Sgroup subscript takes precedence; the "abbreviation" property is only a fallback
        // when there is no subscript.
        if (t.isSgroup()) {
            header = t.getSgroup(0).getSubscript();
        }
        if (header == null) {
            header = t.getProperty("abbreviation");
        }
        if (header != null) {
            abbreviationField.setText(header);
        }

        SketchPanel.allowKeyListener(abbreviationField, this);
        abbreviationField.addActionListener(this);

        if (templateButton.isEditable()) {
            abbreviationField.selectAll();
        } else {
            abbreviationField.setEnabled(false);
        }

        g.setConstraints(c.add(abbreviationField), gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 1;
        g.setConstraints(c.add(new JLabel("Rotation Unit Angle:")), gc);
        gc.gridx++;

        rotationField = new JTextField(5);
        String st;
        if ((st = t.getProperty("rotation.unit")) != null) {
            rotationField.setText(st);
        }
        rotationField.addActionListener(this);
        SketchPanel.allowKeyListener(rotationField, this);

        if (templateButton.isEditable()) {
            rotationField.selectAll();
        } else {
            rotationField.setEnabled(false);
        }

        g.setConstraints(c.add(rotationField), gc);
        gc.gridx++;
        g.setConstraints(c.add(new JLabel("degrees", JLabel.LEFT)), gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 1;
        g.setConstraints(c.add(new JLabel("2D Conversion:")), gc);

        gc.gridx++;
        gc.gridwidth = 2;
        combo2d = new JComboBox(conversion2dOptions);
        String mol2dcmd;

        // A stored command that matches none of the options, after trimming, leaves the combo on
        // the empty first entry.
        if ((mol2dcmd = t.getProperty("mol2dcmd")) != null) {
            mol2dcmd = mol2dcmd.trim();

            for (int i = 0; i < conversion2dOptions.length; i++) {
                if (mol2dcmd.equals(conversion2dOptions[i])) {
                    combo2d.setSelectedIndex(i);
                }
            }
        }
        combo2d.addActionListener(this);

        if (!templateButton.isEditable()) {
            combo2d.setEnabled(false);
        }

        g.setConstraints(c.add(combo2d), gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 1;
        g.setConstraints(c.add(new JLabel("3D Conversion:")), gc);

        gc.gridx++;
        gc.gridwidth = 2;
        combo3d = new JComboBox(conversion3dOptions);
        String mol3dcmd;

        if ((mol3dcmd = t.getProperty("mol3dcmd")) != null) {
            mol3dcmd = mol3dcmd.trim();

            for (int i = 0; i < conversion3dOptions.length; i++) {
                if (mol3dcmd.equals(conversion3dOptions[i])) {
                    combo3d.setSelectedIndex(i);
                }
            }
        }
        combo3d.addActionListener(this);

        if (!templateButton.isEditable()) {
            combo3d.setEnabled(false);
        }

        g.setConstraints(c.add(combo3d), gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 3;

        JPanel panel = new JPanel();
        g.setConstraints(c.add(panel), gc);

        panel.add(okButton = new JButton("OK"));
        okButton.setMnemonic('O');
        okButton.addActionListener(this);

        if (templateButton.isEditable()) {
            // Read-only templates get only OK, so cancelButton stays null; actionPerformed and
            // writeObject test for that.
            panel.add(cancelButton = new JButton("Cancel"));
            cancelButton.setMnemonic('C');
            cancelButton.addActionListener(this);
        }

        d.addWindowListener(this);
        // Packing after all rows are added sizes the non-resizable dialog to its contents.
        d.pack();
        try {
            /* Positions the dialog relative to the template button, looked up reflectively. */
            JDialog.class.getMethod("setLocationRelativeTo", new Class[] { Component.class }).invoke(d, new Object[] { templateButton });
        } catch (Exception e) {
        }
        sketchPanel.showWindow(d);
    }

    /**
     * @see java.awt.event.WindowListener#windowOpened(WindowEvent)
     */
    public void windowOpened(WindowEvent we) {
    }

    /**
     * Cancels the window, if the invoker calls it.
     *
     * @param we a <code>WindowEvent</code> value
     */
    public synchronized void windowClosing(WindowEvent we) {
        // Closing is delegated to the button, which owns the dialog's lifetime.
        templateButton.closePropertiesDialog(dialog);
    }

    /**
     * @see java.awt.event.WindowListener#windowClosed(WindowEvent)
     */
    public void windowClosed(WindowEvent we) {
    }

    /**
     * @see java.awt.event.WindowListener#windowIconified(WindowEvent)
     */
    public void windowIconified(WindowEvent we) {
    }

    /**
     * @see java.awt.event.WindowListener#windowDeiconified(WindowEvent)
     */
    public void windowDeiconified(WindowEvent we) {
    }

    /**
     * @see java.awt.event.WindowListener#windowActivated(WindowEvent)
     */
    public void windowActivated(WindowEvent we) {
    }

    /**
     * @see java.awt.event.WindowListener#windowDeactivated(WindowEvent)
     */
    public void windowDeactivated(WindowEvent we) {
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent ae) {
        Object o = ae.getSource();

        // Timer events arrive on the same listener and are ignored here.
        if (o instanceof Timer) {
            return;
        }
        // cancelButton may be null for read-only templates; the extra test keeps a null source
        // from matching it.
        if (o == cancelButton) {
            if (cancelButton != null) {
                windowClosing(null);
            }
        } else if (o == okButton) {
            applyChanges(); // includes closing window
        } else if (o == nameField || o == abbreviationField) {
            ((Component)o).transferFocus(); // hitting enter moves on to the next field
        } else if (o == rotationField) {
            applyChanges(); // includes closing window
        }
    }

    /**
     * @see java.awt.event.KeyListener#keyReleased(KeyEvent)
     */
    public void keyReleased(KeyEvent ke) {
        // Escape closes from any field that has this key listener, discarding edits.
        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
            windowClosing(null); // escape key closes dialog
            return;
        }

        if (ke.getSource() == rotationField) {

            String s = rotationField.getText();

            boolean ok = true;
            int dot = -1;

            for (int i = 0; i < s.length() && ok; i++) {
                char c = s.charAt(i);

                // The check reads the first character on every pass, so any text starting with '0'
                // is rejected whole, e.g. "0", "05" or "0.5"; an empty field skips the loop and
                // leaves OK enabled.
                if (s.charAt(0) == '0') {
                    ok = false; // first char is never 0
                } else if (c == '.') { // "." check
                    // A second '.' fails the check, e.g. "1.5.2"; "15." and ".5" pass, since only
                    // count and digits are tested.
                    if (dot >= 0) {
                        ok = false;
                    }

                    dot = i;
                } else if (c < '0' || c > '9') { // no-digit check

                    // "." check done, now basic test if it is a digit
                    ok = false;
                }
            }
            // OK mirrors the last validation; applyChanges refuses to save while it is disabled,
            // so Enter in the rotation field does nothing either.
            okButton.setEnabled(ok);
        }
    }

    /**
     * @see java.awt.event.KeyListener#keyPressed(KeyEvent)
     */
    public void keyPressed(KeyEvent ke) {
    }

    /**
     * @see java.awt.event.KeyListener#keyTyped(KeyEvent)
     */
    public void keyTyped(KeyEvent ke) {
    }

    /**
     * Checks whether the properties are to be written to the template button
     * then writes it.
     */
    private void applyChanges() {
        if (templateButton.isEditable()) {
            if (!okButton.isEnabled()) {
                return;
            }
            String name = nameField.getText().trim();
            String abbr = abbreviationField.getText().trim();
            String rotU = rotationField.getText();

            Molecule t = templateButton.getMol();
            t.setName(name);

            // For an Sgroup template the abbreviation lives in the first Sgroup's subscript; the
            // property is cleared so the two sources cannot disagree when the dialog reads the
            // subscript first.
            if (t.isSgroup()) {
                t.getSgroup(0).setSubscript(abbr);
                t.setProperty("abbreviation", null);
            } else {
                // Empty abbreviation removes the property rather than storing "", so a missing
                // value and a cleared one read back the same.
                t.setProperty("abbreviation", abbr.length() != 0 ? abbr : null);
            }
            t.setProperty("rotation.unit", rotU.length() != 0 ? rotU : null);

            // The combo was built from the same array, so the selected index always maps back to a
            // valid entry.
            String mol2dcmd = conversion2dOptions[combo2d.getSelectedIndex()];
            // Index 0 is the empty option, meaning no conversion; it is saved as an absent
            // property, not as "".
            t.setProperty("mol2dcmd", mol2dcmd.equals("") ? null : mol2dcmd);

            String mol3dcmd = conversion3dOptions[combo3d.getSelectedIndex()];
            t.setProperty("mol3dcmd", mol3dcmd.equals("") ? null : mol3dcmd);

            templateButton.setToolTipText(name);
            templateButton.setText(abbr);
            try {
                // Degrees are stored as radians on the button, e.g. 30 gives 30 * PI / 180, about
                // 0.5236. Text that passed the key check can still fail here (empty, or ".") and
                // then falls back to no rotation.
                double angle = Double.valueOf(rotU).doubleValue();
                templateButton.setRotDiff(angle * Math.PI / 180);
            } catch (NumberFormatException nfe) {
                templateButton.setRotDiff(0.0);
                // Dropping the property keeps the stored molecule in step with the zero rotation
                // just set on the button.
                t.setProperty("rotation.unit", null);
            }

            // The template handler is told only after the molecule and button are fully updated,
            // so it sees the final state.
            sketchPanel.getTemplateHandler().templateChanged(templateButton, templateButton.getParent());
        }
        // Closing runs whether or not anything was saved, so a read-only template's OK simply
        // dismisses the dialog.
        windowClosing(null);
    }

    /**
     * Prepares the object for serialization.
     *
     * @param out the ObjectOutputStream.
     * @throws ClassNotFoundException if reflection related classes can not
     *             be found.
     * @throws IOException in case of IO error.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws ClassNotFoundException, IOException {
        // Listeners are detached so this object is not written out as part of the components'
        // listener lists; they are put back right after writing so the live dialog keeps working.
        if (nameField != null) {
            nameField.removeKeyListener(this);
            nameField.removeActionListener(this);
            // The three text fields are created together in buildDialog, so a non-null nameField
            // implies the other two exist.
            abbreviationField.removeKeyListener(this);
            abbreviationField.removeActionListener(this);
            rotationField.removeKeyListener(this);
            rotationField.removeActionListener(this);
        }
        if (okButton != null) {
            okButton.removeActionListener(this);
        }
        if (cancelButton != null) {
            cancelButton.removeActionListener(this);
        }

        out.defaultWriteObject();

        if (nameField != null) {
            SketchPanel.allowKeyListener(nameField, this);
            nameField.addActionListener(this);
            SketchPanel.allowKeyListener(abbreviationField, this);
            abbreviationField.addActionListener(this);
            SketchPanel.allowKeyListener(rotationField, this);
            rotationField.addActionListener(this);
        }
        if (okButton != null) {
            okButton.addActionListener(this);
        }
        if (cancelButton != null) {
            cancelButton.addActionListener(this);
        }
    }
}
