package tech.dorronix.beep_loader;

/**
 * This class contains the version.
 */
public class Version {
    /**
     * The version may be "x.y.z" or "x.y.z-suffix".
     */
    public static final String VERSION = "1.0.3-dev";
}
