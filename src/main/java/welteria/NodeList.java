package welteria;

import org.json.JSONArray;
import org.json.JSONException;

// The nodes of one environment, each a JSON object.
public class NodeList {
	private final Environment environment;
	private final JSONArray nodes;

	public NodeList(Environment environment, JSONArray nodes) {
		this.environment = environment;
		this.nodes = nodes;
	}

	/**
	 * Return parent environment that holds these nodes.
	 * @return The parent environment.
	 */
	public Environment getParent() {
		return environment;
	}

	/**
	 * @return The nodes as JSON objects; none when the environment came without nodes.
	 * @throws JSONException If a node is not a JSON object.
	 */
	public Object[] getNodes() throws JSONException {
		Object[] list = new Object[nodes == null ? 0 : nodes.length()];
		for (int i = 0; i < list.length; i++)
			list[i] = nodes.getJSONObject(i);
		return list;
	}
}
