package app.fennovan.dev;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034183;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131165301;
    public static int ic_launcher_foreground = 2131165302;
    public static int ic_stat_sabil = 2131165303;
    public static int splash = 2131165319;
    public static int widget_bg_asar = 2131165323;
    public static int widget_bg_dhuha = 2131165324;
    public static int widget_bg_isya = 2131165325;
    public static int widget_bg_maghrib = 2131165326;
    public static int widget_bg_senja = 2131165327;
    public static int widget_bg_subuh = 2131165328;
    public static int widget_bg_zuhur = 2131165329;
    public static int widget_cell = 2131165330;
    public static int widget_cell_next = 2131165331;
    public static int widget_pill = 2131165332;
    public static int widget_progress = 2131165333;
    public static int widget_sky_asar = 2131165334;
    public static int widget_sky_dhuha = 2131165335;
    public static int widget_sky_isya = 2131165336;
    public static int widget_sky_maghrib = 2131165337;
    public static int widget_sky_senja = 2131165338;
    public static int widget_sky_subuh = 2131165339;
    public static int widget_sky_zuhur = 2131165340;
  }
  public static final class id {
    private id() {}
    public static int w_c0 = 2131230926;
    public static int w_c1 = 2131230927;
    public static int w_c2 = 2131230928;
    public static int w_c3 = 2131230929;
    public static int w_c4 = 2131230930;
    public static int w_content = 2131230931;
    public static int w_count = 2131230932;
    public static int w_empty = 2131230933;
    public static int w_head = 2131230934;
    public static int w_hijri = 2131230935;
    public static int w_line = 2131230936;
    public static int w_n0 = 2131230937;
    public static int w_n1 = 2131230938;
    public static int w_n2 = 2131230939;
    public static int w_n3 = 2131230940;
    public static int w_n4 = 2131230941;
    public static int w_next = 2131230942;
    public static int w_root = 2131230943;
    public static int w_t0 = 2131230944;
    public static int w_t1 = 2131230945;
    public static int w_t2 = 2131230946;
    public static int w_t3 = 2131230947;
    public static int w_t4 = 2131230948;
    public static int wp_bar = 2131230952;
    public static int wp_content = 2131230953;
    public static int wp_dzikir = 2131230954;
    public static int wp_empty = 2131230955;
    public static int wp_prayers = 2131230956;
    public static int wp_quran = 2131230957;
    public static int wp_root = 2131230958;
    public static int wp_streak = 2131230959;
    public static int wp_title = 2131230960;
    public static int ws_content = 2131230962;
    public static int ws_count = 2131230963;
    public static int ws_empty = 2131230964;
    public static int ws_name = 2131230965;
    public static int ws_root = 2131230966;
    public static int ws_time = 2131230967;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
    public static int widget_prayer = 2131427375;
    public static int widget_prayer_small = 2131427376;
    public static int widget_progress = 2131427377;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }
  public static final class raw {
    private raw() {}
    public static int sabil_adhan = 2131558400;
    public static int sabil_adhan_fajr = 2131558401;
    public static int sabil_chime = 2131558402;
    public static int sabil_takbir = 2131558403;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623991;
    public static int title_activity_main = 2131623999;
    public static int widget_description = 2131624000;
    public static int widget_name = 2131624001;
    public static int widget_next = 2131624002;
    public static int widget_open = 2131624003;
    public static int widget_progress_description = 2131624004;
    public static int widget_progress_name = 2131624005;
    public static int widget_small_description = 2131624006;
    public static int widget_small_name = 2131624007;
    public static int package_name = 2131623996;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int WidgetCell = 2131689836;
    public static int WidgetName = 2131689837;
    public static int WidgetRow = 2131689838;
    public static int WidgetTime = 2131689839;
  }
  public static final class xml {
    private xml() {}
    public static int config = 2131820544;
    public static int file_paths = 2131820545;
    public static int widget_prayer_info = 2131820548;
    public static int widget_prayer_small_info = 2131820549;
    public static int widget_progress_info = 2131820550;
  }
}
