package com.jalnomex.commute;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;

    public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;

    public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int purple_200 = 0x7f0602e3;

    public static int purple_500 = 0x7f0602e4;

    public static int purple_700 = 0x7f0602e5;

    public static int teal_200 = 0x7f0602f2;

    public static int teal_700 = 0x7f0602f3;

    public static int white = 0x7f0602f6;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f08007a;

    public static int ic_launcher_background = 0x7f0800a1;

    public static int ic_launcher_foreground = 0x7f0800a2;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110028;

    public static int game_services_project_id = 0x7f110040;

    public static int gcm_defaultSenderId = 0x7f110041;

    public static int google_api_key = 0x7f110042;

    public static int google_app_id = 0x7f110043;

    public static int google_crash_reporting_api_key = 0x7f110044;

    public static int google_storage_bucket = 0x7f110045;

    public static int project_id = 0x7f1100b3;
  }

  public static final class style {
    private style() {}

    public static int Theme_Commute = 0x7f120221;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int remote_config_defaults = 0x7f140002;
  }
}
