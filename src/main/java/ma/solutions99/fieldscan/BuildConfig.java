package ma.solutions99.fieldscan;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ma.solutions99.fieldscan.beta";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "0.2.2";
}
