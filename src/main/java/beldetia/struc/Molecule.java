package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule with a name, string properties and Sgroups.
 */
public class Molecule {

    /**
     * The name of the molecule.
     */
    private String name = null;

    /**
     * The properties, by key.
     */
    private final Map<String, String> properties = new HashMap<String, String>();

    /**
     * The Sgroups, in the order they were added.
     */
    private final List<Sgroup> sgroups = new ArrayList<Sgroup>();

    /**
     * @return the name, or null if it has none.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param key the key of the property.
     * @return its value, or null if it is not set.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Sets a property.
     *
     * @param key the key of the property.
     * @param value the new value; null removes the property.
     */
    public void setProperty(String key, String value) {
        // The map never holds null values, so a null from getProperty always means not set.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * @return whether the molecule has an Sgroup.
     */
    public boolean isSgroup() {
        // True for one or more Sgroups. TemplateButton reads only the first.
        return !sgroups.isEmpty();
    }

    /**
     * @param i the index of the Sgroup.
     * @return the Sgroup at that index.
     */
    public Sgroup getSgroup(int i) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
        return sgroups.get(i);
    }

    /**
     * @param sgroup the Sgroup to add after the others.
     */
    public void addSgroup(Sgroup sgroup) {
        sgroups.add(sgroup);
    }
}
