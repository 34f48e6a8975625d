/*
 * Loads classes from one local path through a file URL; a path ending in a slash is searched as a
 * directory, any other as a jar.
 */
package tech.dorronix.beep_loader;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class MyClassLoader extends URLClassLoader {
    public MyClassLoader(String urlPath) throws MalformedURLException {
        super(new URL[]{new URL("file:///"+urlPath)});
    }
}
