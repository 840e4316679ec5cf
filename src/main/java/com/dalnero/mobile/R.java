package com.dalnero.mobile;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int liner_accent = 0x7f020004;
    public static int liner_bg = 0x7f020005;
    public static int liner_icon_bg = 0x7f020006;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_background = 0x7f080001;
    public static int ic_launcher_foreground = 0x7f080002;
    public static int ic_launcher_monochrome = 0x7f080003;
    public static int ic_launcher_round = 0x7f080004;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f090001;
  }
  public static final class style {
    private style() {}
    public static int Theme_Liner = 0x7f0a000f;
  }
}
