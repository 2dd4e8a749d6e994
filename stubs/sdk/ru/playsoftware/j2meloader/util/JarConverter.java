// Stand-in for J2ME Loader's jar converter (ru.playsoftware.j2meloader.util, not served): makes a MIDlet jar ready to run by putting it in the output folder.
package ru.playsoftware.j2meloader.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The engine stand-in runs the MIDlet from its jar as it is (MicroLoader reads the jar's manifest), so converting is
 * copying the jar into the output folder under its own name; the copy's path is answered. A jar that can't be read
 * or copied throws.
 */
public class JarConverter {

    private final File jar;

    public JarConverter(String srcJar) {
        jar = new File(srcJar);
    }

    public String convert(String outputDir) throws IOException {
        File dir = new File(outputDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File ready = new File(dir, jar.getName());
        Files.copy(jar.toPath(), ready.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return ready.getAbsolutePath();
    }
}
