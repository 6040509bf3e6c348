package dk.alnolin.devicesdk;

public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "dk.alnolin.devicesdk";
  public static final boolean DEBUG = false;
  public static final String SDK_BUILD_NUMBER = "0";
  public static final String SDK_GIT_HEAD_HASH = "";
  public static final String SDK_TESTED_WITH_V2_FIRMWARE_VERSION = "1.0.09.0000";
  public static final String SDK_TESTED_WITH_V3_FIRMWARE_VERSION = "1.0.00.0032";
  public static final String SDK_VERSION = "0";
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  // Field from default config.
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "3.1.2-SNAPSHOT";
}
