/*
 * Exercises the FileUtils helpers in one pass: zipping, unzipping, copying, reading streams,
 * character offsets and the SDK jar name check. It confirms that the open file count is the same
 * before and after. A second test checks that unzip refuses an entry whose path leaves the target
 * folder.
 */
package com.crashlytics.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.tools.android.SampleProject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Counts open file descriptors; the cast needs a JVM whose OS bean is the Unix one and throws
   * ClassCastException on others.
   */
  private static long openFiles() {
    return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
        .getOpenFileDescriptorCount();
  }

  @Test
  public void filesAndStreams() throws Exception {
    long openBefore = openFiles();
    String text = "line one" + FileUtils.ENDLINE + "line two" + FileUtils.ENDLINE;
    File src = SampleProject.write(tmp.newFile("src.txt"), text);
    File zip = new File(tmp.getRoot(), "src.zip");
    FileUtils.zip(src, zip, false);
    assertEquals(text, FileUtils.unzipToString(zip));
    File out = tmp.newFolder("out");
    FileUtils.unzip(zip, out);
    assertEquals(text, FileUtils.fileToString(new File(out, "src.txt")));
    File jar = tmp.newFile("lib.jar");
    // The directory entry com/ comes before the file inside it, so unzip meets both kinds of
    // entry.
    ZipOutputStream jarOut = new ZipOutputStream(new FileOutputStream(jar));
    jarOut.putNextEntry(new ZipEntry("com/"));
    jarOut.putNextEntry(new ZipEntry("com/example/A.class"));
    jarOut.write('x');
    jarOut.close();
    FileUtils.unzip(jar, out);
    assertEquals("x", FileUtils.fileToString(new File(out, "com/example/A.class")));

    File copy = new File(tmp.getRoot(), "copy.txt");
    FileUtils.copyFile(src, copy);
    assertEquals(text, FileUtils.fileToString(copy));
    assertEquals("abc", FileUtils.streamToString(new ByteArrayInputStream("abc".getBytes())));
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    // join waits for the copy to finish before the sink is read.
    FileUtils.redirectAsync(new ByteArrayInputStream("async".getBytes()), sink).join();
    assertEquals("async", sink.toString());

    assertEquals(0, FileUtils.characterOffset(src, 0, 0));
    assertEquals(8 + FileUtils.ENDLINE.length() + 5, FileUtils.characterOffset(src, 1, 5));
    // A negative line gives -1.
    assertEquals(-1, FileUtils.characterOffset(src, -1, 0));

    // The upper-case name with a version passes, while the plain lower-case name does not.
    assertTrue(FileUtils.isCrashlyticsJar("Crashlytics-1.0.JAR"));
    assertFalse(FileUtils.isCrashlyticsJar("crashlytics.jar"));
    // The count must match the one taken before the helpers ran.
    assertEquals("every file the helpers opened is closed", openBefore, openFiles());
  }

  @Test
  public void unzipRefusesEntriesOutsideTheTarget() throws IOException {
    File zip = tmp.newFile("evil.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    // The ../ prefix would put the file one level above target, in the temporary root.
    out.putNextEntry(new ZipEntry("../escape.txt"));
    out.write('x');
    out.close();
    try {
      FileUtils.unzip(zip, tmp.newFolder("target"));
      fail("unzipped outside the target");
    } catch (IOException expected) {
    }
    // The refusal must come before anything is written.
    assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
  }
}
