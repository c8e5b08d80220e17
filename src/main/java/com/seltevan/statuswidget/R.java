package com.seltevan.statuswidget;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent_amber = 0x7f050019;

    public static int accent_blue = 0x7f05001a;

    public static int accent_green = 0x7f05001b;

    public static int accent_purple = 0x7f05001e;

    public static int accent_red = 0x7f05001f;

    public static int activity_background = 0x7f050020;

    public static int button_text_on_accent = 0x7f05002f;

    public static int card_update_bg = 0x7f050032;

    public static int card_update_border = 0x7f050033;

    public static int progress_cpu = 0x7f050300;

    public static int progress_disk = 0x7f050301;

    public static int progress_gpu = 0x7f050302;

    public static int progress_mem = 0x7f050303;

    public static int progress_net = 0x7f050304;

    public static int progress_track = 0x7f050305;

    public static int text_muted = 0x7f050312;

    public static int text_primary = 0x7f050313;

    public static int text_secondary = 0x7f050314;

    public static int widget_background = 0x7f050317;

    public static int widget_border = 0x7f050318;

    public static int widget_card_inner = 0x7f050319;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_metric_pill = 0x7f070079;

    public static int bg_metric_pill_selected = 0x7f07007a;

    public static int bg_update_badge = 0x7f07007b;

    public static int bg_widget_card = 0x7f07007c;

    public static int dot_critical = 0x7f070089;

    public static int dot_offline = 0x7f07008a;

    public static int dot_online = 0x7f07008b;

    public static int dot_warning = 0x7f07008c;

    public static int ic_cpu = 0x7f070095;

    public static int ic_gpu = 0x7f070096;

    public static int ic_launcher_background = 0x7f070098;

    public static int ic_launcher_foreground = 0x7f070099;

    public static int ic_memory = 0x7f07009d;

    public static int ic_network = 0x7f0700a2;

    public static int ic_refresh = 0x7f0700a3;

    public static int ic_settings = 0x7f0700a5;

    public static int ic_storage = 0x7f0700a6;

    public static int progress_cpu = 0x7f0700f0;

    public static int progress_disk = 0x7f0700f1;

    public static int progress_gpu = 0x7f0700f2;

    public static int progress_net = 0x7f0700f3;

    public static int progress_ram = 0x7f0700f4;

    private drawable() {
    }
  }

  public static final class id {
    public static int btn_download_update = 0x7f080062;

    public static int btn_history_download_update = 0x7f080063;

    public static int btn_open_settings = 0x7f080064;

    public static int btn_range_1h = 0x7f080065;

    public static int btn_range_24h = 0x7f080066;

    public static int btn_range_6h = 0x7f080067;

    public static int btn_range_7d = 0x7f080068;

    public static int btn_refresh_history = 0x7f080069;

    public static int btn_save_settings = 0x7f08006a;

    public static int btn_test_connection = 0x7f08006b;

    public static int btn_update_widget = 0x7f08006c;

    public static int btn_view_history = 0x7f08006d;

    public static int card_history_update = 0x7f080072;

    public static int card_live_preview = 0x7f080073;

    public static int card_update_available = 0x7f080074;

    public static int chart_cpu = 0x7f08007e;

    public static int chart_cpu_temp = 0x7f08007f;

    public static int chart_gpu = 0x7f080080;

    public static int chart_net_rx = 0x7f080081;

    public static int chart_ram = 0x7f080082;

    public static int chart_swap = 0x7f080083;

    public static int edit_server_url = 0x7f0800c1;

    public static int layout_server_url = 0x7f0800ff;

    public static int progress_history_update = 0x7f08017a;

    public static int progress_update_download = 0x7f08017c;

    public static int text_app_version = 0x7f0801da;

    public static int text_cpu_temp_val = 0x7f0801db;

    public static int text_cpu_val = 0x7f0801dc;

    public static int text_gpu_val = 0x7f0801dd;

    public static int text_history_subtitle = 0x7f0801de;

    public static int text_history_title = 0x7f0801df;

    public static int text_history_update_status = 0x7f0801e0;

    public static int text_history_update_title = 0x7f0801e1;

    public static int text_history_update_version = 0x7f0801e2;

    public static int text_live_status = 0x7f0801e6;

    public static int text_net_rx_val = 0x7f0801e7;

    public static int text_ram_val = 0x7f0801e8;

    public static int text_swap_val = 0x7f0801e9;

    public static int text_update_download_status = 0x7f0801ea;

    public static int text_update_notes = 0x7f0801eb;

    public static int text_update_title = 0x7f0801ec;

    public static int text_update_version_tag = 0x7f0801ed;

    public static int widget_btn_refresh = 0x7f080216;

    public static int widget_cpu_bar = 0x7f080217;

    public static int widget_cpu_temp = 0x7f080218;

    public static int widget_cpu_text = 0x7f080219;

    public static int widget_gpu_bar = 0x7f08021a;

    public static int widget_gpu_temp = 0x7f08021b;

    public static int widget_gpu_text = 0x7f08021c;

    public static int widget_hostname = 0x7f08021d;

    public static int widget_net_bar = 0x7f08021e;

    public static int widget_net_text = 0x7f08021f;

    public static int widget_ram_bar = 0x7f080220;

    public static int widget_ram_detail = 0x7f080221;

    public static int widget_ram_text = 0x7f080222;

    public static int widget_root = 0x7f080223;

    public static int widget_status_dot = 0x7f080224;

    public static int widget_swap_text = 0x7f080225;

    public static int widget_update_badge = 0x7f080226;

    public static int widget_updated_time = 0x7f080227;

    public static int widget_uptime = 0x7f080228;

    public static int widget_disk_bar = 0x7f080229;

    public static int widget_disk_container = 0x7f08022a;

    public static int widget_disk_free = 0x7f08022b;

    public static int widget_disk_text = 0x7f08022c;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_history = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int widget_status = 0x7f0b006d;

    public static int widget_status_2x1 = 0x7f0b006e;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int btn_save_settings = 0x7f0f0024;

    public static int btn_test_connection = 0x7f0f0025;

    public static int btn_update_widget = 0x7f0f0026;

    public static int default_server_url = 0x7f0f0032;

    public static int server_url_label = 0x7f0f00a8;

    public static int status_connecting = 0x7f0f00ac;

    public static int status_offline = 0x7f0f00ad;

    public static int status_online = 0x7f0f00ae;

    public static int tap_to_refresh = 0x7f0f00af;

    public static int widget_description = 0x7f0f00b0;

    public static int widget_name = 0x7f0f00b1;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_UbuntuStatusWidget = 0x7f100274;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    public static int status_widget_info = 0x7f120001;

    private xml() {
    }
  }
}
