package org.torvatec.androidagent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.torvatec.androidagent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1-lite";
  public static final boolean AI_ENABLED = true;
  public static final boolean YARA_ENABLED = false;
}
