/*
 * Holds the version string as a compile-time constant for other code to read.
 */
package tech.dorronix.beep_loader;

public class Version {
    public final static String VERSION = "1.1.8-dev";
}
