package unnamed;

import java.util.HashMap;

class MultipartParams {
	private HashMap params;
	
	/**
	 * Returns null when there is no "part" key; a value that is not a String throws
	 * ClassCastException.
	 */
	String getPart() {
		HashMap p = getParams();
		String desc = null;
		if (p.containsKey("part")) desc = (String) p.get("part");
		return desc;
	}
	
	public HashMap getParams() {
		return params;
	}
	
	MultipartParams() {
		params = new HashMap();
	}
}
