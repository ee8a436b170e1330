/*
 * Checks how ProguardConfig reads ProGuard files: finding the config named by proguard.config in
 * project.properties, the default mapping file name, and how updateConfig re-reads a list of
 * files.
 */
package com.crashlytics.tools.android.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.android.SampleProject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProguardConfigTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File file(String name, String text) throws IOException {
    return SampleProject.write(new File(tmp.getRoot(), name), text);
  }

  @Test
  public void findsTheConfigAndNamesTheMappingFile() throws IOException {
    File properties = file("project.properties", "target=android-8\nproguard.config=proguard.cfg\n");
    // The path comes back as written, relative; a properties file without the key gives null.
    assertEquals(new File("proguard.cfg"), ProguardConfig.findProguardConfigFile(properties));
    assertNull(ProguardConfig.findProguardConfigFile(file("other.properties", "target=android-8\n")));

    ProguardConfig config = new ProguardConfig(
        Arrays.asList(file("proguard.cfg", "-keep class com.example.**\n")), "4.7");
    assertTrue(config.isObsfucationEnabled());
    // With no -printmapping line, the mapping file defaults to mapping.txt.
    assertEquals(new File("mapping.txt"), config.getDeobfuscationFile());
    assertEquals("proguard", config.getObfuscatorId());
    assertEquals("4.7", config.getObfuscatorVersion());
  }

  @Test
  public void commentsAreDroppedAndLaterLinesWin() throws IOException {
    // A # starts a comment, so the second line of a.cfg does nothing; spaces around a line are
    // dropped too.
    File first = file("a.cfg", "-printmapping first.txt\n# -dontobfuscate\n");
    File second = file("b.cfg", "  -printmapping out/map.txt  # note\n");
    ProguardConfig config = new ProguardConfig(Arrays.asList(first, second), "4.7");
    assertTrue(config.isObsfucationEnabled());
    // For -printmapping the last file in the list wins: b.cfg over a.cfg, and a.cfg once the order
    // is swapped.
    assertEquals(new File("out/map.txt"), config.getDeobfuscationFile());

    config.updateConfig(Arrays.asList(second, first));
    assertEquals(new File("first.txt"), config.getDeobfuscationFile());

    config.updateConfig(Arrays.asList(first, file("c.cfg", "-dontobfuscate # off\n")));
    // The option in c.cfg, even with a trailing comment, turns it off, and the mapping file
    // becomes null.
    assertFalse(config.isObsfucationEnabled());
    assertNull(config.getDeobfuscationFile());

    // An empty list gives off with no mapping file.
    config.updateConfig(Collections.<File>emptyList());
    assertFalse(config.isObsfucationEnabled());
    assertNull(config.getDeobfuscationFile());
  }
}
