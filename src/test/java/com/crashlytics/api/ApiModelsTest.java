/*
 * Checks that the API models (User, Organization, App, Issue, Software) read their fields from
 * JSON, and pins their fallback cases: app counts summed over platforms, statuses that are not
 * known, short subtitles and build numbers. The helpers nest models the way the constructors need
 * them: an App takes its Organization, and an Issue takes its App.
 */
package com.crashlytics.api;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ApiModelsTest {
  /**
   * Single quotes become double quotes so JSON can be written inline, which means a value
   * containing an apostrophe cannot be written this way.
   */
  private static JSONObject json(String text) throws Exception {
    return (JSONObject)new JSONParser().parse(text.replace('\'', '"'));
  }

  private static final String ORG = "{'id':'1','alias':'acme','name':'Acme','api_key':'k',"
      + "'apps_counts':{'ios':2,'android':3}}";

  /**
   * status is spliced in as a whole key with its trailing comma, or passed as an empty string to
   * leave the key out.
   */
  private static App app(String status) throws Exception {
    return new App(json("{'id':'9','name':'My App','bundle_identifier':'com.example.app',"
        + "'platform':'android'," + status + "'impacted_devices_count':4,"
        + "'unresolved_issues_count':5}"), new Organization(json(ORG)));
  }

  private static Issue issue(String subtitle, String build) throws Exception {
    return new Issue(json("{'display_id':3,'impact_level':2,'title':'Crash','subtitle':'"
        + subtitle + "','crashes_count':10,'impacted_devices_count':6,'build':'" + build
        + "','url':'http://example.com/3'}"), app(""));
  }

  @Test
  public void modelsAreBuiltFromJson() throws Exception {
    User user = new User(json("{'email':'a@example.com','name':'A','token':'t',"
        + "'organizations':[" + ORG + "]}"));
    assertEquals("Acme", user.getOrgs().get(0).getName());
    // apps_counts of 2 and 3 give 5: the count is the sum over all platforms.
    assertEquals(5, user.getOrgs().get(0).getAppCount());

    App app = app("'status':'activated',");
    assertEquals(App.Status.ACTIVATED, app.getStatus());
    assertEquals(4, app.getImpactedDeviceCount());

    Issue issue = issue("com.acme.Foo.bar", "1.4.2 (57)");
    // The subtitle keeps its last two dotted parts, and the version is the number inside the
    // build's parentheses.
    assertEquals("Foo.bar", issue.getShortSubtitle());
    assertEquals(57, issue.getVersion());

    Software sdk = new Software(json("{'name':'SDK','bundle_identifier':'svc',"
        + "'platform':'android','latest_version':'1.2.0','latest':{'download_url':"
        + "'http://example.com/sdk.jar','release_notes':'notes'}}"));
    assertEquals("1.2.0", sdk.getLatestVersion());
    assertEquals("http://example.com/sdk.jar", sdk.getDownloadUrl());
    assertEquals("notes", sdk.getReleaseNotes());
  }

  @Test
  public void rulesStatedInTheComments() throws Exception {
    // An empty apps_counts gives 0.
    assertEquals(0, new Organization(json(ORG.replace("{'ios':2,'android':3}", "{}")))
        .getAppCount());
    // Both a status that is not listed and no status at all give UNKNOWN.
    assertEquals(App.Status.UNKNOWN, app("'status':'archived',").getStatus());
    assertEquals(App.Status.UNKNOWN, app("").getStatus());

    Issue issue = issue("a.b", "1.4.2");
    // A subtitle with only two parts is kept whole, and a build with no parenthesised number gives
    // 0.
    assertEquals("a.b", issue.getShortSubtitle());
    assertEquals(0, issue.getVersion());
  }
}
