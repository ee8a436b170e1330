/*
 * Writes the smallest Android project the tool tests read: an empty res folder and a manifest with
 * package com.example.app, versionCode 7, versionName 1.2, a relative application class, one
 * launcher activity, two services, the INTERNET permission and the API key meta-data.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Writes a small Android project for the tests. */
public class SampleProject {
  public static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";

  /**
   * Can be called again on an existing folder to rewrite the manifest, for example with a
   * different key.
   */
  public static File create(File dir, String apiKey) throws IOException {
    new File(dir, "res").mkdirs();
    write(new File(dir, "AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"com.example.app\" android:versionCode=\"7\" android:versionName=\"1.2\">\n"
        + "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
        + "  <application android:name=\".MyApp\" android:icon=\"@drawable/ic_launcher\">\n"
        + "    <activity android:name=\"com.example.app.Main\"><intent-filter>\n"
        + "      <action android:name=\"android.intent.action.MAIN\"/>\n"
        + "      <category android:name=\"android.intent.category.LAUNCHER\"/>\n"
        + "    </intent-filter></activity>\n"
        + "    <service android:name=\"com.example.app.SyncService\"/>\n"
        + "    <service android:name=\"com.example.app.PushService\"/>\n"
        + "    <meta-data android:name=\"" + DeveloperTools.MANIFEST_API_KEY + "\""
        + " android:value=\"" + apiKey + "\"/>\n"
        + "  </application>\n"
        + "</manifest>\n");
    return dir;
  }

  public static File write(File file, String text) throws IOException {
    // Parent folders are made first; an existing file is overwritten, using the platform's default
    // charset.
    file.getParentFile().mkdirs();
    FileWriter writer = new FileWriter(file);
    writer.write(text);
    writer.close();
    return file;
  }
}
