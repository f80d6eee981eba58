/*
 * Case-insensitive exact matcher: the wanted name is lower-cased once at construction and each
 * candidate is lower-cased before the equality test.
 */
package com.jaltatia.ScsCommander.ServerCapabilitiesManager;

public class ExactFilenameMatcher implements FilenameMatcher {
	
	private String mFilenameToMatch;
	
	public ExactFilenameMatcher(String filename) {
		this.mFilenameToMatch = filename.toLowerCase();
	}
	
	public boolean matches(String filename){		
		return mFilenameToMatch.equals(filename.toLowerCase());
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.ScsCommander.ServerCapabilitiesManager.FilenameMatcher#matches(java.lang.String[])
	 */
	public String matches(String[] filenames) {
		for (String filename : filenames) {
			if (matches(filename))
				return filename;
		}
		// Returns the first match in array order with its original case; null when nothing matches
		// or the array is empty.
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ExactFilenameMatcher [mFilenameToMatch=" + mFilenameToMatch
				+ "]";
	}
	
}
