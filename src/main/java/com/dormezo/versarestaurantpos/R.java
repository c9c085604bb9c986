package com.dormezo.versarestaurantpos;

/**
 * Master lookup class for all resources.
**/
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f07005d;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0c001c;
    public static int language_english = 0x7f0c002b;
    public static int language_myanmar = 0x7f0c002c;
  }

  public static final class style {
    private style() {}
    public static int Theme_VersaWaiter = 0x7f0d010f;
  }

  public static final class xml {
    private xml() {}
    public static int locales_config = 0x7f0f0000;
  }
}
