/*
 * Creates this version's data folders under the user's home directory and publishes their paths as
 * system properties; separately finds sibling folders named for older versions.
 */
package galvovan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.tools.Version;

/**
 * The application's data folders under user.home/.2conciliate/VERSION.
 */
public class AppData {

    public AppData(Version version) {
        File roaming = new File(System.getProperty("user.home"), ".2conciliate/" + version);
        File settings = new File(roaming, "settings");
        File local = new File(roaming, "local");
        // mkdirs also creates the roaming folder as the parent of each.
        settings.mkdirs();
        local.mkdirs();
        System.setProperty("2c8.appdata.roaming", roaming.getPath());
        System.setProperty("2c8.appdata.settings", settings.getPath());
        System.setProperty("2c8.appdata.local", local.getPath());
    }

    /**
     * @return the sub-folders of dir whose names are versions older than current
     */
    public static List<File> findVersionDirectories(File dir, Version current) {
        List<File> result = new ArrayList<>();
        // listFiles gives null when dir is not a readable directory, which leaves the result
        // empty.
        File[] files = dir.listFiles(File::isDirectory);
        if (files != null) {
            for (File file : files) {
                Version version = Version.valueOf(file.getName());
                // Only strictly older versions count: with current 5.3.0, a folder named 5.3.0
                // compares to 0 and is left out, and names that Version.valueOf turns into null
                // are skipped.
                if (version != null && version.compareTo(current) < 0) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
