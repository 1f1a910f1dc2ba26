package beldetia.marvin.util;

/**
 * A module that is driven by named commands, each with one parameter.
 */
public interface CallbackIface {

    /**
     * Carries out the named command.
     *
     * @param command the name of the command.
     * @param param the parameter of the command.
     * @return the result of the command, or null if it has none.
     */
    Object callback(String command, Object param);
}
