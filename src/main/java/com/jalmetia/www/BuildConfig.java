package com.jalmetia.www;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("false");
  public final static String APPLICATION_ID = "com.bitongguo.app";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 433000;
  public final static String VERSION_NAME = "4.3.30";
  public final static String WX_APP_ID = "YOUR_WX_APP_ID";
  public final static String[] UTSHooksClassArray = new String[0];
}
