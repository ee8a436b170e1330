/*
 * Runs DeveloperTools.processArgs end to end on a sample project in a temporary folder. It checks
 * the build id written to the strings file, the help text, storing mapping files with their
 * metadata, uploading them to the local server started by StubServer, logging through a custom
 * logger, and which bad inputs are refused and with which exception. run adds --projectPath to
 * every call, so each test passes only the actions. WebApi reads its base URL when it is built, so
 * tests set the system property first and then hand a new WebApi to setWebApi.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.DefaultAndroidProject;
import com.crashlytics.tools.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import org.apache.commons.cli.Option;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeveloperToolsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File project;

  @Before
  public void setUp() throws IOException {
    // Each test starts from a fresh project with a valid key; mistakesAreRefused later replaces
    // it.
    project = SampleProject.create(tmp.newFolder("proj"), SampleProject.API_KEY);
  }

  /**
   * Appends --projectPath and the path after the given args; for example, run with only
   * --updateBuildId passes three strings.
   */
  private void run(String... args) throws Exception {
    String[] all = new String[args.length + 2];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = "--projectPath";
    all[args.length + 1] = project.getPath();
    DeveloperTools.processArgs(all);
  }

  @Test
  public void updateBuildIdWritesAFreshIdEachRun() throws Exception {
    File strings = new File(project, "res/values/com_crashlytics_export_strings.xml");
    run("--updateBuildId");
    UUID first = new DefaultAndroidProject(project).getBuildId();
    assertTrue(FileUtils.fileToString(strings).contains(first.toString()));

    run("--updateBuildId");
    UUID second = new DefaultAndroidProject(project).getBuildId();
    // A second run replaces the id: the new id differs, and the old one is gone from the file.
    assertNotEquals(first, second);
    assertFalse(FileUtils.fileToString(strings).contains(first.toString()));
  }

  @Test
  public void deleteStringsFileRemovesTheBuildIdFile() throws Exception {
    run("--updateBuildId");
    File strings = new DefaultAndroidProject(project).getResourceFile();
    assertTrue(strings.isFile());
    run("--deleteStringsFile");
    assertFalse(strings.exists());
  }

  @Test
  public void helpPrintsEveryOption() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped to capture the help text, and it is restored in finally so later
    // output still reaches the console.
    System.setOut(new PrintStream(printed));
    try {
      DeveloperTools.processArgs(new String[] {"--help"});
    } finally {
      System.setOut(stdout);
    }
    for (Object option : DeveloperTools.createOptions().getOptions()) {
      // Each option's short name, with one dash in front, must appear in the printed help.
      assertTrue(printed.toString(), printed.toString().contains("-" + ((Option)option).getOpt()));
    }
  }

  @Test
  public void storeDeobsZipsTheFileWithItsMetadataOncePerBuildId() throws Exception {
    File mapping = SampleProject.write(tmp.newFile("mapping.txt"), "a.b.C -> a:\n");
    // A single run both makes the build id and stores the mapping under it.
    run("--updateBuildId", "--storeDeobs", mapping.getPath(), "--obfuscator", "proguard",
        "--obVer", "4.7");

    DefaultAndroidProject android = new DefaultAndroidProject(project);
    String buildId = android.getBuildId().toString();
    List<File> stored = android.getDeobfuscationFiles();
    assertEquals(1, stored.size());
    assertEquals(buildId + ".zip", stored.get(0).getName());
    assertEquals("a.b.C -> a:\n", FileUtils.unzipToString(stored.get(0)));
    String meta = FileUtils.fileToString(new File(stored.get(0).getParent(), buildId + ".meta"));
    for (String field : new String[] {buildId, "com.example.app", "\"7\"", "\"1.2\"",
        "proguard", "4.7"}) {
      assertTrue(meta, meta.contains(field));
    }

    try {
      // Without --updateBuildId the id stays the same, so storing a second time for it throws
      // IllegalStateException.
      run("--storeDeobs", mapping.getPath(), "--obfuscator", "proguard", "--obVer", "4.7");
      fail("stored twice for one build id");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void uploadDeobsSendsEveryStoredFileAndKeepsRefusedOnes() throws Exception {
    File mapping = SampleProject.write(tmp.newFile("mapping.txt"), "a.b.C -> a:\n");
    // Two runs give two build ids, and so two stored zips.
    for (int build = 0; build < 2; build++) {
      run("--updateBuildId", "--storeDeobs", mapping.getPath(), "--obfuscator", "proguard",
          "--obVer", "4.7");
    }
    DefaultAndroidProject android = new DefaultAndroidProject(project);
    List<File> stored = android.getDeobfuscationFiles();
    assertEquals(2, stored.size());

    File data = tmp.newFolder("api");
    try (StubServer stub = new StubServer(data)) {
      // With the /nowhere prefix, the upload path matches no route of the server and it answers
      // 404; sendFile then returns false, and both files stay stored.
      System.setProperty(WebApi.BASE_URL_PROPERTY, stub.baseUrl + "/nowhere");
      DeveloperTools.setWebApi(new WebApi());
      run("--uploadDeobs");
      assertEquals(2, android.getDeobfuscationFiles().size());

      System.setProperty(WebApi.BASE_URL_PROPERTY, stub.baseUrl);
      DeveloperTools.setWebApi(new WebApi());
      run("--uploadDeobs");
    }
    // Uploaded files are removed from the project's deobs folder, and the server keeps each zip
    // and its fields under the API key taken from the manifest.
    assertEquals(0, new File(android.getDataDirectory(), "deobs").list().length);
    File received = new File(data, "deobs/" + SampleProject.API_KEY);
    for (File zip : stored) {
      String buildId = zip.getName().replace(".zip", "");
      assertEquals("a.b.C -> a:\n", FileUtils.unzipToString(new File(received, zip.getName())));
      String fields = FileUtils.fileToString(new File(received, buildId + ".fields"));
      // The server writes one name=value per line, so the trailing newline makes this an exact
      // match of the value.
      assertTrue(fields, fields.contains("resource[uuid]=" + buildId + "\n"));
      assertTrue(fields, fields.contains("resource[vendor]=proguard\n"));
    }
  }

  @Test
  public void customLoggerGetsTheMessagesAndAnOtherApiHostIsWarned() throws Exception {
    final StringBuilder log = new StringBuilder();
    DeveloperTools.setLogger(new DeveloperTools.Logger() {
      public void logD(String msg) { log.append("D ").append(msg).append('\n'); }
      public void logI(String msg) { log.append("I ").append(msg).append('\n'); }
      public void logW(String msg, Throwable ex) { log.append("W ").append(msg).append('\n'); }
      public void logE(String msg, Throwable ex) { log.append("E ").append(msg).append('\n'); }
    });
    try {
      DeveloperTools.setWebApi(new WebApi());
      // With the property unset, which StubServer.close ensures, the default host logs nothing.
      assertEquals("", log.toString());
      System.setProperty(WebApi.BASE_URL_PROPERTY, "http://127.0.0.1:9");
      DeveloperTools.setWebApi(new WebApi());
      // Any other host draws a warning that names it.
      assertTrue(log.toString(),
          log.toString().contains("W Crashlytics API host: http://127.0.0.1:9"));
      run("--updateBuildId");
      assertTrue(log.toString(), log.toString().contains("I Updating build id"));
    } finally {
      // Runs even if an assertion fails, so later tests see the default host.
      System.clearProperty(WebApi.BASE_URL_PROPERTY);
      DeveloperTools.setLogger(null);
    }
  }

  /**
   * Requires the exact exception class, not a subclass; a run that succeeds fails the test.
   */
  private void assertRefused(Class<? extends Exception> type, String... args) {
    try {
      run(args);
      fail("accepted " + String.join(" ", args));
    } catch (Exception e) {
      assertEquals(e.toString(), type, e.getClass());
    }
  }

  @Test
  public void mistakesAreRefused() throws Exception {
    // Giving no action at all is refused.
    assertRefused(IllegalArgumentException.class);
    File mapping = SampleProject.write(tmp.newFile("mapping.txt"), "x");
    // --storeDeobs without --obVer is refused.
    assertRefused(IllegalArgumentException.class, "--updateBuildId", "--storeDeobs",
        mapping.getPath(), "--obfuscator", "proguard");

    // Rewrites the manifest in place with a key in a form that is not accepted.
    SampleProject.create(project, "not-a-key");
    assertRefused(IllegalArgumentException.class, "--updateBuildId");

    new File(project, "AndroidManifest.xml").delete();
    // A missing manifest surfaces as IOException, not as IllegalArgumentException.
    assertRefused(IOException.class, "--updateBuildId");

    project = SampleProject.create(tmp.newFolder("nores"), SampleProject.API_KEY);
    // delete succeeds because create left res empty; a project without res is refused.
    new File(project, "res").delete();
    assertRefused(IllegalArgumentException.class, "--updateBuildId");
  }
}
