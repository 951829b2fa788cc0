package com.renvera.inklusion_im_blick;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvera.inklusion_im_blick";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.9";
  public static final Integer ASSETS_DATA_VERSION = 10;
  public static final String DEFAULT_LANGUAGE_CODE = "de";
  public static final String DEVELOPER_BECKER = "https://www.illustrator.example";
  public static final String DEVELOPER_RENVERA = "https://www.developer.example";
  public static final String DISCLOSURE_LINK = "https://www.exhibition.example/kontakt/impressum/";
  public static final String PRIVACY_LINK = "https://www.exhibition.example/kontakt/datenschutzerklaerung-datenschutz/";
  public static final String SERVER_URL = "";
}
