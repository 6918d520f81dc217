package ru.prideto.lenta;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "ru.prideto.lenta";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.2.2";
  public static final int VERSION_CODE = 9;
}
