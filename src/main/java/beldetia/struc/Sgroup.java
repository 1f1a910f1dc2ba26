package beldetia.struc;

/**
 * A group of atoms of a molecule, shown with its subscript.
 */
public class Sgroup {

    /**
     * The text shown for the group, such as an abbreviation.
     */
    private String subscript = null;

    /**
     * @return the subscript, or null if it has none.
     */
    public String getSubscript() {
        return subscript;
    }

    /**
     * @param subscript the new subscript.
     */
    public void setSubscript(String subscript) {
        // null is allowed. TemplateButton then falls back to the molecule's "abbreviation"
        // property.
        this.subscript = subscript;
    }
}
