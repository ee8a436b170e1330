/*
 * Read-only view of the values taken from an Android manifest. The constants name the meta-data
 * key for the API key and the internet permission checked through usesPermission.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.util.Hashtable;

public interface ManifestData {
  public static final String METADATA_API_KEY = "com.crashlytics.ApiKey";

  public static final String PERMISSION_INTERNET = "android.permission.INTERNET";

  public File getLauncherIcon();

  public String getPackage();

  public int getVersionCode();

  public String getVersionName();

  public boolean declaresService(String classname);

  public String getMainActivity();

  public String getApplicationClass();

  public Hashtable<String, String> getMetaData();

  public boolean usesPermission(String permission);
}
