package welteria;

import org.json.JSONException;
import org.json.JSONObject;

// Context class represents JSON object that contains data of particular application context.
public class Context extends JSONObject {
	private static final String CONTEXT = "context";
	private Environment environment;

	/**
	 * Create a new JSONObject with the specified environment.
	 * @param environment Parent environment that contains this JSON object as a part.
	 * @param source A string beginning with { (left brace) and ending with } (right brace).
	 * @throws JSONException If there is a syntax error in the source string.
	 */	
	
	public Context(Environment environment, String source) throws JSONException{
		super(source);
		this.environment = environment;
	}

	/**
	 * Return parent environment that contains this JSON object as a part.
	 * @return The parent environment.
	 */
	public Environment getParent(){
		return environment;
	}
	
	
	/**
	 * Equality uses only the "context" string, so contexts with the same name in different
	 * environments are equal. A missing key makes equals return false.
	 */
	@Override
	public boolean equals(Object o){
		if (o instanceof Context){
			try {
				return ((Context)o).getString(CONTEXT).equals(this.getString(CONTEXT));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Kept consistent with equals: hashes the "context" string, or returns 0 when it is missing.
	 */
	@Override
	public int hashCode(){
		try {
			return this.getString(CONTEXT).hashCode();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
