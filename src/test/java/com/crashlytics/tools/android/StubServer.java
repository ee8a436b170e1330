/*
 * Starts stubs/ApiServer.java in a child JVM with this classpath, port 0 and the given data
 * folder, and reads the first output line as the base URL. It sets the WebApi base URL property to
 * that URL; close clears the property, then ends the process and waits for it.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs stubs/ApiServer.java, the API's stand-in, and points new WebApi objects at it. */
public class StubServer implements AutoCloseable {
  private final Process _process;
  public final String baseUrl;

  public StubServer(File dataFolder) throws IOException {
    _process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "stubs/ApiServer.java", "0", dataFolder.getPath())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    baseUrl = new BufferedReader(new InputStreamReader(_process.getInputStream())).readLine();
    if (baseUrl == null) throw new IOException("the stub did not start");
    System.setProperty(WebApi.BASE_URL_PROPERTY, baseUrl);
  }

  @Override
  public void close() throws InterruptedException {
    System.clearProperty(WebApi.BASE_URL_PROPERTY);
    _process.destroy();
    _process.waitFor();
  }
}
