package cl.caltalix.cajon;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cl.caltalix.cajon";
  public static final String BUILD_TYPE = "debug";
  public static final String CLAVE = "YOUR_CLAVE_HERE";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
}
