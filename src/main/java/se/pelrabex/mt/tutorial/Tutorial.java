/*
 * Lists the tutorials, each tagged with the application version it belongs to, which
 * getTutorialVersion returns.
 */
package se.pelrabex.mt.tutorial;

import se.pelrabex.mt.tools.Version;

public enum Tutorial {
  RELEASE_NOTES(Version.valueOf("5.3.0")),
  NEW_WEB_PROFILE(Version.valueOf("5.3.0"));

  private final Version since;

  Tutorial(Version since) {
    this.since = since;
  }

  public Version getTutorialVersion() {
    return since;
  }
}
