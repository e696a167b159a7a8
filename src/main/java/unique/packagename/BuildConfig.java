package unique.packagename;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalromex.whizxpress";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2046;
  public static final String VERSION_NAME = "1.1.2";
  public static final String APP_NAME = "WhizXpress";
  public static final int TUNNEL_ENABLED = 0;
  public static final String APP_SCHEMA = "vippie";
  public static final String APP_USER_AGENT = "vippie";
  public static final String APP_PACKAGE = "null";
  public static final boolean VIDEO_ENABLED = true;
}
