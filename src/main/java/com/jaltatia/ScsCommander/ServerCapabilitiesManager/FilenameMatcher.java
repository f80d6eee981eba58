package com.jaltatia.ScsCommander.ServerCapabilitiesManager;

/**
 * Strategy for choosing a filename. The array form returns the first hit, or null.
 */
public interface FilenameMatcher {
	
	boolean matches(String filename);
	
	/**
	 * Returns a matching filename string 
	 * @param filenames
	 * @return null if none of the filenames matched
	 */
	String matches(String[] filenames); 
	
}
