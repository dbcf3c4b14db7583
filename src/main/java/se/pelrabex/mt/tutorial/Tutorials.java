package se.pelrabex.mt.tutorial;

import galvovan.AppData;
import galvovan.Application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.Version;

public class Tutorials {

  private static final Logger LOG = Logger.getLogger(Tutorials.class
      .getName());
  /**
   * Stands for "no earlier version directory found". shouldShow treats it as a first start and
   * shows nothing.
   */
  private static final Version NEVER_USED_MT = Version.valueOf("0.0.0");
  // tutorials/properties file
  private final Properties tutorialProperties;
  private final Path tutorialDir = Paths.get(System.getProperty("2c8.appdata.settings"));
  private final Path propertiesFile;
  /**
   * Stored instead of a version when a tutorial is marked as not shown. It is matched
   * case-insensitively when read back.
   */
  private final String notShown = "false";

  public Tutorials() {
    propertiesFile = tutorialDir.resolve("tutorial.properties");
    tutorialProperties = loadTutorialProperties(propertiesFile);
  }

  // takes the properties and the file they are stored to
  Tutorials(Properties tutProperties, Path tutPropertyFile) {
    tutorialProperties = tutProperties;
    propertiesFile = tutPropertyFile;
  }

  /**
   * boolean will return true if:
   * 1. tutorial has not been shown before.
   * 2. AND This is not the first time starting the app
   * 3. AND the tutorial's version is newer than the latest previously used version
   *
   * @param tutorial tutorial to check
   * @return whether the tutorial should be shown
   */
  public boolean shouldShow(Tutorial tutorial) {
    final Version previousVersion = getLatestPreviousVersion();

    // Example: the previous version is 5.2.1, the tutorial is 5.3.0 and no property is stored, so
    // it is shown. If the previous version is 5.3.0, it is not shown, because the comparison must
    // be strictly greater.
    return !hasBeenShown(tutorial) &&
        previousVersion.compareTo(NEVER_USED_MT) != 0 &&
        tutorial.getTutorialVersion().compareTo(previousVersion)
            > 0;
  }

  private Version getLatestPreviousVersion() {
    final List<File> availableVersions = AppData.findVersionDirectories(
        new File(System.getProperty("2c8.appdata.roaming")).getParentFile(),
        Application
            .getVersion());
    Version latestVersion = NEVER_USED_MT;
    Version version;
    for (File availableVersion : availableVersions) {
      // Directory names that do not parse as a version give null and are skipped.
      version = Version.valueOf(availableVersion.getName());
      if (latestVersion != null && version != null && version
          .compareTo(latestVersion) > 0) {
        latestVersion = version;
      }
    }
    return latestVersion;
  }

  /**
   * A tutorial has been shown if the properties file holds a version
   * equal to or newer than the Tutorial's "since" field.
   *
   * @param tutorial tutorial that will be checked against the properties file.
   * @return true if a stored version is at least the tutorial's version, otherwise false.
   */
  private boolean hasBeenShown(Tutorial tutorial) {
    final String shownVersion = tutorialProperties.getProperty(tutorial.name());
    if (shownVersion == null || shownVersion.equalsIgnoreCase(notShown)) {
      return false;
    }

    // A stored value that does not parse as a version gives null and counts as not shown.
    final Version lastShown = Version.valueOf(shownVersion);
    // if shown version is >= the version the tutorial was added then it is true
    return lastShown != null &&
        lastShown.compareTo(tutorial.getTutorialVersion()) >= 0;
  }

  // stores the tutorial's version when shown, otherwise "false"
  public void setBeenShown(Tutorial tutorial, boolean shown) {
    try {
      if (shown) {
        tutorialProperties.setProperty(tutorial.name(),
                                       tutorial.getTutorialVersion()
                                           .toString());
      } else {
        tutorialProperties.setProperty(tutorial.name(), notShown);
      }
      // Every call rewrites the whole properties file. If writing fails, the in-memory value stays
      // changed and the error is only logged.
      try (final BufferedWriter bw = new BufferedWriter(
          new FileWriter(propertiesFile.toFile()))) {
        tutorialProperties.store(bw, "");
      }
    } catch (IOException ex) {
      LOG.log(Level.SEVERE, "Failed to set tutorial property " + tutorial
          .name(), ex);
    }
  }

  /**
   * Never returns null. On any IOException it returns an empty Properties, so every tutorial then
   * counts as not shown.
   */
  protected Properties loadTutorialProperties(Path propertyFile) {
    try {
      if (!Files.exists(propertyFile)) {
        Files.createFile(propertyFile);
        throw new IOException(
            "Failed to create properties file " + propertyFile);
      }

      final Properties props = new Properties();
      try (BufferedReader br = new BufferedReader(new FileReader(propertyFile
          .toFile()))) {
        props.load(br);
      }
      return props;
    } catch (IOException ex) {
      LOG.log(Level.SEVERE, "Failed to load tutorial properties file", ex);
    }
    return new Properties();
  }
}
