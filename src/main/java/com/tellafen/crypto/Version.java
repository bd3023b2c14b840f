/*
 * Holds a two-part major.minor version number. Versions are ordered by major and then by minor,
 * 0.0 prints as "unknown", and text of the form "a.b" can be parsed into a version.
 */
package com.tellafen.crypto;

public class Version implements Comparable<Version> {

    /**
     * Value 0.0, which toString treats as the marker for an unknown version.
     */
    public static final Version UNKNOWN = new Version(0, 0);

    private int majorVersion;
    private int minorVersion;

    public Version(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * Major decides first and minor only breaks a tie: 2.1 against 2.3 gives -1, 3.0 against 2.9
     * gives 1, and equal pairs give 0.
     */
    public int compareTo(Version v) {
        int result = 1;
        if (majorVersion <= v.majorVersion) {
            if (majorVersion < v.majorVersion) {
                result = -1;
            } else if (minorVersion <= v.minorVersion) {
                result = (minorVersion < v.minorVersion) ? -1 : 0;
            }
        }
        return result;
    }

    public String toString() {
        return (compareTo(UNKNOWN)==0) ? "unknown" : majorVersion + "." + minorVersion;
    }

    /**
     * Splits on a literal dot and needs exactly two integer parts. "1.2" parses, while "1.2.3" and
     * "1" fail, and so does "1." because split drops the trailing empty part. Any number-parsing
     * error is rethrown as IllegalArgumentException with the input text.
     */
    public static Version parse(String versionText) throws IllegalArgumentException {
        String[] parts = versionText.split("\\.");
        if ( parts.length != 2 ) {
            throw new IllegalArgumentException("version format error: " + versionText);
        }
        try {
            int majorVersion = Integer.parseInt(parts[0]);
            int minorVersion = Integer.parseInt(parts[1]);
            return new Version(majorVersion, minorVersion);
        } catch (Exception e) {
            throw new IllegalArgumentException("version format error: " + versionText);
        }
    }
}
