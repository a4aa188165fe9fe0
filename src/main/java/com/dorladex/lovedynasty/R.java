package com.dorladex.lovedynasty;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2131034145;

    public static final int ic_launcher_background = 2131034219;

    public static final int purple_200 = 2131034884;

    public static final int purple_500 = 2131034885;

    public static final int purple_700 = 2131034886;

    public static final int teal_200 = 2131034899;

    public static final int teal_700 = 2131034900;

    public static final int white = 2131034903;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 2131165350;

    public static final int ic_launcher_foreground = 2131165351;

    private drawable() {}
  }

  public static final class layout {
    public static final int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;

    public static final int ic_launcher_foreground = 2131558401;

    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131755036;

    public static final int main_activity_title = 2131755097;

    private string() {}
  }

  public static final class style {
    public static final int Theme_lovedynasty = 2131821172;

    private style() {}
  }

  public static final class xml {
    public static final int file_paths = 2131951617;

    private xml() {}
  }
}
