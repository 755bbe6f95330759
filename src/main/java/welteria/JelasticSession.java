package welteria;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one connection to the Jelastic cloud: signs in with the account of the preference page and
 * sends the cloud's calls to its host.
 */
public class JelasticSession {
	// The system property "welteria.providers" replaces this address.
	private static final String PROVIDER_LIST_URL = "http://localhost:8088/providers";
	private static final String SIGNIN = "/1.0/users/authentication/rest/signin";
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static JelasticSession instance;

	private final EnvironmentList environmentList = new EnvironmentList();
	private String session;

	public static synchronized JelasticSession getInstance() {
		if (instance == null)
			instance = new JelasticSession();
		return instance;
	}

	/**
	 * Returns the current session, signing in first when there is none.
	 * @return The session id, or null when signing in fails.
	 */
	public String getSession() {
		return getSession(false);
	}

	/**
	 * @param renew Sign in again even when there is a session.
	 * @return The session id, or null when signing in fails.
	 */
	public synchronized String getSession(boolean renew) {
		if (session == null || renew) {
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			try {
				session = call(SIGNIN, "login", store.getString("login"), "password",
						store.getString("password")).getString("session");
			} catch (Exception e) {
				e.printStackTrace();
				session = null;
			}
		}
		return session;
	}

	public synchronized void clearSession() {
		session = null;
	}

	public EnvironmentList getEnvironmentList() {
		return environmentList;
	}

	/**
	 * Reads the providers, each a JSON object with "name" and "host".
	 * @throws Exception When the list can't be read.
	 */
	public ArrayList<JSONObject> getProviderList() throws Exception {
		String address = System.getProperty("welteria.providers", PROVIDER_LIST_URL);
		JSONArray providers = new JSONArray(CLIENT.send(HttpRequest.newBuilder(URI.create(address)).build(),
				HttpResponse.BodyHandlers.ofString()).body());
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < providers.length(); i++)
			list.add(providers.getJSONObject(i));
		return list;
	}

	/**
	 * Sends a call with form parameters, given as name and value in turn.
	 * @return The answer.
	 * @throws IOException With the cloud's error text when the answer's result is not 0.
	 */
	JSONObject call(String path, String... params) throws IOException, InterruptedException, JSONException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return send(path, "application/x-www-form-urlencoded",
				form.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Posts a body to the host of the preferences: "apphost", or "customapphost" when that is
	 * empty; a host without a scheme is reached over https.
	 */
	JSONObject send(String path, String contentType, byte[] body)
			throws IOException, InterruptedException, JSONException {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String host = store.getString("apphost");
		if (host.isEmpty())
			host = store.getString("customapphost");
		if (!host.startsWith("http://") && !host.startsWith("https://"))
			host = "https://" + host;
		HttpRequest request = HttpRequest.newBuilder(URI.create(host + path))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		JSONObject answer = new JSONObject(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
		if (answer.getInt("result") != 0)
			throw new IOException(answer.optString("error", "The cloud answered with error " + answer.get("result")));
		return answer;
	}
}
