/*
 * For each cached .zip in the project, loads the .meta sidecar with the same build id, turns it
 * into request parameters and sends the zip to the web API. Both files are deleted when an upload
 * succeeds. The overall result is true only when every file was uploaded.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Uploads cached deobfuscation files together with their metadata.
 */
public class DeobsUploader {

  private static final String REQUEST_DEOBS_FORMAT = "%s/api/v1/%s/deobs";

  private final WebApi _webApi;

  public DeobsUploader(WebApi webApi) {
    _webApi = webApi;
  }

  /**
   * A failed upload does not stop the loop, but an IOException from any file does. An empty cache
   * counts as success, since 0 equals 0.
   */
  public boolean uploadDeobfuscationFiles(AndroidProject project, String apiKey) throws IOException {
    List<File> deobsFiles = project.getDeobfuscationFiles();
    int filesUploaded = 0;
    for (File deobsFile : deobsFiles) {
      if (uploadDeobsFile(deobsFile, apiKey)) filesUploaded++;
    }

    // Only successful if we upload all files.
    return (filesUploaded == deobsFiles.size());
  }

  private boolean uploadDeobsFile(File deobsFile, String apiKey) throws IOException {
    String buildId = buildIdFromFilename(deobsFile);
    // The sidecar is found in the same folder by swapping the extension, so "abc.zip" pairs with
    // "abc.meta".
    File storedDataFile = new File(deobsFile.getParent(), buildId
        + DeobsMetadata.DEOBS_DATA_EXTENSION);

    DeobsMetadata data = new DeobsMetadata();
    data.load(storedDataFile);

    Map<String, String> params = data.toMap();
    // The URL is the API base URL followed by /api/v1/<apiKey>/deobs.
    URL url = new URL(String.format(REQUEST_DEOBS_FORMAT, _webApi.getBaseApiUrl(), apiKey));

    boolean uploaded = _webApi.sendFile(url, deobsFile, "application/zip",
        DeobsMetadata.PARAM_DEOBS_FILE, params);

    // Uploaded files are removed from the local cache.
    if (uploaded) {
      storedDataFile.delete();
      deobsFile.delete();
    }

    return uploaded;
  }

  /**
   * The relationship between the filename and the buildId is static.
   */
  private String buildIdFromFilename(File deobsFile) {
    String name = deobsFile.getName();
    // Strips the last ".zip", so "abc.zip" gives "abc".
    return name.substring(0, name.lastIndexOf(DeobsMetadata.DEOBS_EXTENSION));
  }
}
