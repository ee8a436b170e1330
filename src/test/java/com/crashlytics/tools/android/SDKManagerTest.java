/*
 * Checks how SDKManager keeps SDK jars. When built, it installs the built-in jar as
 * .sdks/default/crashlytics.jar under the root and replaces an older one. downloadUpdate fetches a
 * newer jar for a service from the API into .sdks/<service>/. updateSdk copies that jar into a
 * project when the project's copy is missing or older. Versions come from the manifests that
 * sdkJar writes, and the API is the local server started by StubServer.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.WebApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDKManagerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes an empty jar whose manifest holds the version as Specification-Version in a section
   * named com/crashlytics/android/; an existing file is overwritten.
   */
  static File sdkJar(File file, String version) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Attributes section = new Attributes();
    section.putValue("Specification-Version", version);
    manifest.getEntries().put("com/crashlytics/android/", section);
    file.getParentFile().mkdirs();
    new JarOutputStream(new FileOutputStream(file), manifest).close();
    return file;
  }

  static String version(File jar) throws IOException {
    try (JarFile jarFile = new JarFile(jar)) {
      return SDKManager.getVersion(jarFile.getManifest());
    }
  }

  @Test
  public void olderDefaultIsReplacedByTheBuiltInSdk() throws IOException {
    File root = tmp.newFolder("root");
    File defaultSdk = sdkJar(new File(root, ".sdks/default/crashlytics.jar"), "1.0.0");
    File builtIn = sdkJar(tmp.newFile("builtin.jar"), "1.1.0");

    new SDKManager(root, new FileInputStream(builtIn));
    assertEquals("1.1.0", version(defaultSdk));
  }

  @Test
  public void downloadsANewerSdkFromTheApiAndCopiesItIntoProjects() throws Exception {
    File root = tmp.newFolder("root");
    File data = tmp.newFolder("api");
    SDKManager manager = new SDKManager(root,
        new FileInputStream(sdkJar(tmp.newFile("builtin.jar"), "1.1.0")));
    assertEquals("1.1.0", version(new File(root, ".sdks/default/crashlytics.jar")));
    sdkJar(new File(data, "sdks/svc/crashlytics-1.2.0.jar"), "1.2.0");

    // StubServer sets the base URL property when it starts, so the WebApi must be built inside
    // this block.
    try (StubServer stub = new StubServer(data)) {
      WebApi api = new WebApi();
      assertTrue(manager.downloadUpdate(api, "svc"));
      assertEquals("1.2.0", version(new File(root, ".sdks/svc/crashlytics.jar")));
      // A second call returns false, because nothing newer than the 1.2.0 just fetched is found.
      assertFalse(manager.downloadUpdate(api, "svc"));
    }

    File projectJar = new File(tmp.newFolder("libs"), "crashlytics.jar");
    assertTrue(manager.updateSdk("svc", projectJar));
    assertEquals("1.2.0", version(projectJar));
    sdkJar(projectJar, "1.0.9");
    // 1.0.9 is older than 1.2.0, so the project jar is replaced.
    assertTrue(manager.updateSdk("svc", projectJar));
    assertEquals("1.2.0", version(projectJar));
    // 1.10.0 beats 1.2.0 because the parts compare as numbers (10 > 2), not as text, so the newer
    // project jar is left alone.
    sdkJar(projectJar, "1.10.0");
    assertFalse(manager.updateSdk("svc", projectJar));
    assertEquals("1.10.0", version(projectJar));
  }
}
