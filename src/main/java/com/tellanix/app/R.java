package com.tellanix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f0502f3;

    public static int purple_500 = 0x7f0502f4;

    public static int purple_700 = 0x7f0502f5;

    public static int teal_200 = 0x7f050302;

    public static int teal_700 = 0x7f050303;

    public static int white = 0x7f050306;

    private color() {}
  }

  public static final class drawable {
    public static int btn_bg = 0x7f07007a;

    public static int btn_bg_red = 0x7f07007b;

    public static int ic_launcher_background = 0x7f07008d;

    public static int ic_launcher_foreground = 0x7f07008e;

    public static int input_bg = 0x7f070097;

    private drawable() {}
  }

  public static final class id {
    public static int btnBlack = 0x7f080058;

    public static int btnGetPhone = 0x7f080059;

    public static int btnRelease = 0x7f08005a;

    public static int btnSearch = 0x7f08005b;

    public static int btn_cancel = 0x7f08005c;

    public static int btn_clear = 0x7f08005d;

    public static int btn_clear_cookie = 0x7f08005e;

    public static int btn_get_cookie = 0x7f08005f;

    public static int btn_relogin = 0x7f080060;

    public static int btn_save = 0x7f080061;

    public static int btn_search = 0x7f080062;

    public static int etSearch = 0x7f0800a6;

    public static int etSid = 0x7f0800a7;

    public static int et_api_pwd = 0x7f0800a8;

    public static int et_api_user = 0x7f0800a9;

    public static int et_dedicate_search = 0x7f0800aa;

    public static int et_search = 0x7f0800ab;

    public static int fab_help = 0x7f0800af;

    public static int fl_content = 0x7f0800bb;

    public static int ivClear = 0x7f0800d9;

    public static int ivCollectStar = 0x7f0800da;

    public static int lv_dedicate_projects = 0x7f0800e7;

    public static int lv_projects = 0x7f0800e8;

    public static int rb_all = 0x7f080157;

    public static int rb_real = 0x7f080158;

    public static int rb_virtual = 0x7f080159;

    public static int rg_phone_type = 0x7f08015d;

    public static int spCollectProjects = 0x7f080186;

    public static int sp_server = 0x7f080187;

    public static int tab_person = 0x7f08019e;

    public static int tab_sms = 0x7f08019f;

    public static int tvCode = 0x7f0801cd;

    public static int tvPhone = 0x7f0801ce;

    public static int tvProjectName = 0x7f0801cf;

    public static int tv_cookie_status = 0x7f0801d0;

    public static int tv_dedicate_result = 0x7f0801d1;

    public static int tv_dialog_title = 0x7f0801d2;

    public static int tv_project_name = 0x7f0801d3;

    public static int tv_project_sid = 0x7f0801d4;

    public static int tv_record_code = 0x7f0801d5;

    public static int tv_record_phone = 0x7f0801d6;

    public static int tv_record_project = 0x7f0801d7;

    public static int tv_record_time = 0x7f0801d8;

    public static int tv_result = 0x7f0801d9;

    public static int tv_server_status = 0x7f0801da;

    public static int tv_status = 0x7f0801db;

    public static int webView = 0x7f0801e8;

    private id() {}
  }

  public static final class layout {
    public static int activity_cookie_login = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int dialog_project_item = 0x7f0b002e;

    public static int dialog_project_list = 0x7f0b002f;

    public static int fragment_dedicate = 0x7f0b0030;

    public static int fragment_person = 0x7f0b0031;

    public static int fragment_person1 = 0x7f0b0032;

    public static int fragment_sms = 0x7f0b0033;

    public static int fragment_sms2 = 0x7f0b0034;

    public static int item_dedicate_project = 0x7f0b0035;

    public static int item_record = 0x7f0b0036;

    public static int spinner_dropdown_item = 0x7f0b0073;

    public static int spinner_item = 0x7f0b0074;

    public static int spinner_server_dropdown_item = 0x7f0b0075;

    public static int spinner_server_item = 0x7f0b0076;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_MyApplication = 0x7f100078;

    public static int Theme_MyApplication = 0x7f100272;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
