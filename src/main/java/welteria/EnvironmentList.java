package welteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;

// The environments of the signed-in account, as the cloud listed them last.
public class EnvironmentList implements Iterable<Environment> {
	private static final String GETENVS = "/1.0/environment/control/rest/getenvs";
	private volatile List<Environment> environments = new ArrayList<Environment>();
	// The session the list was loaded with: a new sign-in makes it stale.
	private volatile String loadedSession;

	public Iterator<Environment> iterator() {
		return environments.iterator();
	}

	/**
	 * @return The environment of that domain, or null.
	 */
	public Environment getEnvironmentByDomain(String domain) {
		for (Environment environment : environments) {
			if (domain.equals(environment.optString("domain")))
				return environment;
		}
		return null;
	}

	/**
	 * Returns a job that loads the list when it has not been loaded yet in this session, then runs
	 * the callback on the UI thread.
	 */
	public Job getEnvironmentsJob(Runnable callback) {
		return job(false, callback);
	}

	/**
	 * Returns a job that loads the list again, then runs the callback on the UI thread.
	 */
	public Job refreshJob(Runnable callback) {
		return job(true, callback);
	}

	private Job job(boolean reload, Runnable callback) {
		return Job.create("Loading Jelastic environments", monitor -> {
			try {
				String session = JelasticSession.getInstance().getSession();
				if (reload || session == null || !session.equals(loadedSession))
					load(session);
				return Status.OK_STATUS;
			} catch (Exception e) {
				return new Status(IStatus.ERROR, "Jelastic Eclipse Plugin", "Can't load environments: " + e.getMessage(), e);
			} finally {
				Display.getDefault().asyncExec(callback);
			}
		});
	}

	// With no session the list is empty.
	private synchronized void load(String session) throws Exception {
		List<Environment> list = new ArrayList<Environment>();
		if (session != null) {
			JSONArray infos = JelasticSession.getInstance().call(GETENVS, "session", session).getJSONArray("infos");
			for (int i = 0; i < infos.length(); i++) {
				JSONObject info = infos.getJSONObject(i);
				list.add(new Environment(info.getJSONObject("env").toString(), info.optJSONArray("nodes")));
			}
		}
		environments = list;
		loadedSession = session;
	}
}
