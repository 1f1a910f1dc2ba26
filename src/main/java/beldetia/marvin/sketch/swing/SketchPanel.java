package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The sketch panel, embedded in the window of another program. It holds the
 * template buttons, shows their properties through a module and reports each
 * changed template as a "template" property change with the button as its
 * new value.
 */
public class SketchPanel extends JPanel {

    /**
     * The package the modules are loaded from by their class names.
     */
    private static final String MODULES_PACKAGE = "beldetia.marvin.sketch.swing.modules.";

    /**
     * The module showing the template properties, loaded on first use and kept
     * for every later button.
     */
    private transient CallbackIface templatePropertiesModule = null;

    /**
     * Told by the modules when a template has changed.
     */
    private final TemplateHandler templateHandler = new TemplateHandler();

    /**
     * @return whether the window holding the panel is a dialog.
     */
    public boolean isParentWindowDialog() {
        // Also false when the panel is in no window yet.
        return SwingUtilities.getWindowAncestor(this) instanceof Dialog;
    }

    /**
     * @return the dialog holding the panel.
     */
    public Dialog getParentDialog() {
        // Throws ClassCastException when the window is not a Dialog, so check isParentWindowDialog
        // first. Returns null when the panel is in no window.
        return (Dialog)SwingUtilities.getWindowAncestor(this);
    }

    /**
     * @return the frame holding the panel.
     */
    public Frame getParentFrame() {
        // Throws ClassCastException when the window is not a Frame, and returns null when there is
        // no window.
        return (Frame)SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Lets a key listener hear the key events of a component.
     *
     * @param c the component.
     * @param l the listener to add to it.
     */
    public static void allowKeyListener(Component c, KeyListener l) {
        c.addKeyListener(l);
    }

    /**
     * Shows a window over the panel. For a modal dialog this returns once the
     * dialog is closed.
     *
     * @param w the window to show.
     */
    public void showWindow(Window w) {
        w.setVisible(true);
    }

    /**
     * @return the handler to tell of changed templates.
     */
    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }

    /**
     * Shows the properties of a template button, loading the module that shows
     * them and handing it this panel the first time.
     *
     * @param button the template button.
     */
    void showTemplateProperties(TemplateButton button) {
        if (templatePropertiesModule == null) {
            try {
                // The module is found by class name at run time. It needs a public no-argument
                // constructor and must implement CallbackIface.
                templatePropertiesModule = (CallbackIface)Class.forName(MODULES_PACKAGE + "TemplatePropertiesDialog")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // The reflective cause is kept. templatePropertiesModule stays null here, so the
                // next right-click tries the load again.
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
            // setSketchPanel is sent once, and only to a newly loaded module, before any button.
            templatePropertiesModule.callback("setSketchPanel", this);
        }
        // Every right-click after the first reuses the same module instance.
        templatePropertiesModule.callback("setTemplateButton", button);
    }

    /**
     * Tells the program embedding the panel that a template has changed.
     */
    public class TemplateHandler {

        /**
         * Fires the panel's "template" property change with the button as its
         * new value.
         *
         * @param button the button of the changed template.
         * @param parent the container holding the button.
         */
        public void templateChanged(TemplateButton button, Container parent) {
            // An old value of null makes every call fire, even for the same button twice in a row.
            firePropertyChange("template", null, button);
        }
    }
}
