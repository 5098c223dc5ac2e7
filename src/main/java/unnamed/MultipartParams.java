/*
 * Holds string multipart parameters; getPart returns the value under "part", or null when that key
 * is absent.
 */
package unnamed;

import java.util.HashMap;

class MultipartParams {
	private HashMap<String, String> params;
	
	String getPart() {
		HashMap<String, String> p = getParams();
		String part = null;
		if (p.containsKey("part")) part = p.get("part");
		return part;
	}
	
	public HashMap<String, String> getParams() {
		return params;
	}
	
	MultipartParams() {
		params = new HashMap<>();
	}
}
