package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * SDKManager manages the SDKs in a project root. Each service's
 * crashlytics.jar is kept in a subdirectory of a .sdks directory, next to a
 * default crashlytics.jar taken from the built-in SDK.
 */
public class SDKManager {

  private static final String ATTRIBUTES_KEY = "com/crashlytics/android/";
  private static final String VERSION_ATTRIBUTE = "Specification-Version";

  private final File _sdksDir;

  /*
   * The default SDK is used when no SDK has been downloaded for a service.
   */
  private final File _defaultSdk;

  /*
   * This lock ensures that only one SDK download occurs at a time.
   */
  private final Lock _downloadInvocationLock = new ReentrantLock();

  /*
   * This lock ensures that the SDK does not get copied while being retrieved.
   */
  private final ReadWriteLock _sdkLock = new ReentrantReadWriteLock();

  /**
   * Compares dotted version strings by their first three numeric parts, then
   * by the remaining text.
   */
  public static final Comparator<String> VERSION_STRING_COMPARATOR = new Comparator<String>() {
    @Override
    public int compare(String version, String compareTo) {
      String[] fromSplit = version.split("\\.", 4);
      String[] compareToSplit = compareTo.split("\\.", 4);

      int left, right;

      for(int i = 0; i < 3; i++) {
        left = Integer.parseInt(fromSplit[i]);
        right = Integer.parseInt(compareToSplit[i]);
        if(left < right) {
          return -1;
        } else if(left > right) {
          return 1;
        }
      }

      String leftTail = fromSplit.length > 3 ? fromSplit[3] : "";
      String rightTail = compareToSplit.length > 3 ? compareToSplit[3] : "";

      return leftTail.compareTo(rightTail);
    }
  };

  /**
   * Compares manifests by their SDK version.
   */
  public static final Comparator<Manifest> VERSION_COMPARATOR = new Comparator<Manifest>() {
    @Override
    public int compare(Manifest man1, Manifest man2) {
      return VERSION_STRING_COMPARATOR.compare(getVersion(man1),getVersion(man2));
    }
  };

  public SDKManager(File rootDir, InputStream builtInSdk) {
    _sdksDir = new File(rootDir, ".sdks");
    File defaultSdkHome = new File(_sdksDir, "default");
    defaultSdkHome.mkdirs();

    _defaultSdk = new File(defaultSdkHome, DeveloperTools.CRASHLYTICS_JAR);

    /*
     * Set the "built-in" crashlytics.jar as the default if there is none yet
     * or the built-in one is newer.
     */
    boolean updateDefault = false;

    Manifest currentDefaultManifest = null;

    try {
      if (_defaultSdk.exists()) {
        currentDefaultManifest = readManifest(_defaultSdk);
      }
    } catch (Exception e) {
      DeveloperTools.logW("Could not read manifest from " + _defaultSdk, e);
    }

    if(currentDefaultManifest == null) {
      updateDefault = true;
    } else {

      try {
        // Held in memory so that it can still be copied after its manifest was read.
        builtInSdk = new ByteArrayInputStream(builtInSdk.readAllBytes());
        JarInputStream input = new JarInputStream(builtInSdk);
        Manifest builtInSdkManifest = input.getManifest();
        int comp = VERSION_COMPARATOR.compare(builtInSdkManifest,currentDefaultManifest);

        updateDefault = comp > 0;
        input.close();
        builtInSdk.reset();
      } catch (Exception e) {
        DeveloperTools.logE("Could not read built in SDK", e);
        updateDefault = false;
      }
    }

    try {
      if(updateDefault) {
        try (FileOutputStream output = new FileOutputStream(_defaultSdk, false)) {
          FileUtils.redirect(builtInSdk,output);
          output.flush();
        }
      }
    } catch(Exception e) {
      DeveloperTools.logE("An error occurred creating the default SDK at " +
          _defaultSdk, e);
    }
  }

  /**
   * Copies the stored SDK for a service to the given path if it is newer than
   * the one already there. This method will block until the SDK has been
   * copied to the designated path.
   *
   * @param path the path to copy the SDK to
   * @throws IOException if an error occurs while copying the SDK
   *
   */
  public boolean updateSdk(String service, File path) throws IOException {
    /*
     * Lock the sdk file for reading in case another thread is downloading it
     * currently.
     */
    String currentVersion = null;

    if (path.exists()) {
      try {
        Manifest manifest = readManifest(path);
        currentVersion = getVersion(manifest);
      } catch (Exception e) {
        DeveloperTools.logW(
            "Exception while retrieving version from " + path +
            "; attempting to replace.", e);
      }
    }

    _sdkLock.readLock().lock();
    try {
      File current = getSdk(service);
      if(currentVersion == null) {
        FileUtils.copyFile(current, path);
        return true;
      }
      Manifest manifest = readManifest(current);
      String version = getVersion(manifest);
      if (VERSION_STRING_COMPARATOR.compare(version, currentVersion) > 0) {
        FileUtils.copyFile(current, path);
        return true;
      }
      return false;
    } finally {
      _sdkLock.readLock().unlock();
    }
  }

  /**
   * Downloads the SDK for the specified service from the Crashlytics API
   * service. This call will block the calling thread until the download
   * completes, or an IOException is thrown.
   *
   * @param service the service to retrieve the SDK for
   * @throws IOException
   */
  public boolean downloadUpdate(WebApi api, String service) throws IOException {
    /*
     * This invocation lock ensures that only one download occurs at once.
     *
     * The lock is taken *before* any file locks are created to prevent writing
     * updates to files while another download is occurring.
     */
    _downloadInvocationLock.lock();
    try {

      /*
       * This check does not need to be protected since the
       * _downloadInvocationLock ensures that only one thread can be here at a
       * time.
       */
      File current = getSdk(service);
      String currentVersion = getVersion(readManifest(current));

      Software sdk = api.getAndroidSDK(service, currentVersion);
      if(sdk == null) {
        // No update available
        return false;
      }

      File downloadRoot = new File(_sdksDir, service);
      File downloadDestination = new File(downloadRoot, DeveloperTools.CRASHLYTICS_JAR + ".dl");
      api.downloadFile(new URL(sdk.getDownloadUrl()), downloadDestination);

      try {
        _sdkLock.writeLock().lock();
        File crashlyticsJar = new File(downloadRoot, DeveloperTools.CRASHLYTICS_JAR);
        FileUtils.copyFile(downloadDestination, crashlyticsJar);
      } finally {
        try {
          if (downloadDestination.exists()) {
            downloadDestination.delete();
          }
        } finally {
          _sdkLock.writeLock().unlock();
        }
      }
    } finally {
      _downloadInvocationLock.unlock();
    }

    return true;
  }

  private File getSdk(String service) {
    File unpacked = new File(_sdksDir, service + File.separator + DeveloperTools.CRASHLYTICS_JAR);

    if (unpacked.exists()) {
      return unpacked;
    }

    return _defaultSdk;
  }

  /*
   * Reads the jar's manifest and closes the jar again.
   */
  private static Manifest readManifest(File jar) throws IOException {
    try (JarFile jarFile = new JarFile(jar)) {
      return jarFile.getManifest();
    }
  }

  public static String getVersion(Manifest manifest) {
    Attributes attributes = manifest.getAttributes(ATTRIBUTES_KEY);

    if (attributes == null) {
      return null;
    } else {
      return attributes.getValue(VERSION_ATTRIBUTE);
    }
  }
}
