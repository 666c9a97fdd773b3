package br.com.miririo.protecaopessoal;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131296261;
    public static int admin_label = 2131296257;
    public static int admin_description = 2131296256;
    public static int google_app_id = 2131296294;
    public static int project_id = 2131296297;
    public static int google_api_key = 2131296293;
    public static int google_storage_bucket = 2131296296;
    public static int gcm_defaultSenderId = 2131296292;
    public static int google_crash_reporting_api_key = 2131296295;

    private string() {}
  }

  public static final class drawable {
    public static int ic_device_protection = 2130968603;
    public static int ic_home_page = 2130968604;
    public static int street_widget_button = 2130968621;

    private drawable() {}
  }

  public static final class color {
    public static int navy = 2130837525;
    public static int cyan = 2130837524;
    public static int blue = 2130837506;

    private color() {}
  }

  public static final class id {
    public static int street_open = 2131034182;

    private id() {}
  }

  public static final class layout {
    public static int street_mode_widget = 2131165195;

    private layout() {}
  }

  public static final class xml {
    public static int device_admin = 2131492864;
    public static int street_mode_widget = 2131492868;
    public static int street_key_usb = 2131492867;
    public static int street_key_tech = 2131492866;

    private xml() {}
  }

  public static final class style {
    public static int Theme_Protecao = 2131361799;

    private style() {}
  }
}
