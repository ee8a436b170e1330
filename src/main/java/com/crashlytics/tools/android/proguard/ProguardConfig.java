package com.crashlytics.tools.android.proguard;

import com.crashlytics.tools.android.ObfuscatorConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class ProguardConfig implements ObfuscatorConfig {

  public static final String PROGUARD_ID = "proguard";

  private static final String PROGUARD_CONFIG_PROPERTY = "proguard.config";

  private static final String DEFAULT_MAPPING_FILE = "mapping.txt";

  public static final String OPTION_DONT_OBFUSCATE = "-dontobfuscate";
  public static final String OPTION_PRINT_MAPPING = "-printmapping";

  private final String _version;
  private List<File> _configFiles = null;

  private boolean _obfuscates = false;
  private File _deobfuscationFile = null;


  public static String getProguardVersion(File proguardRoot) {
    return "4.7";
  }

  public ProguardConfig(List<File> configFiles, String version) throws IOException {
    _version = version;
    updateConfig(configFiles);
  }

  public List<File> getConfigFiles() {
    return _configFiles;
  }

  /**
   * Reads the given config files to find out whether obfuscation is turned off and where the
   * mapping file will be written.
   */
  @Override
  public void updateConfig(List<File> configFiles) throws IOException {
    _obfuscates = !configFiles.isEmpty();
    _deobfuscationFile = null;
    // The list is copied, so later changes to the caller's list do not show up in getConfigFiles.
    _configFiles = new LinkedList<File>(configFiles);

    if (configFiles.isEmpty()) return;

    boolean dontObfuscate = false;
    // Lets obfuscation scripts override mappings file location.
    String mappingsFile = getDefaultMappingsFile();

    for (File config : configFiles) {
      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new FileReader(config));

        String line;
        while ((line = reader.readLine()) != null) {
          // Drops the trailing comment before matching, so "-printmapping out.txt # keep" becomes
          // "-printmapping out.txt".
          if (line.contains("#")) line = line.substring(0, line.indexOf("#"));
          line = line.trim();

          if (line.startsWith(OPTION_DONT_OBFUSCATE)) {
            dontObfuscate = true;
          } else if (line.startsWith(OPTION_PRINT_MAPPING)) {
            // replaceFirst takes a regex, but the option holds no regex metacharacters, so it is
            // removed literally and only the path is left.
            mappingsFile = line.replaceFirst(OPTION_PRINT_MAPPING, "").trim();
          }
        }
      } finally {
        // The reader is closed even when reading fails. The IOException then propagates with the
        // fields as reset at the top of the method.
        if (reader != null) reader.close();
      }
    }

    _obfuscates = !dontObfuscate;
    // A relative path such as "mapping.txt" is resolved by File against the process working
    // directory.
    if (_obfuscates) _deobfuscationFile = new File(mappingsFile);
  }

  /**
   * Protected so that a subclass can supply a different default when no -printmapping is present.
   */
  protected String getDefaultMappingsFile() {
    return DEFAULT_MAPPING_FILE;
  }


  @Override
  public boolean isObsfucationEnabled() {
    return _obfuscates;
  }
  @Override
  public File getDeobfuscationFile() {
    return _deobfuscationFile;
  }

  @Override
  public String getObfuscatorId() {
    return PROGUARD_ID;
  }
  @Override
  public String getObfuscatorVersion() {
    return _version;
  }

  /**
   * Throws when the properties file is missing, and returns null when the proguard.config key is
   * absent. The value is turned into a File exactly as written.
   */
  public static File findProguardConfigFile(File propertiesFile) throws FileNotFoundException,
      IOException {
    if (!propertiesFile.exists()) throw new FileNotFoundException("Properties file not found: "
        + propertiesFile);

    Properties properties = new Properties();
    properties.load(new FileReader(propertiesFile));

    if (properties.containsKey(PROGUARD_CONFIG_PROPERTY)) {
      String proguardConfigProperty = (String)properties.get(PROGUARD_CONFIG_PROPERTY);
      return new File(proguardConfigProperty);
    }

    return null;
  }
}
