/*
 * Reads AndroidManifest.xml twice. The Android manifest parser supplies the package, version code
 * and launcher activity. A DOM parse supplies the version name, icon, application class, services,
 * meta-data and permissions. Everything is read in the constructor and the getters return cached
 * values. The protected no-argument constructor leaves the file, the parsed data and the version
 * name null.
 */
package com.crashlytics.tools.android.project;

import com.android.io.FileWrapper;
import com.android.ide.common.xml.AndroidManifestParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultManifestData implements ManifestData {
  private static final String XMLTAG_VERSION_NAME = "android:versionName";
  private static final String XMLTAG_ICON = "android:icon";

  private static final String PNG_EXTENSION = ".png";

  private final File _manifestFile;

  private final com.android.ide.common.xml.ManifestData _data;
  private final String _versionName;
  private final Set<String> _services = new HashSet<String>();
  private final Set<String> _usesPermissions = new HashSet<String>();
  private final Hashtable<String, String> _metaData = new Hashtable<String, String>();

  private String _iconName = null;
  private String _applicationClass = null;

  /**
   * Matches directories such as "drawable" and "drawable-hdpi"; plain files with those names are
   * skipped.
   */
  private static final FilenameFilter DRAWABLE_FOLDER_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      return name.startsWith("drawable")
          && new File(dir, name).isDirectory();
    }
  };
  /**
   * The extension check ignores case, so "icon.PNG" is accepted.
   */
  private static final FilenameFilter PNG_FILE_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      return name.toLowerCase().endsWith(PNG_EXTENSION);
    }
  };

  public DefaultManifestData(File manifestFile) throws IOException {

    _manifestFile = manifestFile;

    FileWrapper fw = new FileWrapper(_manifestFile);

    try {
      // Any parser failure is wrapped in an IOException that names the manifest.
      _data = AndroidManifestParser.parse(fw, true, null);
    } catch (Exception ex) {
      throw new IOException("Could not parse " + _manifestFile + " as an Android manifest.", ex);
    }

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External entities and DTDs are never needed to read a manifest.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(manifestFile);

      Element docElement = document.getDocumentElement();
      // DOM getAttribute returns an empty string for a missing attribute, so an absent version
      // name gives "" rather than null.
      _versionName = docElement.getAttribute(XMLTAG_VERSION_NAME);

      initValues(docElement);
    } catch (Exception ex) {
      throw new IOException(
          "Could not extract "+XMLTAG_VERSION_NAME+" from manifest file: " + _manifestFile, ex);
    }
  }

  protected DefaultManifestData() {
    _manifestFile = null;
    _versionName = null;
    _data = null;
  }

  private void initValues(Element documentElement) {
    _services.clear();
    _iconName = null;

    NodeList elements = documentElement.getElementsByTagName("application");
    // Without an application element, the method returns before the permissions are read, so
    // usesPermission is then false for every permission.
    if (elements.getLength() == 0) return;

    Element applicationElement = (Element) elements.item(0);

    // "@drawable/ic_launcher" becomes "ic_launcher". Other forms, such as "@mipmap/ic", are kept
    // whole.
    if (applicationElement.hasAttribute(XMLTAG_ICON))
      _iconName = applicationElement.getAttribute(XMLTAG_ICON).replaceFirst("@drawable/", "");

    if (applicationElement.hasAttribute("android:name")) {
      _applicationClass = applicationElement.getAttribute("android:name");
      // A relative name is qualified with the package: ".MyApp" in com.example becomes
      // "com.example.MyApp".
      if (_applicationClass.startsWith(".")) _applicationClass = _data.getPackage()
          + _applicationClass;
    }

    // getElementsByTagName searches all descendants of the application element, not just its
    // direct children.
    NodeList services = applicationElement.getElementsByTagName("service");
    for (int i = 0 ; i < services.getLength() ; i++) {
      Element service = (Element) services.item(i);
      String serviceName = service.getAttribute("android:name");
      // A service without android:name adds an empty string, because getAttribute returns "" for a
      // missing attribute.
      if (serviceName != null) _services.add(serviceName);
    }

    NodeList metadata = applicationElement.getElementsByTagName("meta-data");
    for (int i = 0 ; i < metadata.getLength() ; i++) {
      Element meta = (Element) metadata.item(i);

      String name = meta.getAttribute("android:name");
      String value = meta.getAttribute("android:value");
      // When a name is repeated, the later entry replaces the earlier one. A missing value is
      // stored as "".
      _metaData.put(name, value);
    }

    // Permissions are gathered from the whole document, not only from inside the application
    // element.
    NodeList applicationPermissions =
        documentElement.getElementsByTagName("uses-permission");
    for (int i = 0 ; i < applicationPermissions.getLength() ; i++) {
      Element permission = (Element) applicationPermissions.item(i);

      String permissionName = permission.getAttribute("android:name");
      _usesPermissions.add(permissionName);
    }
  }

  @Override
  public File getLauncherIcon() {
    // The res folder is expected next to the manifest file.
    File resFolder = new File(_manifestFile.getParentFile(), "res");

    if ((_iconName == null) || !resFolder.exists()) return null;

    // The file name must be exactly the icon name plus ".png". With "ic_launcher",
    // "ic_launcher.png" matches but "ic_launcher_round.png" does not. The first match in listing
    // order is returned.
    int length = _iconName.length() + PNG_EXTENSION.length();
    for (File drawableFolder : resFolder.listFiles(DRAWABLE_FOLDER_FILTER)) {
      for (String file : drawableFolder.list(PNG_FILE_FILTER)) {
        if ((file.length() == length) && file.startsWith(_iconName))
          return new File(drawableFolder.getAbsoluteFile(), file);
      }
    }

    return null;
  }

  @Override
  public String getPackage() {
    return _data.getPackage();
  }

  @Override
  public int getVersionCode() {
    return _data.getVersionCode();
  }

  @Override
  public String getVersionName() {
    return _versionName;
  }

  @Override
  public boolean declaresService(String serviceName) {
    return _services.contains(serviceName);
  }

  @Override
  public String getMainActivity() {
    com.android.ide.common.xml.ManifestData.Activity activity = _data.getLauncherActivity();
    // Returns null when the manifest declares no launcher activity.
    return (activity == null) ? null : activity.getName();
  }

  @Override
  public String getApplicationClass() {
    return _applicationClass;
  }

  @Override
  public Hashtable<String, String> getMetaData() {
    // Returns the internal table itself, so changes made by a caller show up here.
    return _metaData;
  }

  @Override
  public boolean usesPermission(String permission) {
    return _usesPermissions.contains(permission);
  }
}
