package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class DeobsMetadata {
  /**
   * These extensions pair the files that share a build id: <buildId>.zip holds the data and
   * <buildId>.meta its metadata.
   */
  static final String DEOBS_EXTENSION = ".zip";
  static final String DEOBS_DATA_EXTENSION = ".meta";

  /**
   * These keys are used both as JSON keys in the .meta file and as upload form fields.
   */
  static final String PARAM_BUILD_ID = "resource[uuid]";
  static final String PARAM_DEOBS_FILE = "resource[file]";
  static final String PARAM_OBFUSCATOR_ID = "resource[vendor]";
  static final String PARAM_OBFUSCATOR_VERSION = "resource[vendor_version]";
  static final String PARAM_PACKAGE = "resource[bundle_identifier]";
  static final String PARAM_VERSION_CODE = "resource[version_number]";
  static final String PARAM_VERSION_NAME = "resource[short_version_number]";

  private String _buildId;

  private String _obfuscatorId = null;
  private String _obfuscatorVersion = null;

  private String _packageId = null;
  /**
   * -1 means the version code was never set; it is still written out.
   */
  private int _versionCode = -1;
  private String _versionName = null;

  public DeobsMetadata() {}

  public DeobsMetadata(String buildId, File manifestFile) throws IOException {
    _buildId = buildId;

    ManifestData manifestData = new DefaultManifestData(manifestFile);

    _packageId = manifestData.getPackage();
    _versionCode = manifestData.getVersionCode();
    _versionName = manifestData.getVersionName();
  }

  public Map<String, String> toMap() {
    Map<String, String> map = new HashMap<String, String>();

    if (_buildId != null) map.put(PARAM_BUILD_ID, _buildId);
    if (_obfuscatorId != null) map.put(PARAM_OBFUSCATOR_ID, _obfuscatorId);
    if (_obfuscatorVersion != null) map.put(PARAM_OBFUSCATOR_VERSION, _obfuscatorVersion);
    if (_packageId != null) map.put(PARAM_PACKAGE, _packageId);
    // The version code is always written, even -1, so a file written by store always has the key
    // that load parses.
    map.put(PARAM_VERSION_CODE, Integer.toString(_versionCode));
    if (_versionName != null) map.put(PARAM_VERSION_NAME, _versionName);

    return map;
  }

  @SuppressWarnings("unchecked")
  public void load(File storedMetadataFile) throws IOException {
    JSONParser parser = new JSONParser();
    JSONObject jsonObject = null;

    try {
      // A JSON syntax error becomes an IOException naming the file.
      jsonObject = (JSONObject)parser.parse(new FileReader(storedMetadataFile));
    } catch (ParseException ex) {
      throw new IOException("Exception while parsing JSON file: " + storedMetadataFile, ex);
    }

    _buildId = (String) jsonObject.get(PARAM_BUILD_ID);
    _packageId = (String) jsonObject.get(PARAM_PACKAGE);
    // The version code is stored as a string and parsed back here; a missing or non-numeric value
    // makes parseInt throw. The other missing keys load as null.
    _versionCode = Integer.parseInt((String) jsonObject.get(PARAM_VERSION_CODE));
    _versionName = (String) jsonObject.get(PARAM_VERSION_NAME);
    _obfuscatorId = (String) jsonObject.get(PARAM_OBFUSCATOR_ID);
    _obfuscatorVersion = (String) jsonObject.get(PARAM_OBFUSCATOR_VERSION);
  }

  public void store(File storedMetadataFile) throws IOException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, String> entry : toMap().entrySet()) {
      json.put(entry.getKey(), entry.getValue());
    }

    // try-with-resources closes the writer even when the write fails.
    try (FileWriter writer = new FileWriter(storedMetadataFile)) {
      writer.write(json.toJSONString());
    }
  }

  public String getBuildId() {
    return _buildId;
  }
  public void setBuildId(String buildId) {
    _buildId = buildId;
  }

  public String getPackageId() {
    return _packageId;
  }
  public void setPackageId(String packageId) {
    _packageId = packageId;
  }

  public int getVersionCode() {
    return _versionCode;
  }
  public void setVersionCode(int versionCode) {
    _versionCode = versionCode;
  }

  public String getVersionName() {
    return _versionName;
  }
  public void setVersionName(String versionName) {
    _versionName = versionName;
  }

  public String getObfuscatorId() {
    return _obfuscatorId;
  }
  public void setObfuscatorId(String obfuscatorId) {
    _obfuscatorId = obfuscatorId;
  }

  public String getObfuscatorVersion() {
    return _obfuscatorVersion;
  }
  public void setObfuscatorVersion(String obfuscatorVersion) {
    _obfuscatorVersion = obfuscatorVersion;
  }
}
