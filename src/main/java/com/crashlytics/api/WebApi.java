/*
 * Wraps the three HTTP calls the tools make: asking whether a newer Android SDK exists for a
 * service, downloading a file to disk, and posting a file with form fields as multipart/form-data.
 * The only shared state is the base URL, fixed when the object is built. getAndroidSDK puts that
 * URL in front of its request path, while downloadFile and sendFile take full URLs from the
 * caller. Each method opens its own HttpURLConnection, sends the request by reading the response
 * code, and disconnects in a finally block, so the methods need no call order.
 */
package com.crashlytics.api;

import com.crashlytics.tools.utils.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Calls the web API over HTTP. */
@SuppressWarnings("all")
public class WebApi {
	/** System property that replaces the default base URL, e.g. with a local server's. */
	public final static String BASE_URL_PROPERTY = "com.crashlytics.api.baseUrl";
	/**
	 * Used when the system property above is not set.
	 */
	public final static String DEFAULT_BASE_URL = "https://api.crashlytics.com";

	/**
	 * Filled with the base URL, the service as given, and the URL-encoded current version.
	 */
	private final static String REQUEST_SDK_FORMAT = "%s/api/v1/sdks/%s/android?version=%s";
	private final static String CRLF = "\r\n";

	/**
	 * Read once, when the object is built, so setting the property later only affects WebApi
	 * objects made after that.
	 */
	private final String _baseApiUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);

	public String getBaseApiUrl() {
		return _baseApiUrl;
	}

	/**
	 * The newest SDK for the service, or null when there is none newer than currentVersion.
	 */
	public Software getAndroidSDK(String service, String currentVersion) throws IOException {
		// Only the version is encoded; for example, a space in it becomes a plus sign, while 1.2.0
		// passes unchanged.
		URL url = new URL(String.format(REQUEST_SDK_FORMAT, _baseApiUrl, service,
				URLEncoder.encode(currentVersion, "UTF-8")));
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			// Reading the response code sends the GET request.
			int status = connection.getResponseCode();
			// 204 is how the server says nothing newer than currentVersion exists.
			if ( status == HttpURLConnection.HTTP_NO_CONTENT ) {
				return null;
			}
			if ( status != HttpURLConnection.HTTP_OK ) {
				throw new IOException("Unexpected response " + status + " from " + url);
			}
			InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			return new Software((JSONObject)new JSONParser().parse(reader));
		}
		catch (ParseException e) {
			// Parse errors are rethrown as IOException so callers handle a single exception type.
			throw new IOException("Could not parse the answer from " + url, e);
		}
		finally {
			// Runs on every path, including the early null return and the thrown errors.
			connection.disconnect();
		}
	}

	public void downloadFile(URL url, File destination) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			int status = connection.getResponseCode();
			// Any 2xx is accepted: 206 passes, while 304 fails because 304 / 100 is 3.
			if ( status / 100 != 2 ) {
				throw new IOException("Download of " + url + " failed with " + status);
			}
			destination.getParentFile().mkdirs();
			InputStream input = connection.getInputStream();
			// An existing destination file is overwritten.
			FileOutputStream output = new FileOutputStream(destination);
			try {
				FileUtils.redirect(input, output);
			}
			finally {
				// Both streams are closed even when the copy throws.
				output.close();
				input.close();
			}
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * Posts the file and the params as a multipart form.
	 * @return true on a 2xx answer, false on any other
	 * @throws IOException if the request could not be made
	 */
	public boolean sendFile(URL url, File file, String contentType, String fileParamName,
			Map<String, String> params) throws IOException {
		// A random UUID makes it unlikely that the boundary text occurs inside the file's bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			// setDoOutput must be set before getOutputStream can be called.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// Each param becomes a text part made of its header, the UTF-8 value and a CRLF; the
			// map's iteration order sets the part order, and all params come before the file part.
			for ( Map.Entry<String, String> param : params.entrySet() ) {
				writePartHeader(out, boundary, param.getKey(), null, null);
				out.write(param.getValue().getBytes("UTF-8"));
				out.writeBytes(CRLF);
			}
			writePartHeader(out, boundary, fileParamName, file.getName(), contentType);
			InputStream input = new FileInputStream(file);
			try {
				FileUtils.redirect(input, out);
			}
			finally {
				input.close();
			}
			// The CRLF ends the file bytes, and the boundary followed by two dashes closes the
			// body.
			out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
			out.close();

			// A refused upload returns false instead of throwing: 201 gives true, 404 gives false.
			return connection.getResponseCode() / 100 == 2;
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * Builds a part header: a boundary line, then Content-Disposition with the name; file parts
	 * add a filename and a Content-Type line; a blank line follows before the content.
	 */
	private static void writePartHeader(OutputStream out, String boundary, String name,
			String filename, String contentType) throws IOException {
		StringBuilder header = new StringBuilder("--" + boundary + CRLF);
		header.append("Content-Disposition: form-data; name=\"" + name + "\"");
		if ( filename != null ) {
			header.append("; filename=\"" + filename + "\"" + CRLF);
			header.append("Content-Type: " + contentType);
		}
		header.append(CRLF + CRLF);
		out.write(header.toString().getBytes("UTF-8"));
	}
}
