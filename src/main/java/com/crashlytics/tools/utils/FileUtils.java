package com.crashlytics.tools.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility methods for working with Files and Streams
 */
public class FileUtils {

  /**
   * characterOffset assumes every line in the scanned file ends with exactly this separator, e.g.
   * 2 chars for "\r\n" on Windows.
   */
  public static String ENDLINE              = System.getProperty("line.separator");

  private static final int ZIP_BUFFER = 2048;

  /**
   * Determines whether the given jar name is a Crashlytics jar file
   * 
   * @param filename
   *          The name of the file
   * @return true if the file is a Crashlytics jar
   */
  public static boolean isCrashlyticsJar(String filename) {
    String name = filename.toLowerCase();
    // Case-insensitive and tested on the bare name: "Crashlytics-1.0.JAR" matches, but
    // "libs/crashlytics-1.0.jar" does not.
    return name.endsWith(".jar") && name.startsWith("crashlytics-");
  }

  /**
   * Verifies that a directory exists, creating it if necessary.
   * 
   * @param directory
   *          The file directory to verify
   * @throws IOException
   *           if directory creation fails
   */
  public static void verifyDirectory(File directory) throws IOException {
    if (!directory.exists()) {
      // The mkdir result is ignored. The check below catches both a failed create and a plain file
      // at this path.
      directory.mkdir();
    }

    if (!(directory.exists() && directory.isDirectory())) {
      throw new IOException("Could not create directory: " + directory);
    }
  }

  /**
   * Redirects the input stream to the output stream synchronously.
   * 
   * @param inputStream
   *          the in stream
   * @param outputStream
   *          the out stream
   * @throws IOException
   *           on I/O error
   */
  public static void redirect(InputStream inputStream, OutputStream outputStream) throws IOException {

    // Neither stream is closed here; the caller owns both.
    byte[] buf = new byte[1024];
    int len;
    while ((len = inputStream.read(buf)) != -1) {
      outputStream.write(buf, 0, len);
    }
    outputStream.flush();
  }

  /**
   * Redirects the input stream to the output stream asynchronously (starts a
   * new Thread)
   * 
   * @param inputStream
   *          the in stream
   * @param outputStream
   *          the out stream
   * @return the started thread
   */
  public static Thread redirectAsync(final InputStream inputStream, final OutputStream outputStream) {
    // An IOException ends up in the thread's uncaught handler, not with the caller. Join the
    // returned thread to wait for completion.
    Thread thread = new Thread(new Runnable(){
      public void run() {
        try {
          redirect(inputStream, outputStream);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
    thread.start();

    return thread;
  }

  /**
   * Copies a file
   * 
   * @param src
   *          the source file
   * @param dest
   *          the destination file
   * @throws IOException
   *           on any I/O error
   */
  public static void copyFile(File src, File dest) throws IOException {
    FileChannel source = null;
    FileChannel target = null;
    try {
      source = new FileInputStream(src).getChannel();
      // Opening the output truncates any existing destination.
      target = new FileOutputStream(dest).getChannel();
      target.transferFrom(source, 0, source.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (target != null) {
        target.close();
      }
    }
  }

  /**
   * Zips a file to a destination zip file
   *
   * @param src
   *          the source jar file to zip
   * @param dest
   *          the zipped jar file
   * @param fullPath
   *          whether the full path or just the file name is used in the zip
   * @throws IOException
   *           on exception
   */
  public static void zip(File src, File dest, boolean fullPath) throws IOException {
    if (!(src.exists() && src.isFile())) {
      throw new IllegalArgumentException("Source file does not exist: " + src);
    }
    try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(src));
        FileOutputStream destStream = new FileOutputStream(dest);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(destStream))) {
      byte data[] = new byte[ZIP_BUFFER];

      // toString keeps the path exactly as given, relative or absolute, so the entry name mirrors
      // how src was built.
      String entryName = fullPath ? src.toString() : src.getName();
      ZipEntry entry = new ZipEntry(entryName);
      // The archive always holds exactly one entry.
      out.putNextEntry(entry);
      int count;
      while((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
        out.write(data, 0, count);
      }
    }
  }
  /**
   * Unzips a file to a destination
   *
   * @param src
   *          The source jar file
   * @param destDir
   *          The destination directory
   * @throws IOException
   *           on exception
   */
  public static void unzip(File src, File destDir) throws IOException {
    try (ZipFile zipFile = new ZipFile(src)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        // grab a zip file entry
        ZipEntry entry = entries.nextElement();
        File outFile = new File(destDir, entry.getName());
        // refuse entries that would land outside the destination directory
        if (!outFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
          throw new IOException("Zip entry outside destination directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          outFile.mkdirs();
          continue;
        }
        outFile.getParentFile().mkdirs();
        try (InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
            FileOutputStream fos = new FileOutputStream(outFile);
            BufferedOutputStream dest = new BufferedOutputStream(fos, ZIP_BUFFER)) {
          int count;
          byte[] data = new byte[ZIP_BUFFER];
          while ((count = is.read(data, 0, ZIP_BUFFER)) != -1) {
            dest.write(data, 0, count);
          }
          // write the current file to disk
          dest.flush();
        }
      }
    }
  }

  /**
   * Reads the first entry of a zip file as a string
   * 
   * @param src
   *          the zip file to read
   * @return the string value inside the zip
   * @throws IOException
   *           if the file does not exist or could not be read
   */
  public static String unzipToString(File src) throws IOException {
    if (!(src.exists() && src.isFile())) { // coverage exempt
      throw new FileNotFoundException("source file does not exist: " + src);
    }

    try (ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)))) {
      // Only the first entry is read. Reads on a ZipInputStream stop at the end of the current
      // entry.
      zipStream.getNextEntry();
      return streamToString(zipStream);
    }
  }

  /**
   * Converts a text file to a string
   * 
   * @param src
   *          the source file to convert
   * @return the file as a string
   * @throws FileNotFoundException
   *           if the file was not found
   */
  public static String fileToString(File src) throws IOException {
    if (!(src.exists() && src.isFile())) { // coverage exempt
      throw new FileNotFoundException("source file does not exist: " + src);
    }

    try (Scanner s = new Scanner(src)) {
      // "\A" matches only at the start of input, so next() returns the whole file. An empty file
      // has no token and gives "".
      return s.useDelimiter("\\A").hasNext() ? s.next() : "";
    }
  }

  /**
   * Reads all of the data from the stream as a string.
   * Uses \\A as a delimitter to read all contents
   *
   * @param inputStream the stream of data to read
   * @return String
   */
  public static String streamToString(InputStream inputStream) {

    Scanner s = new Scanner(inputStream);
    // Same whole-input read as fileToString. An empty stream gives "".
    return s.useDelimiter("\\A").hasNext() ? s.next() : "";
  }

  /**
   * Returns the character offset into a image file at the line:charColumn position
   * 
   * @param imageFile the file to search in
   * @param line the line in the file
   * @param charColumn the column in the line
   * @return the character offset into the image file, or -1 if not found
   * @throws IOException on IO error
   */
  public static int characterOffset(File imageFile, int line, int charColumn) throws IOException {
    int lineNumber = 0;
    int totalCharCount = 0;
    String nextLine = null;

    BufferedReader reader = new BufferedReader(new FileReader(imageFile));
    while ((nextLine = reader.readLine()) != null) {
      // The compare uses the value before incrementing. A negative line therefore reaches the next
      // branch on the first line and returns -1.
      if (lineNumber++ == line) {
        // charColumn is not checked against the line's length.
        totalCharCount += charColumn;
        break;
      } else if (lineNumber > line) {
        reader.close();
        return -1;
      }

      totalCharCount += (nextLine.length() + ENDLINE.length());
    }

    reader.close();
    // A line past the end of the file is not found either.
    return lineNumber > line ? totalCharCount : -1;
  }
}
