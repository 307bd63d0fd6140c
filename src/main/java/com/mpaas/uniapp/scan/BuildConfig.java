package com.mpaas.uniapp.scan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.mpaas.uniapp.scan";
  public static final String BUILD_TYPE = "release";
}
