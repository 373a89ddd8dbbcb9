package uk.co.dalvebex.wild;

/** Build constants (the Android build would generate this class). */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
