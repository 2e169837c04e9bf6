/*
 * Parses a dotted version string once into an array of ints and keeps the original text for
 * toString. Each part takes the value of its leading digits. All getters and the comparison read
 * parts through getPart, which treats a missing position as 0, so "1.2" and "1.2.0" compare as
 * equal. Static helpers build a Version from the running Java's specification version and read the
 * build text from the package manifest.
 */
package com.inet.shared.utils;

import javax.annotation.Nonnull;

/**
 * A version number like "24.4.239". Each part separated by a dot counts with its leading digits, so "12-beta" counts
 * as 12. Missing parts count as 0.
 */
public class Version {

  private final String version;

  private final int[] parts;

  /**
   * Parse a version.
   *
   * @param version the version string, e.g. "24.4.239"
   */
  public Version(@Nonnull String version) {
    this.version = version;
    // split drops trailing empty tokens, so "1.2." yields two parts, while an empty string yields
    // one empty token that becomes 0.
    String[] tokens = version.trim().split("\\.");
    parts = new int[tokens.length];
    for (int i = 0; i < tokens.length; i++) {
      String token = tokens[i];
      int end = 0;
      // At most nine digits are read so parseInt cannot overflow: "12-beta" gives 12, "1234567890"
      // gives 123456789, and "beta" gives 0.
      while (end < token.length() && end < 9 && Character.isDigit(token.charAt(end))) {
        end++;
      }
      parts[i] = end == 0 ? 0 : Integer.parseInt(token.substring(0, end));
    }
  }

  /**
   * @return the version of the running Java, e.g. 21
   */
  public static @Nonnull Version getJavaVersion() {
    // Java 8 reports "1.8", giving major 1 and minor 8; later releases report one number such as
    // "21".
    return new Version(System.getProperty("java.specification.version", "0"));
  }

  /**
   * The build information of the jar that contains this class, from the Implementation-Version of its manifest.
   *
   * @return " (build)" or an empty string if the jar has no such information
   */
  public static @Nonnull String getTechnicalBuildSuffix() {
    Package pkg = Version.class.getPackage();
    String build = pkg != null ? pkg.getImplementationVersion() : null;
    return build == null || build.isEmpty() ? "" : " (" + build + ")";
  }

  /**
   * @return the first part
   */
  public int getMajor() {
    return getPart(0);
  }

  /**
   * @return the second part
   */
  public int getMinor() {
    return getPart(1);
  }

  private int getPart(int idx) {
    return idx < parts.length ? parts[idx] : 0;
  }

  /**
   * Compares the parts from the first one on.
   *
   * @param other the other version
   * @return true if this version is higher than the other
   */
  public boolean isHigherThan(@Nonnull Version other) {
    int count = Math.max(parts.length, other.parts.length);
    for (int i = 0; i < count; i++) {
      // The first differing part decides: 1.10 against 1.9 gives diff 1, so true; fully equal
      // versions fall through to false.
      int diff = getPart(i) - other.getPart(i);
      if (diff != 0) {
        return diff > 0;
      }
    }
    return false;
  }

  /**
   * @return the version string as given
   */
  @Override
  public String toString() {
    return version;
  }
}
