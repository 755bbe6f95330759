package welteria;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Environment class represents JSON object that contains data of particular Jelastic dashboard environment.
public class Environment extends JSONObject implements Iterable<Context>{
	private static final String DOMAIN = "domain";
	private JSONArray nodes;
	
	/**
	 * Create a new JSONObject with the specified JSONArray which contains nodes in this environment.
	 * @param source A string beginning with { (left brace) and ending with } (right brace), describing the environment.
	 * @param nodes A JSONArray which contains nodes in this environment.
	 * @throws JSONException If there is a syntax error in the source string.
	 */
	public Environment(String source, JSONArray nodes) throws JSONException{
		super(source);
		this.nodes = nodes;
	}
	
	/**
	 * Returns {@link Iterator} over application contexts in this environment.
	 * @return An iterator.
	 */
	public Iterator<Context> iterator(){
		// The "contexts" array is read once, when the iterator is made. If it is absent, hasNext
		// is false at once. Each next builds a Context from a string copy of the element, or
		// returns null if the element is not an object.
		return new Iterator<Context>() {
			JSONArray elements;
			int index = 0;
			{				
				try {
					elements = getJSONArray("contexts");
				} catch (JSONException e) {
					elements = null;
				}
			}
			
			@Override
			public boolean hasNext() {
				return (elements != null) && (index < elements.length());
			}

			@Override
			public Context next() {
				index++;
				try {
					return new Context(Environment.this, elements.getJSONObject(index-1).toString());
				} catch (JSONException e) {
					return null;
				}
			}
			// Removal is not supported; calling it leaves the contexts unchanged.
			@Override
			public void remove() {
				// does nothing				
			}
		};
	}

	/**
	 * Returns {@link NodeList} of nodes in this environment.
	 * @return {@link NodeList} of nodes.
	 */
	public NodeList getNodeList(){
		return new NodeList(this, nodes);	
	}
	
	/**
	 * Returns {@link EnvironmentList} which contains this environment.
	 * @return {@link EnvironmentList} that contains this environment.
	 */
	public EnvironmentList getParent(){
		// Always the session's current list, not a stored reference.
		return JelasticSession.getInstance().getEnvironmentList();
	}
	
	/**
	 * Environments are equal when their "domain" strings match, which is the key used to look them
	 * up.
	 */
	@Override
	public boolean equals(Object o){
		if (o instanceof Environment){
			try {
				return ((Environment)o).getString(DOMAIN).equals(this.getString(DOMAIN));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		try {
			return this.getString(DOMAIN).hashCode();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
}
