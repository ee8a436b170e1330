/*
 * Checks what DefaultAndroidProject reads from a sample project: the manifest fields, the launcher
 * icon file, and the build id and stored mapping zips, both of which start absent.
 */
package com.crashlytics.tools.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.android.SampleProject;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultAndroidProjectTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File icon(File project, String path) throws IOException {
    return SampleProject.write(new File(project, "res/" + path), "png");
  }

  @Test
  public void readsTheProjectAndItsManifest() throws IOException {
    File dir = SampleProject.create(tmp.newFolder("proj"), SampleProject.API_KEY);
    // The icon is found from the manifest's @drawable/ic_launcher as a file in a drawable folder;
    // its content is never read.
    File icon = icon(dir, "drawable-mdpi/ic_launcher.png");
    DefaultAndroidProject project = new DefaultAndroidProject(dir);
    ManifestData manifest = project.getManifestData();

    assertEquals("com.example.app", manifest.getPackage());
    assertEquals(7, manifest.getVersionCode());
    assertEquals("1.2", manifest.getVersionName());
    assertEquals("com.example.app.Main", manifest.getMainActivity());
    // The relative name .MyApp is completed with the package.
    assertEquals("com.example.app.MyApp", manifest.getApplicationClass());
    assertTrue(manifest.declaresService("com.example.app.SyncService"));
    assertTrue(manifest.declaresService("com.example.app.PushService"));
    // Only service entries count, so the activity's name is not a service.
    assertFalse(manifest.declaresService("com.example.app.Main"));
    assertEquals(SampleProject.API_KEY, manifest.getMetaData().get(ManifestData.METADATA_API_KEY));
    assertTrue(manifest.usesPermission(ManifestData.PERMISSION_INTERNET));
    assertFalse(manifest.usesPermission("android.permission.CAMERA"));
    assertEquals(icon.getAbsoluteFile(), project.getLauncherIcon());

    // There is no build id until updateBuildId writes one.
    assertNull(project.getBuildId());
    assertTrue(project.getDeobfuscationFiles().isEmpty());
    UUID buildId = project.updateBuildId();
    assertEquals(buildId, project.getBuildId());
    // Storing a mapping names the zip after the current build id.
    project.storeDeobfuscationFile(SampleProject.write(tmp.newFile("mapping.txt"), "m"),
        "proguard", "4.7");
    assertTrue(project.hasCachedDeobfuscationFiles());
    assertEquals(buildId + ".zip", project.getDeobfuscationFiles().get(0).getName());
  }

  @Test
  public void launcherIconMatchesTheExactName() throws IOException {
    File dir = SampleProject.create(tmp.newFolder("proj"), SampleProject.API_KEY);
    icon(dir, "drawable-hdpi/ic_launcher_round.png");
    // A file whose name only starts with ic_launcher is not taken.
    assertNull(new DefaultAndroidProject(dir).getLauncherIcon());

    // An upper-case .PNG extension still matches.
    File icon = icon(dir, "drawable-hdpi/ic_launcher.PNG");
    assertEquals(icon.getAbsoluteFile(), new DefaultAndroidProject(dir).getLauncherIcon());
  }
}
