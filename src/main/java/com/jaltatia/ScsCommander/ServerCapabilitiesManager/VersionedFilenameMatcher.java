package com.jaltatia.ScsCommander.ServerCapabilitiesManager;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * A filename matcher for files whose names follow the pattern
 * <file-prefix>_v_<version><filename-suffix>
 *
 */
public class VersionedFilenameMatcher implements FilenameMatcher {
  /**
   * Prefix, suffix and versions are all lowercased, so matching ignores letter case.
   */
  private static ScsLog Log = new ScsLog(VersionedFilenameMatcher.class);
      
  private String mPrefix;
  private String mFilenameSuffix;
  private String mLexicographicallyComparableReferenceVersion;
  
  /***
   * Constructor
   * @param prefix String
   * @param version String
   * @param filenameSuffix String
   */
  public VersionedFilenameMatcher(final String prefix, final String version, final String filenameSuffix) {
    mPrefix = prefix.toLowerCase();
    mLexicographicallyComparableReferenceVersion = makeLexicographicallyComparable(version.toLowerCase());
    mFilenameSuffix = filenameSuffix.toLowerCase();
    // Accepts a suffix with or without its dot: "xml" becomes ".xml".
    if( ! mFilenameSuffix.startsWith(".") ) {
      mFilenameSuffix = "." + mFilenameSuffix;
    }
  }

  /***
   * Returns true if the specified filename contains a version that is less
   * than or equal to the configured version. May be used with a set of filenames
   * (by the caller) in order to determine which of them to use when multiple
   * files having the same prefix and suffix are present.
   *  
   * @param filename String
   * @return boolean
   */
  @Override
  public boolean matches(final String filename) {
    boolean result = false;
    final String versionString = extractVersionFromFilename(filename.toLowerCase());
    if( versionString != null ) {
      final String lexicographicallyComparableFileVersion = makeLexicographicallyComparable(versionString);
      final int compareResult = lexicographicallyComparableFileVersion.compareTo(mLexicographicallyComparableReferenceVersion);
      if( compareResult <= 0 ) {
        result = true;
      }
    }
    return( result );
  }

  /***
   * Returns the single filename to be used when multiple files having the same
   * prefix and suffix are present. Most recent file is the one with the highest
   * version number whose version number is less than or equal to the configured
   * version.
   */
  @Override
  public String matches(final String[] filenames) {
    // Returns the file with the highest version not above the reference, or null if none qualifies
    // or the array is empty.
    final List<PotentialMatchingFile> potentialMatchingFiles = new ArrayList<PotentialMatchingFile>();
    for(final String filename : filenames) {
      final String versionString = extractVersionFromFilename(filename);
      if( versionString != null ) {
        final String lexicographicallyComparableFileVersion = makeLexicographicallyComparable(versionString);
        potentialMatchingFiles.add(new PotentialMatchingFile(filename, lexicographicallyComparableFileVersion));
      }
    }
    
    // the first one of the sorted list is most suitable
    Collections.sort(potentialMatchingFiles);
    for( final PotentialMatchingFile f : potentialMatchingFiles) {
      Log.d("ScsCommander", "matches: comparing file v: " + f.getVersion() + 
          " with ref v: " + mLexicographicallyComparableReferenceVersion);
      final int fileVersionVsReferenceVersionResult = f.getVersion().compareTo(mLexicographicallyComparableReferenceVersion);
      if( fileVersionVsReferenceVersionResult <= 0 ) {
        Log.d("ScsCommander", "matches: found match: " + f.getFilename());
        return( f.getFilename() );
      }
    }
    
    return( null );
  }
  
  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "VersionedFilenameMatcher [mFilenameSuffix=" + mFilenameSuffix + ", mLexicographicallyComparableReferenceVersion=" + mLexicographicallyComparableReferenceVersion
        + ", mPrefix=" + mPrefix + "]";
  }

  
  private String extractVersionFromFilename(final String _inputFilename) {
    String result = null;
    final String inputFilename = _inputFilename.toLowerCase();
    // The last "_v_" splits prefix from version. Everything before it must equal the prefix
    // exactly, so "srv_v_1.xml" does not match prefix "srv_var". An empty prefix part never
    // matches.
    final int versionStart = inputFilename.lastIndexOf(ServerCapabilitiesManager.VERSION_ELEMENT_SEPARATOR);
    if( versionStart > 0 ) {
      if( inputFilename.substring(0, versionStart).equals(mPrefix) ) {
        if( inputFilename.endsWith(mFilenameSuffix) ) {
          final int versionStartIndex = versionStart + ServerCapabilitiesManager.VERSION_ELEMENT_SEPARATOR.length();
          final int filenameSuffixStartIndex = inputFilename.length() - mFilenameSuffix.length();
          final String candidateVersionString = inputFilename.substring(versionStartIndex, filenameSuffixStartIndex);
          result = candidateVersionString;
        }
      }
    }
    Log.d("ScsCommander", "extractVersionFromFilename: Filename: " + inputFilename + "; extracted version: " + result);
    return( result );
  }
  
  // zero-pads every number in the version so that versions compare correctly as strings
  private String makeLexicographicallyComparable(final String _versionString) {
    // Each digit run becomes 16 digits, so "3.10" → "0000000000000003.0000000000000010" sorts
    // above "3.9". Other characters compare as plain text. Runs longer than 16 digits break the
    // ordering, and runs beyond the range of a long throw NumberFormatException.
    final String versionString = _versionString.toLowerCase();
    
    final Pattern pattern = Pattern.compile("([0-9]+)");
    final Matcher matcher = pattern.matcher(versionString);

    final StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      final String numberString = matcher.group(1);
      final StringBuilder result = new StringBuilder();  
      final Formatter fmt = new Formatter(result, Locale.US); 
      fmt.format("%016d", Long.parseLong(numberString, 10));  
      matcher.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
    }
    matcher.appendTail(sb);
    
    return( sb.toString() );
  }
  
  private class PotentialMatchingFile implements Comparable<PotentialMatchingFile> {
    private String mFilename;
    private String mLexicographicallyComparableVersion;
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return "PotentialMatchingFile [mFilename=" + mFilename + ", mLexicographicallyComparableVersion=" + mLexicographicallyComparableVersion + "]";
    }

    public PotentialMatchingFile(final String filename, final String lexicographicallyComparableVersion) {
      mFilename = filename;
      mLexicographicallyComparableVersion = lexicographicallyComparableVersion;
    }
    
    // sorts in descending version order
    @Override
    public int compareTo(final PotentialMatchingFile rhs) {
      // The operands are reversed to give descending order.
      return( rhs.mLexicographicallyComparableVersion.compareTo(mLexicographicallyComparableVersion) );
    }
    
    public String getVersion() {
      return( mLexicographicallyComparableVersion );
    }
    
    public String getFilename() {
      return( mFilename );
    }
  }
}
