// Stand-in for the Android host: libcore cannot load a jar through DexClassLoader under Robolectric, so this
// shadow of BaseDexClassLoader hands class and resource look-ups to a URLClassLoader over a copy of each jar on the
// dex path in optimizedDirectory, so that, as on a device, a loader keeps reading its jar after that file is deleted.
package standin.host;

import dalvik.system.BaseDexClassLoader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private URLClassLoader jars;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
                                   ClassLoader parent) {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                File jar = new File(paths[i]);
                if (jar.exists()) {
                    File copy = File.createTempFile(jar.getName(), ".jar", optimizedDirectory);
                    jar = Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
                }
                urls[i] = jar.toURI().toURL();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        jars = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jars.loadClass(name);
    }

    @Implementation
    protected URL findResource(String name) {
        return jars.findResource(name);
    }

    @Implementation
    protected Enumeration<URL> findResources(String name) throws IOException {
        return jars.findResources(name);
    }
}
