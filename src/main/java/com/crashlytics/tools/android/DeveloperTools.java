package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DefaultAndroidProject;
import com.crashlytics.tools.android.project.DeobsUploader;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * An entry point for the Crashlytics pre-build developer tools.
 * Easiest usage is "--updateBuildId(--storeDeobs file)" with default command line arguments.
 * Optional argument "--uploadDeobs" added to trigger upload of the deobfuscation file.
 * If there is not a valid apiKey in AndroidManifest.xml an exception is thrown.
 */
public class DeveloperTools {

  /**
   * Implement this interface to provide a custom logger/error handler.
   */
  public interface Logger {
    void logD(String msg);
    void logI(String msg);
    /**
     * The Throwable may be null, because this class passes null for warnings that have no
     * exception.
     */
    void logW(String msg, Throwable ex);
    void logE(String msg, Throwable ex);
  }

  public static final String CRASHLYTICS_JAR = "crashlytics.jar";
  /**
   * The path is relative, so the data directory is resolved against the JVM's working directory.
   */
  public static final File CRASHLYTICS_DATA_ROOT = new File(".crashlytics_data");

  /**
   * Runs once when the class loads. A RuntimeException thrown here surfaces as
   * ExceptionInInitializerError, so no member of the class is usable until the path problem is
   * resolved.
   */
  static
  {
    // A regular file at this path can never become the directory, so it is rejected before any
    // mkdir attempt.
    if (CRASHLYTICS_DATA_ROOT.isFile())
    {
      throw new RuntimeException(CRASHLYTICS_DATA_ROOT.getAbsolutePath() +
        " is not a directory");
    }

    // An existing directory is kept as is; mkdir runs only when nothing exists at the path.
    if (!CRASHLYTICS_DATA_ROOT.exists() && !CRASHLYTICS_DATA_ROOT.mkdir())
    {
      throw new RuntimeException(CRASHLYTICS_DATA_ROOT.getAbsolutePath() +
        " could not be created.");
    }
  }


  private static org.apache.log4j.Logger l4jLogger =
      org.apache.log4j.Logger.getLogger("com.crashlytics.tools.android");

  //From CommandLine Options info
  protected static final String OPT_HELP = "help";
  protected static final String OPT_UPDATE_BUILD_ID = "updateBuildId";
  protected static final String OPT_DELETE_STRINGS_FILE = "deleteStringsFile";
  protected static final String OPT_STORE_DEOBS = "storeDeobs";
  protected static final String OPT_STORE_DEOBS_ARG = "file";
  protected static final String OPT_OBFUSCATOR = "obfuscator";
  protected static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
  protected static final String OPT_OBFUSCATOR_VERSION = "obVer";
  protected static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";
  protected static final String OPT_UPLOAD_DEOBS = "uploadDeobs";
  protected static final String OPT_PATH = "projectPath";
  protected static final String OPT_PATH_ARG = "path";
  protected static final String OPT_VERBOSE = "verbose";


  // From AndroidManifest
  protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";
  public static final String TEST_API_KEY = "testkey";
  public static final String STRINGS_API_KEY = "@string/api_key";

  //.data sub-directory
  public static final String LOCAL_DATA_SUBDIR = ".data";

  // Pattern for hex digits
  private static final Pattern HEX_PATTERN =
      Pattern.compile("[0-9a-f]+");

  // HTTP
  private static Logger customLogger;
  /**
   * Stays null until setWebApi is called, and processArgs hands it unchanged to DeobsUploader.
   */
  private static WebApi sharedWebApi;
  public static WebApi getWebApi() { return sharedWebApi; }
  public static void setWebApi(WebApi api)
  {
    // The api must be non-null because its base URL is read here. A non-default host only adds a
    // warning to the log, and the api is stored either way.
    if (!WebApi.DEFAULT_BASE_URL.equals(api.getBaseApiUrl())) {
      logW("Crashlytics API host: " + api.getBaseApiUrl(), null);
    }
    sharedWebApi = api;
  }

  /**
   * Passing null sends output back to log4j, because every log method checks customLogger on each
   * call.
   */
  public static void setLogger(Logger lgr) { customLogger = lgr; }

  /**
   * Each of the four log methods picks its sink at call time, so a setLogger call affects every
   * message logged after it.
   */
  public static void logD(String message) {
    if (DeveloperTools.customLogger == null) {
      DeveloperTools.l4jLogger.debug(message);
    } else {
      DeveloperTools.customLogger.logD(message);
    }
  }

  public static void logI(String message) {
    if (DeveloperTools.customLogger == null) {
      DeveloperTools.l4jLogger.info(message);
    } else {
      DeveloperTools.customLogger.logI(message);
    }
  }

  public static void logW(String message, Throwable t) {
    if (DeveloperTools.customLogger == null) {
      DeveloperTools.l4jLogger.warn(message, t);
    } else {
      DeveloperTools.customLogger.logW(message, t);
    }
  }

  public static void logE(String message, Throwable t) {
    if (DeveloperTools.customLogger == null) {
      DeveloperTools.l4jLogger.error(message, t);
    } else {
      DeveloperTools.customLogger.logE(message, t);
    }
  }

  public static boolean isValidApiKeyFormat(String apiKey) {
    if (apiKey == null) return false;
    // These two placeholder values pass without any length or hex check.
    if (apiKey.equals(DeveloperTools.TEST_API_KEY) || apiKey.equals(STRINGS_API_KEY)) {
      logI("ApiKey is " + apiKey);
      return true;
    }
    // A 40-character lowercase hex string passes. A 39-character key fails here before the regex
    // runs, and one uppercase letter fails the match, because the pattern accepts only 0-9 and
    // a-f.
    if (apiKey.length() != 40) return false;
    return HEX_PATTERN.matcher(apiKey).matches();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args)
  {
    // Installs the default WebApi, so an upload triggered from the command line has a client to
    // use.
    setWebApi(new WebApi());

    try {
      processArgs(args);
    } catch (Exception ex) {
      // Any failure, including an argument parse error, logs the exception, prints usage and exits
      // with status -1.
      DeveloperTools.logE("Crashlytics Developer Tools error.", ex);
      HelpFormatter formatter = new HelpFormatter();
      Options options = createOptions();
      formatter.printHelp(DeveloperTools.class.getName(),options);
      System.exit(-1);
    }
  }

  /**
   * Throws on unknown options, a missing action, an invalid key or an incomplete storeDeobs.
   * Actions requested before the failing step have already run by then.
   */
  public static void processArgs(String[] args) throws Exception {
    final Options options = createOptions();
    final CommandLineParser parser = new GnuParser();
    final CommandLine cmd = parser.parse( options, args);

    if(cmd.hasOption(OPT_VERBOSE)) {
      // Unused
    }

    // Joins the raw arguments for the debug log, each followed by a space; for example, a and b
    // become "a b ".
    StringBuilder argBuilder = new StringBuilder();
    for (String arg: args) {
      argBuilder.append(arg + " ");
    }

    logD("Invoked Crashlytics Developer Tools with arguments: " + argBuilder.toString());

    // Help returns before the action check and before the manifest is read, so it works outside a
    // project.
    if (cmd.hasOption(OPT_HELP)) {
      final HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp(DeveloperTools.class.getName(),options);
      return;
    }

    if (!cmd.hasOption(OPT_UPDATE_BUILD_ID) && !cmd.hasOption(OPT_DELETE_STRINGS_FILE) &&
        !cmd.hasOption(OPT_STORE_DEOBS) && !cmd.hasOption(OPT_UPLOAD_DEOBS)) {
      throw new IllegalArgumentException("Required argument(s) missing.");
    }

    // With no projectPath given, the current directory is treated as the project root.
    String projectPathStr = cmd.getOptionValue(OPT_PATH, ".");
    AndroidProject project = new DefaultAndroidProject(new File(projectPathStr));
    String apiKey = project.getManifestData().getMetaData().get(MANIFEST_API_KEY);

    // The key is checked before any action, so an invalid key aborts with the project unchanged.
    if (apiKey == null || !isValidApiKeyFormat(apiKey)) {
      throw new IllegalArgumentException("Invalid apiKey: " + apiKey);
    }
    logD("apiKey is " + apiKey);

    // Each action runs independently when its option is present, in the order shown.
    if (cmd.hasOption(OPT_UPDATE_BUILD_ID)) {
      logI("Updating build id");
      UUID buildId = project.updateBuildId();
      logD("Set build id to " + buildId);
    }

    if (cmd.hasOption(OPT_DELETE_STRINGS_FILE)) {
      // Removes the project's resource file; when combined with updateBuildId, this runs after the
      // id update.
      project.getResourceFile().delete();
    }

    if (cmd.hasOption(OPT_STORE_DEOBS)) {
      File deobsFile = new File(cmd.getOptionValue(OPT_STORE_DEOBS));
      if (!cmd.hasOption(OPT_OBFUSCATOR) || !cmd.hasOption(OPT_OBFUSCATOR_VERSION)) {
        throw new IllegalArgumentException("storeDeobs requires obfuscator and obVer");
      }

      String obfuscatorId = cmd.getOptionValue(OPT_OBFUSCATOR);
      String obfuscatorVersion = cmd.getOptionValue(OPT_OBFUSCATOR_VERSION);

      logI("Saving deobfuscation file: " + deobsFile);
      project.storeDeobfuscationFile(deobsFile, obfuscatorId, obfuscatorVersion);
    }

    // With no cached files, nothing is sent and nothing is logged. A failed upload only logs a
    // warning, and the method still returns normally.
    if (cmd.hasOption(OPT_UPLOAD_DEOBS)) {
      boolean hasFilesToUpload = project.hasCachedDeobfuscationFiles();
      DeobsUploader uploader = new DeobsUploader(getWebApi());
      if (hasFilesToUpload) {
        if (uploader.uploadDeobfuscationFiles(project, apiKey)) {
          logI("Deobfuscation file(s) uploaded.");
        } else {
          logW("Deobfuscation file upload FAILED - check network connectivity and try again", null);
        }
      }
    }
  }

  /**
   * Builds a new Options set on each call; both parsing and the help output in main use it.
   */
  protected static Options createOptions() {
    final Options options = new Options();

    // Options built with this constructor take no argument and act as presence flags.
    final Option opUpdateBuildId = new Option(OPT_UPDATE_BUILD_ID,
        "Update the Crashlytics-specific build ID for the project.");

    final Option opDeleteStringsFile = new Option(OPT_DELETE_STRINGS_FILE,
        "Delete the strings.xml file containing the build ID");

    final Option opStoreDeobs;
    // OptionBuilder keeps static state, and create resets it. Each
    // withArgName/hasArg/withDescription sequence must therefore end with create before the next
    // option begins.
    OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Store the specified deobfuscation file in preparation for upload.");
    opStoreDeobs = OptionBuilder.create(OPT_STORE_DEOBS);

    final Option opDeobConfId;
    OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Optionally specify an obfuscator vendor " +
        "identifier for use with storeDeobs [default=\"proguard\"].");
    opDeobConfId = OptionBuilder.create(OPT_OBFUSCATOR);

    final Option opDeobVersion;
    OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Optionally specify the obfuscator vendor " +
        "software version for use with obfuscator [default=\"4.7\"].");
    opDeobVersion = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);

    final Option opUploadDeobs = new Option(OPT_UPLOAD_DEOBS,
        "Attempt to upload deobfuscation file(s) to Crashlytics servers.");

    final Option opPathToManifest;
    OptionBuilder.withArgName(OPT_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to Android project (location of AndroidManifest.xml)");
    opPathToManifest = OptionBuilder.create(OPT_PATH);

    final Option opVerbose = new Option(OPT_VERBOSE,
        "Verbose output");

    final Option opHelp = new Option(OPT_HELP,
        "Display command help.");

    options.addOption(opUpdateBuildId);
    options.addOption(opDeleteStringsFile);
    options.addOption(opStoreDeobs);
    options.addOption(opDeobConfId);
    options.addOption(opDeobVersion);
    options.addOption(opUploadDeobs);
    options.addOption(opPathToManifest);
    options.addOption(opVerbose);
    options.addOption(opHelp);

    return options;
  }
}
