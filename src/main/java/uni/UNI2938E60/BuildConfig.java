package uni.UNI2938E60;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uni.UNI2938E60";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "035d37ef94c0aa62bca666479a8c73fb3";
  public static final int VERSION_CODE = 4130;
  public static final String VERSION_NAME = "4.1.3";
  public static final String UTSVersion = "32393338453630";
}
