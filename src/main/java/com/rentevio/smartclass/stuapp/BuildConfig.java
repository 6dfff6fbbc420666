package com.rentevio.smartclass.stuapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sddkt.smartclass.student";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sddkt";
  public static final int VERSION_CODE = 309;
  public static final String VERSION_NAME = "5.7.9";

  public static final String WORKING_DIRECTORY = "Student";
  public static final String MAIN_LAYOUT = "student_activity_main_sddkt";
  public static final boolean DESKTOP_LIVE_SCREENSHOT_ENABLED = false;
  public static final String DEFAULT_PEN_COLOR = "#259b24";
  public static final boolean CHANGE_USER_PHOTO_ENABLED = true;
  public static final String UPGRADE_URL = "";
  public static final boolean DANMAKU_ENABLED = false;
  public static final String ESCHOOLBAG_PACKAGE_NAME = "com.wyt.peryou,com.wyt.peryou_xx,com.wyt.peryou_xx_sn,com.wyt.peryou_cz,com.wyt.peryou_cz_sn,com.gankao.gkwxhd";
  public static final String ESCHOOLBAG_TITLE = "main_menu_eschoolbag";
  public static final int ESCHOOLBAG_VERSION_CODE = 1;
  public static final String ESCHOOLBAG_PLATFORM_URL = "";
  public static final String ESCHOOLBAG_RESOURCE_ZIP = "sparklehome.zip";
  public static final String ESCHOOLBAG_RESOURCE_DIR = "系统文件";
}
