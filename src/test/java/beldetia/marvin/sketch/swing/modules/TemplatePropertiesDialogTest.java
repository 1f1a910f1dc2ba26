package beldetia.marvin.sketch.swing.modules;

import static org.junit.Assert.*;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the Template Properties dialog as a user does: a right-click on a template button in a
 * SketchPanel, then the dialog's own fields and buttons.
 */
public class TemplatePropertiesDialogTest {

    /**
     * The new values of the "template" property changes that the panel fired.
     */
    private final List<Object> changes = new ArrayList<>();

    /**
     * The opened dialog with its fields, combos and buttons, in the order it adds them.
     */
    private JDialog dialog;
    /**
     * Set by open() in the order the dialog adds them: name, abbreviation, rotation, then the 2D
     * and 3D combos.
     */
    private JTextField name, abbreviation, rotation;
    private JComboBox<?> combo2d, combo3d;
    private List<JButton> buttons;

    /**
     * Closes every window a test left open.
     */
    @After
    public void closeWindows() throws Exception {
        // No window outlives its test, so open() in the next test cannot find an old dialog.
        onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /**
     * Job 1: a right-click opens the modal dialog by the button, owned by the frame, filled from
     * the template; the button started with what OK would give it.
     */
    @Test
    public void rightClickOpensFilledDialog() throws Exception {
        JFrame frame = new JFrame();
        TemplateButton b = show(sgroupTemplate(), true, frame);
        assertEquals("tBu", b.getText());
        assertEquals("tert-Butyl", b.getToolTipText());
        // "30" degrees gives 30 * PI / 180 = 0.5236 radians.
        assertEquals(0.5236, b.getRotDiff(), 1e-4);

        onEdt(() -> frame.setLocation(400, 300)); // room on the screen to centre the dialog
        open(b);
        assertTrue(dialog.isModal());
        assertSame(frame, dialog.getOwner());
        Point p = b.getLocationOnScreen();
        // The button's centre on the screen. The dialog must be centred on it to within one pixel.
        Point centre = new Point(p.x + b.getWidth() / 2, p.y + b.getHeight() / 2);
        // Xvfb, with no window manager, may report a new dialog at 0,0 for a moment after showing it
        for (int i = 0; i < 500 && Math.abs(dialog.getBounds().getCenterX() - centre.x) > 1; i++) {
            Thread.sleep(10);
        }
        Rectangle d = dialog.getBounds();
        assertEquals(centre.x, d.getCenterX(), 1);
        assertEquals(centre.y, d.getCenterY(), 1);
        assertEquals("tert-Butyl", name.getText());
        assertEquals("tBu", abbreviation.getText()); // the subscript before the property
        assertEquals("30", rotation.getText());
        assertEquals("z=0", combo2d.getSelectedItem()); // trimmed
        assertEquals("clean", combo3d.getSelectedItem());
        // An editable template gives OK and Cancel.
        assertEquals(2, buttons.size());
    }

    /**
     * Job 2: OK writes the fields to the molecule, the Sgroup and the button, tells the panel's
     * listeners once and closes.
     */
    @Test
    public void okSavesAndTellsThePanel() throws Exception {
        Molecule m = sgroupTemplate();
        TemplateButton b = show(m, true, new JFrame());
        open(b);
        // onEdt waits for the click to finish, so the asserts below see its result.
        onEdt(() -> {
            // The spaces are trimmed on save, as the "Ethyl" asserts show.
            name.setText(" Ethyl ");
            abbreviation.setText("Et");
            rotation.setText("45");
            combo2d.setSelectedItem("clean");
            // Index 0 is the empty entry, which removes the property.
            combo3d.setSelectedIndex(0);
            buttons.get(0).doClick();
        });
        assertFalse(dialog.isDisplayable());
        assertEquals("Ethyl", m.getName());
        assertEquals("Et", m.getSgroup(0).getSubscript());
        // With an Sgroup the abbreviation goes to the subscript, and the property is removed.
        assertNull(m.getProperty("abbreviation"));
        assertEquals("45", m.getProperty("rotation.unit"));
        assertEquals("clean", m.getProperty("mol2dcmd"));
        assertNull(m.getProperty("mol3dcmd"));
        assertEquals("Ethyl", b.getToolTipText());
        assertEquals("Et", b.getText());
        // "45" degrees gives PI / 4 radians.
        assertEquals(Math.PI / 4, b.getRotDiff(), 1e-9);
        // Exactly one change, with the button as its new value.
        assertEquals(Arrays.asList(b), changes);
    }

    /**
     * Job 3: Cancel, Escape in a field and the close box each close the dialog and save nothing.
     */
    @Test
    public void cancelEscapeAndCloseBoxSaveNothing() throws Exception {
        Molecule m = sgroupTemplate();
        TemplateButton b = show(m, true, new JFrame());
        open(b);
        onEdt(() -> {
            name.setText("changed");
            buttons.get(1).doClick();
        });
        assertFalse(dialog.isDisplayable());
        open(b);
        onEdt(() -> {
            name.setText("changed");
            // Escape acts on the key release alone.
            release(abbreviation, KeyEvent.VK_ESCAPE);
        });
        assertFalse(dialog.isDisplayable());
        open(b);
        onEdt(() -> {
            name.setText("changed");
            // Dispatching WINDOW_CLOSING acts as a click on the close box.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        });
        assertFalse(dialog.isDisplayable());
        assertEquals("tert-Butyl", m.getName());
        assertTrue(changes.isEmpty());
    }

    /**
     * Job 4 and its rules: a leading 0, a second dot or a non-digit disables OK, and neither OK
     * nor Enter saves then; "." passes the check but saves as no rotation.
     */
    @Test
    public void angleCheckWhileTyping() throws Exception {
        Molecule m = sgroupTemplate();
        TemplateButton b = show(m, true, new JFrame());
        open(b);
        // Each bad value must disable OK, and neither the OK click nor Enter in the field may
        // close the dialog.
        for (String bad : new String[] {"05", "1.5.2", "1a"}) {
            onEdt(() -> {
                rotation.setText(bad);
                // The check runs on key release. The key code only triggers it; the text comes
                // from setText.
                release(rotation, KeyEvent.VK_A);
                assertFalse(bad, buttons.get(0).isEnabled());
                buttons.get(0).doClick();
                // postActionEvent is what Enter in the field fires.
                rotation.postActionEvent();
            });
            assertTrue(dialog.isDisplayable());
        }
        onEdt(() -> {
            // "." passes the check but does not parse, so the property is removed and the step is
            // 0.
            rotation.setText(".");
            release(rotation, KeyEvent.VK_PERIOD);
            assertTrue(buttons.get(0).isEnabled());
            rotation.postActionEvent();
        });
        assertFalse(dialog.isDisplayable());
        assertNull(m.getProperty("rotation.unit"));
        assertEquals(0.0, b.getRotDiff(), 0.0);
        assertEquals(Arrays.asList(b), changes);
    }

    /**
     * Job 5: a read-only template shows disabled fields and no Cancel; OK closes, saving nothing.
     */
    @Test
    public void readOnlyTemplateOnlyShows() throws Exception {
        Molecule m = sgroupTemplate();
        open(show(m, false, new JFrame()));
        for (Component c : new Component[] {name, abbreviation, rotation, combo2d, combo3d}) {
            assertFalse(c.isEnabled());
        }
        // Only OK, with no Cancel.
        assertEquals(1, buttons.size());
        onEdt(() -> {
            name.setText("changed");
            buttons.get(0).doClick();
        });
        assertFalse(dialog.isDisplayable());
        assertEquals("tert-Butyl", m.getName());
        assertTrue(changes.isEmpty());
    }

    /**
     * Job 6: Enter in Long Name and in Abbreviation moves the focus on.
     */
    @Test
    public void enterMovesFocusOn() throws Exception {
        open(show(sgroupTemplate(), true, new JFrame()));
        // Focus moves asynchronously, hence waitForFocus after each step.
        onEdt(() -> name.requestFocusInWindow());
        waitForFocus(name);
        onEdt(() -> name.postActionEvent());
        waitForFocus(abbreviation);
        onEdt(() -> abbreviation.postActionEvent());
        waitForFocus(rotation);
    }

    /**
     * Job 7: the module serializes while its dialog is open, and afterwards saves on OK once.
     */
    @Test
    public void serializesWithDialogOpen() throws Exception {
        Molecule m = sgroupTemplate();
        TemplateButton b = show(m, true, new JFrame());
        open(b);
        onEdt(() -> {
            // The module is a window listener of its own dialog, which is how the test finds it.
            Object module = Arrays.stream(dialog.getWindowListeners())
                    .filter(l -> l instanceof TemplatePropertiesDialog).findFirst().get();
            // Writing the module must succeed while its dialog is open.
            try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
                out.writeObject(module);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // After serializing, the module must still be a key listener of the field exactly
            // once.
            assertEquals(1, Arrays.stream(rotation.getKeyListeners()).filter(l -> l == module).count());
            name.setText("Ethyl");
            buttons.get(0).doClick();
        });
        assertEquals("Ethyl", m.getName());
        assertEquals(Arrays.asList(b), changes);
    }

    /**
     * The abbreviation property is read and written where there is no Sgroup, an unknown 2D
     * command leaves the empty entry, and empty fields remove their properties.
     */
    @Test
    public void propertiesWithoutSgroup() throws Exception {
        Molecule m = new Molecule();
        m.setProperty("abbreviation", "Bz");
        m.setProperty("rotation.unit", "15");
        // "bogus" is no entry of the 2D combo, so it shows the empty entry at index 0, and OK
        // removes the property.
        m.setProperty("mol2dcmd", "bogus");
        m.setProperty("mol3dcmd", "clean");
        TemplateButton b = show(m, true, new JFrame());
        open(b);
        assertEquals("Bz", abbreviation.getText());
        assertEquals(0, combo2d.getSelectedIndex());
        onEdt(() -> {
            abbreviation.setText("Ph");
            buttons.get(0).doClick();
        });
        assertEquals("Ph", m.getProperty("abbreviation"));
        assertNull(m.getProperty("mol2dcmd"));
        open(b);
        onEdt(() -> {
            // A blank abbreviation trims to empty, and empty fields remove their properties.
            abbreviation.setText(" ");
            rotation.setText("");
            combo3d.setSelectedIndex(0);
            buttons.get(0).doClick();
        });
        assertNull(m.getProperty("abbreviation"));
        assertNull(m.getProperty("rotation.unit"));
        assertNull(m.getProperty("mol3dcmd"));
        assertEquals(0.0, b.getRotDiff(), 0.0);
    }

    /**
     * A panel inside a dialog makes that dialog the owner of the properties dialog.
     */
    @Test
    public void panelInDialogOwnsTheDialog() throws Exception {
        JDialog holder = new JDialog();
        // The owner follows the window holding the panel, here a JDialog.
        open(show(sgroupTemplate(), true, holder));
        assertSame(holder, dialog.getOwner());
    }

    /**
     * @return a template with an Sgroup subscript "tBu" beside an "abbreviation" property.
     */
    private static Molecule sgroupTemplate() {
        Molecule m = new Molecule();
        m.setName("tert-Butyl");
        Sgroup s = new Sgroup();
        s.setSubscript("tBu");
        m.addSgroup(s);
        // "X" beside the subscript shows that the subscript wins.
        m.setProperty("abbreviation", "X");
        m.setProperty("rotation.unit", "30");
        // The spaces check that the combo shows the trimmed value.
        m.setProperty("mol2dcmd", " z=0 ");
        m.setProperty("mol3dcmd", "clean");
        return m;
    }

    /**
     * Shows a button for the template in a SketchPanel in the window, recording the panel's
     * "template" changes.
     */
    private TemplateButton show(Molecule m, boolean editable, Window window) throws Exception {
        TemplateButton b = new TemplateButton(m, editable);
        onEdt(() -> {
            SketchPanel panel = new SketchPanel();
            panel.addPropertyChangeListener("template", e -> changes.add(e.getNewValue()));
            panel.add(b);
            ((RootPaneContainer)window).getContentPane().add(panel);
            window.pack();
            window.setVisible(true);
        });
        return b;
    }

    /**
     * Right-clicks the button and waits for the dialog it opens.
     */
    private void open(TemplateButton b) throws Exception {
        // invokeLater, not invokeAndWait: showing the modal dialog blocks until it closes, so
        // waiting here would hang the test.
        SwingUtilities.invokeLater(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        // Polls up to 5 s. A disposed dialog from an earlier open is not showing, so it is
        // replaced.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            dialog = (JDialog)Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && ((JDialog)w).getTitle().equals("Template Properties"))
                    .filter(Window::isShowing).findFirst().orElse(null);
        }
        Container c = dialog.getContentPane();
        List<JTextField> fields = parts(c, JTextField.class);
        name = fields.get(0);
        abbreviation = fields.get(1);
        rotation = fields.get(2);
        combo2d = parts(c, JComboBox.class).get(0);
        combo3d = parts(c, JComboBox.class).get(1);
        // The buttons are taken from the first JPanel directly in the content pane.
        buttons = parts(parts(c, JPanel.class).get(0), JButton.class);
    }

    /**
     * @return the components of the given type directly in the container, in order.
     */
    private static <T> List<T> parts(Container c, Class<T> type) {
        List<T> l = new ArrayList<>();
        // Only direct children are searched, not nested containers.
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                l.add(type.cast(x));
            }
        }
        return l;
    }

    /**
     * Sends a key release to the field, as typing does.
     */
    private static void release(JTextField f, int keyCode) {
        // No key char is given. The field's text is set separately.
        f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * Waits until the component has the focus.
     */
    private static void waitForFocus(Component c) throws Exception {
        for (int i = 0; i < 500 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != c; i++) {
            Thread.sleep(10);
        }
        assertSame(c, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    /**
     * Runs the code on the event thread and waits for it.
     */
    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait rethrows a failed assert from the runnable wrapped in
        // InvocationTargetException, so the test fails.
        SwingUtilities.invokeAndWait(r);
    }
}
