package tj.bus.driver;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f03000f;
    public static int notification_accent = 0x7f030010;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f05001b;
    public static int ic_stat_bus = 0x7f05001c;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int action_cancel = 0x7f0a0000;
    public static int action_close = 0x7f0a0001;
    public static int action_finish = 0x7f0a0002;
    public static int action_open_settings = 0x7f0a0003;
    public static int action_retry = 0x7f0a0004;
    public static int app_name = 0x7f0a0006;
    public static int battery_done = 0x7f0a0008;
    public static int battery_intro = 0x7f0a0009;
    public static int battery_link = 0x7f0a000a;
    public static int battery_link_warning = 0x7f0a000b;
    public static int battery_show_all = 0x7f0a000c;
    public static int battery_step1_button = 0x7f0a000d;
    public static int battery_step1_done = 0x7f0a000e;
    public static int battery_step1_text = 0x7f0a000f;
    public static int battery_step1_title = 0x7f0a0010;
    public static int battery_step2_title = 0x7f0a0011;
    public static int battery_title = 0x7f0a0012;
    public static int battery_your_phone = 0x7f0a0013;
    public static int button_finish = 0x7f0a0014;
    public static int button_start = 0x7f0a0015;
    public static int channel_alerts = 0x7f0a001d;
    public static int channel_tracking = 0x7f0a001e;
    public static int dialog_gps_enable = 0x7f0a0035;
    public static int dialog_gps_text = 0x7f0a0036;
    public static int dialog_gps_title = 0x7f0a0037;
    public static int dialog_interrupted_finish = 0x7f0a0038;
    public static int dialog_interrupted_resume = 0x7f0a0039;
    public static int dialog_interrupted_text = 0x7f0a003a;
    public static int dialog_interrupted_title = 0x7f0a003b;
    public static int dialog_permission_text = 0x7f0a003c;
    public static int dialog_permission_title = 0x7f0a003d;
    public static int dialog_stop_no = 0x7f0a003e;
    public static int dialog_stop_text = 0x7f0a003f;
    public static int dialog_stop_title = 0x7f0a0040;
    public static int dialog_stop_yes = 0x7f0a0041;
    public static int direction_label = 0x7f0a0042;
    public static int error_no_network = 0x7f0a0044;
    public static int error_server = 0x7f0a0045;
    public static int gps_no_permission = 0x7f0a0046;
    public static int gps_off = 0x7f0a0047;
    public static int gps_ok = 0x7f0a0048;
    public static int gps_ready = 0x7f0a0049;
    public static int gps_searching = 0x7f0a004a;
    public static int gps_weak = 0x7f0a004b;
    public static int hint_choose_route = 0x7f0a004c;
    public static int login_button = 0x7f0a004f;
    public static int login_code_label = 0x7f0a0050;
    public static int login_error_code = 0x7f0a0051;
    public static int login_error_throttled = 0x7f0a0052;
    public static int login_hint = 0x7f0a0053;
    public static int login_title = 0x7f0a0054;
    public static int network_offline = 0x7f0a0090;
    public static int network_online = 0x7f0a0091;
    public static int notif_interrupted_text = 0x7f0a0093;
    public static int notif_interrupted_title = 0x7f0a0094;
    public static int notif_tracking_starting = 0x7f0a0095;
    public static int notif_tracking_text = 0x7f0a0096;
    public static int notif_tracking_title = 0x7f0a0097;
    public static int recording_now = 0x7f0a009a;
    public static int route_change = 0x7f0a009b;
    public static int route_choose = 0x7f0a009c;
    public static int route_label = 0x7f0a009d;
    public static int routes_failed = 0x7f0a009e;
    public static int routes_loading = 0x7f0a009f;
    public static int status_gps = 0x7f0a00a6;
    public static int status_network = 0x7f0a00a7;
    public static int status_pending = 0x7f0a00a8;
    public static int status_recorded = 0x7f0a00a9;
    public static int status_sent = 0x7f0a00aa;
    public static int sync_error = 0x7f0a00ac;
    public static int update_available = 0x7f0a00b1;
    public static int update_blocked = 0x7f0a00b2;
    public static int update_button = 0x7f0a00b3;
    public static int update_downloading = 0x7f0a00b4;
    public static int update_failed = 0x7f0a00b5;
    public static int update_install = 0x7f0a00b6;
    public static int update_ready = 0x7f0a00b7;
    public static int vendor_huawei_steps = 0x7f0a00b8;
    public static int vendor_huawei_title = 0x7f0a00b9;
    public static int vendor_other_steps = 0x7f0a00ba;
    public static int vendor_other_title = 0x7f0a00bb;
    public static int vendor_samsung_steps = 0x7f0a00bc;
    public static int vendor_samsung_title = 0x7f0a00bd;
    public static int vendor_transsion_steps = 0x7f0a00be;
    public static int vendor_transsion_title = 0x7f0a00bf;
    public static int vendor_xiaomi_steps = 0x7f0a00c0;
    public static int vendor_xiaomi_title = 0x7f0a00c1;
    public static int version_line = 0x7f0a00c2;

    private string() {}
  }

  public static final class style {
    public static int Theme_HujandDriver = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;

    private xml() {}
  }
}
