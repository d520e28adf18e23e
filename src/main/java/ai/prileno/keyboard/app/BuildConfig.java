package ai.prileno.keyboard.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.prileno.keyboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0.16";
  public static final boolean INTERNAL_DEV_BOOTSTRAP = false;
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final boolean SELF_UPDATE_ENABLED = true;
  public static final String CANONICAL_SIGNER_SHA256 = "c112f47bfc5061c8248718122fa1821369166e0ab61dc8da39f29838f7920a51";
  public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/5";
  public static final String SENTRY_RELEASE = "ai.prileno.keyboard@1.0.16+20";
  public static final String SENTRY_DIST = "20";
  public static final String SENTRY_ENVIRONMENT = "production";
  public static final boolean SENTRY_REPORT_ANR_IN_DEBUG = false;
  public static final String DEFAULT_BACKEND_ENVIRONMENT = "Prod";
  public static final String APP_UPDATE_BACKEND_ENVIRONMENT = "Prod";
  public static final String UPDATE_DOWNLOAD_HOSTS = "download.keyboard.example";
  public static final String ALIPAY_SDK_VERSION = "15.8.42";
}
