/*
 * Holds a major.minor.patch version, parses it from text and orders versions field by field.
 */
package se.pelrabex.mt.tools;

import java.io.Serializable;

public class Version implements Comparable<Version>, Serializable {

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static Version valueOf(String s) {
        // Needs exactly three dot-separated groups of one to nine digits. So 1.2 and 1.2.3-rc give
        // null, and 01.2.3 gives 1.2.3. Nine digits stay below Integer.MAX_VALUE, so parseInt
        // cannot overflow.
        if (s == null || !s.matches("\\d{1,9}\\.\\d{1,9}\\.\\d{1,9}")) {
            return null;
        }
        String[] parts = s.split("\\.");
        return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int compareTo(Version o) {
        // Compares major, then minor, then patch: 1.10.0 sorts after 1.9.5 because 10 > 9.
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        return c != 0 ? c : Integer.compare(patch, o.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
