package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public interface AndroidProject {
  public static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";

  /**
   * The manifest is expected at the project root.
   */
  public File getManifestFile();

  public ManifestData getManifestData();

  public File getResourceFile();

  /**
   * Location of the project root.
   */
  public File getLocation();

  public File getLauncherIcon() throws IOException;

  /**
   * Replaces the stored build id and returns the new one. getBuildId only reads the current one.
   */
  public UUID updateBuildId() throws IOException;

  public UUID getBuildId() throws IOException;

  public File getDataDirectory();

  /**
   * Stores a zipped copy of the deobfuscation file in the data directory, together with its
   * metadata.
   */
  public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion)
      throws IOException;

  public boolean hasCachedDeobfuscationFiles();

  /**
   * Returns an empty list when nothing is cached.
   */
  public List<File> getDeobfuscationFiles() throws IOException;
}
