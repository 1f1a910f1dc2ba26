package beldetia.marvin.sketch.swing;

import beldetia.struc.Molecule;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A button holding a template molecule. A right-click on it, in a
 * SketchPanel, shows the template's properties.
 */
public class TemplateButton extends JButton {

    /**
     * The template molecule.
     */
    private final Molecule mol;

    /**
     * Whether the template's properties may be changed.
     */
    private final boolean editable;

    /**
     * The rotation step of the template, in radians.
     */
    private double rotDiff = 0.0;

    /**
     * Creates the button with the text, tooltip and rotation step that the
     * template's properties give it.
     *
     * @param mol the template molecule.
     * @param editable whether its properties may be changed.
     */
    public TemplateButton(Molecule mol, boolean editable) {
        // The reference is kept, so later changes to the molecule show through getMol.
        this.mol = mol;
        this.editable = editable;
        // The first Sgroup's subscript wins over the "abbreviation" property. A null subscript
        // falls back to the property, and with neither the text is null.
        String abbreviation = mol.isSgroup() ? mol.getSgroup(0).getSubscript() : null;
        setText(abbreviation != null ? abbreviation : mol.getProperty("abbreviation"));
        setToolTipText(mol.getName());
        String rotationUnit = mol.getProperty("rotation.unit");
        if (rotationUnit != null) {
            try {
                // Degrees to radians: "30" gives 30 * PI / 180, about 0.5236.
                rotDiff = Double.valueOf(rotationUnit).doubleValue() * Math.PI / 180;
            } catch (NumberFormatException nfe) {
                // text that does not parse gives no rotation, as in the properties dialog
            }
        }
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                // Looked up on each press, because the button is added to its panel after
                // construction. Outside a SketchPanel a right-click does nothing.
                SketchPanel panel = (SketchPanel)SwingUtilities.getAncestorOfClass(SketchPanel.class, TemplateButton.this);
                if (SwingUtilities.isRightMouseButton(me) && panel != null) {
                    panel.showTemplateProperties(TemplateButton.this);
                }
            }
        });
    }

    /**
     * @return the template molecule.
     */
    public Molecule getMol() {
        return mol;
    }

    /**
     * @return whether the template's properties may be changed.
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @return the rotation step, in radians.
     */
    public double getRotDiff() {
        return rotDiff;
    }

    /**
     * @param rotDiff the new rotation step, in radians.
     */
    public void setRotDiff(double rotDiff) {
        this.rotDiff = rotDiff;
    }

    /**
     * Closes the properties dialog of this button.
     *
     * @param d the dialog.
     */
    public void closePropertiesDialog(JDialog d) {
        d.dispose();
    }
}
