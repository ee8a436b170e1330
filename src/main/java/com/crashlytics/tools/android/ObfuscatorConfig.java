package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The settings of an obfuscator, read from its config files.
 */
public interface ObfuscatorConfig {
  public void updateConfig(List<File> configFiles) throws IOException;

  public boolean isObsfucationEnabled();

  public File getDeobfuscationFile();

  public String getObfuscatorId();

  public String getObfuscatorVersion();
}
