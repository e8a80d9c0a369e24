package android.oa.shuzishanyan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "android.oa.shuzishanyan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1151;
  public static final String VERSION_NAME = "1.1.51";
  public static final String OAK = "YOUR_OAK_HERE";
  public static final String UTSVersion = "39313438384444";
}
