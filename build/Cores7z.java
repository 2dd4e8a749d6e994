import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: packs the cores the app bundles (each fileName of the asset core_files_info.json) from the folder of
 * core files into a 7z archive, the asset cores.7z. Arguments: core_files_info.json, core folder, output archive.
 */
public class Cores7z {
    public static void main(String[] args) throws Exception {
        Matcher names = Pattern.compile("\"fileName\"\\s*:\\s*\"([^\"]+)\"").matcher(Files.readString(new File(args[0]).toPath()));
        File out = new File(args[2]);
        out.getParentFile().mkdirs();
        try (SevenZOutputFile archive = new SevenZOutputFile(out)) {
            while (names.find()) {
                File core = new File(args[1], names.group(1));
                archive.putArchiveEntry(archive.createArchiveEntry(core, core.getName()));
                archive.write(core.toPath());
                archive.closeArchiveEntry();
            }
        }
    }
}
