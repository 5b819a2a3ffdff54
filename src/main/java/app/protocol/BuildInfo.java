/*
 * Holds fixed build metadata as compile-time constants for a release build that is not debuggable.
 */
package app.protocol;

public final class BuildInfo {
  public static final String packageName = "com.pelrotor.ctprinter.ctpl";

  public static final String versionName = "1.1.1";

  public static final int buildNumber = 1110;

  public static final String buildType = "release";

  public static final boolean debuggable = false;

  public static final String flavor = "F18";
}
