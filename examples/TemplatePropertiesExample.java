/*
 * Builds three template molecules, shows each as a button in a SketchPanel inside a frame, and
 * prints a template's name, abbreviation, commands and rotation step each time the panel fires a
 * "template" change for it. The last button is built read-only.
 */
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Embeds a SketchPanel with three templates in a frame and prints each
 * template change that the panel reports. Right-click a template to edit it.
 */
public class TemplatePropertiesExample {

    /**
     * Opens the frame.
     *
     * @param args not used.
     */
    public static void main(String[] args) {
        // Builds and shows the Swing components on the event thread.
        SwingUtilities.invokeLater(() -> {
            Molecule tbu = new Molecule();
            tbu.setName("tert-Butyl");
            Sgroup sgroup = new Sgroup();
            sgroup.setSubscript("tBu");
            // With an Sgroup, its subscript "tBu" becomes the button text ahead of any
            // "abbreviation" property.
            tbu.addSgroup(sgroup);

            Molecule benzene = new Molecule();
            benzene.setName("Benzene");
            benzene.setProperty("abbreviation", "Bz");
            // "30" degrees gives the button a rotation step of 30 × π / 180 ≈ 0.5236 radians.
            benzene.setProperty("rotation.unit", "30");
            benzene.setProperty("mol2dcmd", "clean");

            Molecule water = new Molecule();
            water.setName("Water (read-only)");
            water.setProperty("abbreviation", "H2O");

            SketchPanel panel = new SketchPanel();
            panel.add(new TemplateButton(tbu, true));
            panel.add(new TemplateButton(benzene, true));
            panel.add(new TemplateButton(water, false));
            panel.addPropertyChangeListener("template", e -> {
                // The panel fires the changed button itself as the new value.
                TemplateButton b = (TemplateButton)e.getNewValue();
                Molecule m = b.getMol();
                // A property that is not set prints as null.
                System.out.println("name=" + m.getName() + " abbreviation=" + b.getText()
                        + " rotation.unit=" + m.getProperty("rotation.unit")
                        + " mol2dcmd=" + m.getProperty("mol2dcmd")
                        + " mol3dcmd=" + m.getProperty("mol3dcmd")
                        + " rotDiff=" + b.getRotDiff());
            });

            JFrame frame = new JFrame("Sketch panel: right-click a template");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
