package com.daltelix.voicereader;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_notification = 0x7f040007;
    public static int ic_pause = 0x7f040008;
    public static int ic_play_arrow = 0x7f040009;
    public static int ic_stop = 0x7f04000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_VoiceReader = 0x7f0a000a;
  }
}
