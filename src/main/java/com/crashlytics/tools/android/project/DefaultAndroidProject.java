package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DefaultAndroidProject implements AndroidProject {
  private static final String DEOBS_SUBDIR = "deobs";

  static final String OBFUSCATOR_ID_PROGUARD = "proguard";

  private final File _projectPath;
  private final File _dataPath;
  private final File _deobsPath;

  private final ManifestData _manifestData;
  private final File _manifestFile;

  private final ResourceFileManager _resourceManager;

  /**
   * The extension check ignores case, so "X.ZIP" is accepted, while the ".meta" sidecars are left
   * out.
   */
  protected static final FilenameFilter DEOBS_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      return name.toLowerCase().endsWith(DeobsMetadata.DEOBS_EXTENSION);
    }
  };

  public DefaultAndroidProject(File projectPath) throws IOException {
    // By default the data root sits inside the project directory.
    this(projectPath, new File(projectPath, DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath()));
  }
  public DefaultAndroidProject(File projectPath, File dataPath) throws IOException {
    _projectPath = projectPath;

    if (!_projectPath.exists() || !_projectPath.isDirectory())
      throw new IllegalArgumentException("Project path is not a directory: " + _projectPath);

    _manifestFile = new File(_projectPath, AndroidProject.ANDROID_MANIFEST_FILENAME);
    _manifestData = new DefaultManifestData(_manifestFile);

    _resourceManager = new ResourceFileManager(_projectPath,
        ResourceFileManager.CRASHLYTICS_BUILDID_RESOURCE_FILENAME);

    FileUtils.verifyDirectory(dataPath);
    String pkg = _manifestData.getPackage();
    // Each package gets its own folder; for example, package com.example.app uses
    // <dataPath>/com.example.app.
    _dataPath = new File(dataPath, pkg);
    FileUtils.verifyDirectory(_dataPath);

    // Only the path is fixed here; the directory itself is handled when a file is first stored.
    _deobsPath = new File(_dataPath, DEOBS_SUBDIR);
  }

  @Override
  public File getManifestFile() {
    return _manifestFile;
  }
  @Override
  public ManifestData getManifestData() {
    return _manifestData;
  }

  @Override
  public File getResourceFile() {
    return _resourceManager.getResourceFile();
  }

  @Override
  public File getLocation() {
    return _projectPath;
  }

  @Override
  public File getLauncherIcon() {
    return _manifestData.getLauncherIcon();
  }

  @Override
  public UUID updateBuildId() throws IOException {
    // Makes sure the resource file exists before the manager is asked to write a new id into it.
    if (!_resourceManager.fileExists()) _resourceManager.createEmptyResourceFile();

    return _resourceManager.updateBuildId();
  }

  @Override
  public UUID getBuildId() throws IOException {
    return _resourceManager.getBuildId();
  }

  @Override
  public File getDataDirectory() {
    return _dataPath;
  }

  @Override
  public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion)
      throws IOException {
    if (!deobsFile.isFile()) throw new IllegalArgumentException("Invalid deobfuscation file: " +
        deobsFile);

    FileUtils.verifyDirectory(_deobsPath);

    UUID buildId = _resourceManager.getBuildId();
    // The build id names the zip, for example "<uuid>.zip", so there is one cached zip per build
    // id.
    File zipFile = new File(_deobsPath, buildId.toString() + DeobsMetadata.DEOBS_EXTENSION);

    // A second store for the same build id fails instead of overwriting, so the build id must
    // change between stores.
    if (zipFile.exists()) throw new IllegalStateException("Destination file exists: " + zipFile);

    FileUtils.zip(deobsFile, zipFile, false);
    // The metadata re-reads the manifest file, so it reflects the manifest as it is on disk when
    // the store happens.
    DeobsMetadata data = new DeobsMetadata(buildId.toString(), _manifestFile);
    data.setObfuscatorId(obfuscatorId);
    data.setObfuscatorVersion(obfuscatorVersion);

    File dataFile = new File(_deobsPath, buildId.toString() + DeobsMetadata.DEOBS_DATA_EXTENSION);
    data.store(dataFile);
  }

  @Override
  public boolean hasCachedDeobfuscationFiles() {
    // The exists check comes first because File.list returns null for a directory that is not
    // there.
    return _deobsPath.exists() && _deobsPath.list(DEOBS_FILTER).length > 0;
  }

  protected File getDeobfuscationDirectory() {
    return _deobsPath;
  }
  @Override
  public List<File> getDeobfuscationFiles() throws IOException {
    // A project that has never stored a file yields an empty list rather than an error.
    if (!_deobsPath.exists()) return Collections.emptyList();

    FileUtils.verifyDirectory(_deobsPath);

    List<File> files = new LinkedList<File>();
    for (String file : _deobsPath.list(DEOBS_FILTER)) {
      files.add(new File(_deobsPath, file));
    }

    return files;
  }
}
