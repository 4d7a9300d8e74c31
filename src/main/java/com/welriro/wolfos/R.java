package com.welriro.wolfos;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int adb_connect = 2131755047;
    public static int adb_connected = 2131755048;

    public static int about_body = 2131755035;
    public static int action_app_settings = 2131755036;
    public static int action_clear_data = 2131755037;
    public static int action_delete = 2131755038;
    public static int action_export_apk = 2131755039;
    public static int action_fullscreen = 2131755040;
    public static int action_install_app = 2131755041;
    public static int action_mirror = 2131755042;
    public static int action_move = 2131755043;
    public static int action_move_to_screen = 2131755044;
    public static int action_open = 2131755045;
    public static int action_windowed = 2131755046;
    public static int adb_connecting = 2131755049;
    public static int adb_disconnected = 2131755050;

    public static int adb_failed = 2131755051;

    public static int adb_summary = 2131755052;
    public static int ambient_channel_name = 2131755053;
    public static int ambient_notification_title = 2131755054;
    public static int app_menu_open_on = 2131755058;
    public static int app_name = 2131755059;

    public static int app_settings_failed = 2131755060;
    public static int apps_empty = 2131755061;
    public static int back = 2131755062;
    public static int badge_main = 2131755063;
    public static int bubble_channel_name = 2131755064;
    public static int bubble_notification_title = 2131755065;
    public static int cancel = 2131755073;
    public static int cap_apply = 2131755074;
    public static int cap_copy = 2131755075;
    public static int cap_feature_not_on_device = 2131755076;
    public static int cap_missing_runtime_permission = 2131755077;
    public static int cap_missing_signature_permission = 2131755078;
    public static int cap_only_default_display = 2131755079;
    public static int cap_overlay_not_granted = 2131755080;
    public static int cap_requires_user_consent = 2131755081;
    public static int cap_unknown = 2131755082;

    public static int cap_wallpaper_not_supported = 2131755083;
    public static int category_accessibility = 2131755084;
    public static int category_all = 2131755085;
    public static int category_audio = 2131755086;
    public static int category_game = 2131755087;
    public static int category_image = 2131755088;
    public static int category_maps = 2131755089;
    public static int category_news = 2131755090;
    public static int category_other = 2131755091;
    public static int category_productivity = 2131755092;
    public static int category_social = 2131755093;
    public static int category_video = 2131755094;
    public static int cd_app_icon = 2131755095;

    public static int clear_data_delegated = 2131755096;
    public static int clear_data_done = 2131755097;
    public static int clear_data_failed = 2131755098;
    public static int clock_format_12 = 2131755099;
    public static int clock_format_24 = 2131755100;
    public static int close = 2131755101;
    public static int cluster_opacity_label = 2131755104;
    public static int cluster_vignette_label = 2131755105;
    public static int cluster_wallpaper_body = 2131755106;
    public static int cluster_wallpaper_title = 2131755107;
    public static int confirm = 2131755108;
    public static int confirm_clear_body = 2131755109;
    public static int confirm_clear_title = 2131755110;
    public static int confirm_delete_body = 2131755111;
    public static int confirm_delete_title = 2131755112;
    public static int connected_badge = 2131755113;
    public static int connecting_badge = 2131755114;
    public static int dash_ac = 2131755115;

    public static int dash_ac_off = 2131755116;
    public static int dash_ac_on = 2131755117;
    public static int dash_ac_unavailable = 2131755118;
    public static int dash_card_climate = 2131755119;
    public static int dash_card_connectivity = 2131755120;
    public static int dash_card_energy = 2131755121;
    public static int dash_card_screens = 2131755122;
    public static int dash_card_theme = 2131755123;
    public static int dash_card_trip = 2131755124;
    public static int dash_charger_plugged = 2131755125;
    public static int dash_charger_unplugged = 2131755126;
    public static int dash_cluster_fade = 2131755127;
    public static int dash_cluster_opacity = 2131755128;
    public static int dash_connected = 2131755129;
    public static int dash_disabled = 2131755130;

    public static int dash_disconnected = 2131755131;

    public static int dash_enabled = 2131755132;
    public static int dash_gps = 2131755133;
    public static int dash_hotspot = 2131755134;
    public static int dash_hotspot_switching = 2131755135;
    public static int dash_hotspot_unavailable = 2131755136;
    public static int dash_metric_battery = 2131755137;
    public static int dash_metric_battery_temp = 2131755138;
    public static int dash_metric_battery_voltage = 2131755139;
    public static int dash_metric_cabin_driver = 2131755140;
    public static int dash_metric_cabin_passenger = 2131755141;
    public static int dash_metric_charger = 2131755142;
    public static int dash_metric_coolant = 2131755143;
    public static int dash_metric_elec_range = 2131755144;
    public static int dash_metric_fuel = 2131755145;

    public static int dash_metric_fuel_range = 2131755146;
    public static int dash_metric_fuel_volume = 2131755147;
    public static int dash_metric_odometer = 2131755148;
    public static int dash_metric_outside_temp = 2131755149;
    public static int dash_metric_range = 2131755150;
    public static int dash_metric_speed = 2131755151;
    public static int dash_network = 2131755152;
    public static int dash_no_wallpaper = 2131755153;
    public static int dash_passenger_brightness = 2131755154;
    public static int dash_restart = 2131755155;
    public static int dash_restart_action = 2131755156;
    public static int dash_restart_body = 2131755157;
    public static int dash_restart_cancel = 2131755158;
    public static int dash_restart_going = 2131755159;
    public static int dash_restart_no_privilege = 2131755160;
    public static int dash_restart_now = 2131755161;

    public static int dash_restart_refused = 2131755162;
    public static int dash_restart_title = 2131755163;
    public static int dash_restart_unavailable = 2131755164;
    public static int dash_roaming = 2131755165;
    public static int dash_roaming_no_sim = 2131755166;
    public static int dash_speed_now = 2131755167;
    public static int dash_speed_window = 2131755168;
    public static int dash_vehicle_title = 2131755169;
    public static int dashboard_subtitle = 2131755170;
    public static int display_center = 2131755173;
    public static int display_driver = 2131755174;
    public static int display_other = 2131755175;
    public static int display_passenger = 2131755176;
    public static int engine_action_add_pack = 2131755178;
    public static int engine_action_autostart = 2131755179;
    public static int engine_action_credits = 2131755180;
    public static int engine_action_remove_pack = 2131755181;
    public static int engine_aspiration_natural = 2131755182;
    public static int engine_aspiration_quad_turbo = 2131755183;
    public static int engine_aspiration_turbo = 2131755184;
    public static int engine_aspiration_twin_turbo = 2131755185;
    public static int engine_badge_recording = 2131755186;
    public static int engine_boost = 2131755187;
    public static int engine_button_caption = 2131755188;
    public static int engine_button_start = 2131755189;
    public static int engine_button_stop = 2131755190;

    public static int engine_channel_name = 2131755191;

    public static int engine_character = 2131755192;
    public static int engine_character_sport = 2131755193;
    public static int engine_character_street = 2131755194;
    public static int engine_character_track = 2131755195;
    public static int engine_close = 2131755196;

    public static int engine_cranking = 2131755197;
    public static int engine_credits_body = 2131755198;
    public static int engine_feed_connecting = 2131755199;
    public static int engine_feed_live = 2131755200;
    public static int engine_feed_no_pedal = 2131755201;
    public static int engine_feed_off = 2131755202;
    public static int engine_feed_unavailable = 2131755203;
    public static int engine_garage_count = 2131755204;
    public static int engine_garage_title = 2131755205;
    public static int engine_hp = 2131755206;

    public static int engine_kmh = 2131755207;
    public static int engine_locked_body = 2131755208;
    public static int engine_locked_qr_cd = 2131755209;
    public static int engine_locked_store = 2131755210;
    public static int engine_locked_title = 2131755211;
    public static int engine_mode_sport_body = 2131755212;
    public static int engine_mode_street_body = 2131755213;
    public static int engine_mode_track_body = 2131755214;
    public static int engine_notification_title = 2131755215;
    public static int engine_outside_on = 2131755216;
    public static int engine_outside_pending = 2131755217;
    public static int engine_outside_switching = 2131755218;
    public static int engine_outside_unreachable = 2131755219;
    public static int engine_pack_added = 2131755220;
    public static int engine_pack_importing = 2131755221;
    public static int engine_pack_info = 2131755222;
    public static int engine_pack_no_audio = 2131755223;

    public static int engine_pack_no_picker = 2131755224;
    public static int engine_pack_no_revs = 2131755225;
    public static int engine_pack_skipped = 2131755226;
    public static int engine_pack_undecodable = 2131755227;
    public static int engine_pedal = 2131755228;

    public static int engine_power = 2131755229;
    public static int engine_redline = 2131755230;
    public static int engine_rev_pad = 2131755231;
    public static int engine_rev_pad_off = 2131755232;

    public static int engine_route_both = 2131755233;
    public static int engine_route_both_body = 2131755234;
    public static int engine_route_inside = 2131755235;
    public static int engine_route_inside_body = 2131755236;
    public static int engine_route_outside = 2131755237;
    public static int engine_route_outside_body = 2131755238;
    public static int engine_rpm = 2131755239;
    public static int engine_sig_crackle = 2131755240;
    public static int engine_sig_pitch = 2131755241;
    public static int engine_sig_turbo = 2131755242;
    public static int engine_speakers_title = 2131755243;
    public static int engine_stop = 2131755244;
    public static int engine_voice_recording = 2131755245;
    public static int engine_voice_synth = 2131755246;
    public static int engine_volume = 2131755247;
    public static int export_done = 2131755300;
    public static int export_failed = 2131755301;
    public static int feature_locked_cd = 2131755302;
    public static int file_icon_size_dp = 2131755303;
    public static int files_close = 2131755304;
    public static int files_detail_link = 2131755305;

    public static int files_detail_modified = 2131755306;

    public static int files_detail_path = 2131755307;
    public static int files_detail_size = 2131755308;
    public static int files_empty = 2131755309;
    public static int files_error = 2131755310;
    public static int files_not_connected = 2131755311;
    public static int files_open_with = 2131755312;
    public static int files_preview_binary = 2131755313;
    public static int files_preview_empty = 2131755314;
    public static int files_preview_title = 2131755315;
    public static int files_preview_truncated = 2131755316;
    public static int files_refresh = 2131755317;
    public static int files_retry = 2131755318;
    public static int files_root_crumb = 2131755319;
    public static int files_root_device = 2131755320;
    public static int files_root_storage = 2131755321;
    public static int files_root_temp = 2131755322;
    public static int files_subtitle = 2131755323;
    public static int files_up = 2131755324;
    public static int files_viewer_copying = 2131755325;
    public static int files_viewer_copying_of = 2131755326;
    public static int files_viewer_opening = 2131755327;
    public static int files_viewer_too_large = 2131755328;

    public static int files_viewer_truncated = 2131755329;
    public static int files_viewer_unsupported = 2131755330;
    public static int filter_all = 2131755331;
    public static int filter_by_type = 2131755332;

    public static int filter_normal = 2131755333;
    public static int filter_system = 2131755334;
    public static int gate_body = 2131755335;
    public static int gate_button = 2131755336;
    public static int gate_connecting = 2131755337;
    public static int gate_no_prompt = 2131755338;

    public static int gate_title = 2131755339;
    public static int guide_access_summary = 2131755340;
    public static int guide_access_title = 2131755341;
    public static int guide_apps_summary = 2131755342;
    public static int guide_apps_title = 2131755343;
    public static int guide_chapters_heading = 2131755344;
    public static int guide_collapse = 2131755345;
    public static int guide_expand = 2131755346;
    public static int guide_library_summary = 2131755347;
    public static int guide_library_title = 2131755348;
    public static int guide_rail_summary = 2131755349;
    public static int guide_rail_title = 2131755350;
    public static int guide_roadmap_heading = 2131755351;
    public static int guide_screens_summary = 2131755352;
    public static int guide_screens_title = 2131755353;
    public static int guide_split_summary = 2131755354;

    public static int guide_split_title = 2131755355;
    public static int guide_stack_summary = 2131755356;
    public static int guide_stack_title = 2131755357;
    public static int guide_subtitle = 2131755358;
    public static int guide_theme_summary = 2131755359;
    public static int guide_theme_title = 2131755360;
    public static int guide_title = 2131755361;
    public static int guide_wallpaper_summary = 2131755362;
    public static int guide_wallpaper_title = 2131755363;
    public static int guide_watch_summary = 2131755364;
    public static int guide_watch_title = 2131755365;
    public static int home_subtitle = 2131755366;
    public static int install_choose_display = 2131755369;
    public static int install_choose_display_body = 2131755370;
    public static int install_copying = 2131755371;
    public static int install_delegated = 2131755372;

    public static int install_done = 2131755373;
    public static int install_failed = 2131755374;
    public static int install_no_privilege = 2131755375;
    public static int install_not_apk = 2131755376;
    public static int install_running = 2131755377;
    public static int install_running_unknown = 2131755378;
    public static int install_success = 2131755379;
    public static int install_success_unknown = 2131755380;
    public static int install_title = 2131755381;
    public static int lamp_zone_front = 2131755382;
    public static int lamp_zone_rear = 2131755383;
    public static int lamp_zone_whole = 2131755384;
    public static int language_arabic = 2131755385;

    public static int language_english = 2131755386;
    public static int launch_choose_display = 2131755387;

    public static int launch_choose_display_body = 2131755388;

    public static int launch_denied_privilege = 2131755389;

    public static int launch_failed = 2131755390;

    public static int launched_on = 2131755391;
    public static int library_about = 2131755392;
    public static int library_download_failed = 2131755393;
    public static int library_downloading = 2131755394;
    public static int library_empty = 2131755395;
    public static int library_error = 2131755396;
    public static int library_error_offline = 2131755397;
    public static int library_error_unavailable = 2131755398;
    public static int library_field_category = 2131755399;
    public static int library_field_package = 2131755400;

    public static int library_field_size = 2131755401;

    public static int library_field_version = 2131755402;

    public static int library_install = 2131755403;

    public static int library_install_failed = 2131755404;

    public static int library_installed = 2131755405;

    public static int library_installed_version = 2131755406;

    public static int library_no_match = 2131755407;

    public static int library_not_configured = 2131755408;
    public static int library_not_configured_how = 2131755409;
    public static int library_open = 2131755410;
    public static int library_pause = 2131755411;
    public static int library_paused = 2131755412;
    public static int library_resume = 2131755413;
    public static int library_search = 2131755414;
    public static int library_uninstall = 2131755415;
    public static int library_update = 2131755416;
    public static int loading_screens = 2131755417;
    public static int minimized = 2131755484;
    public static int mirror_already_on_main = 2131755485;
    public static int mirror_started = 2131755486;
    public static int mirroring_cannot_capture = 2131755487;
    public static int mirroring_channel_name = 2131755488;

    public static int mirroring_clear_empty = 2131755489;

    public static int mirroring_clear_failed = 2131755490;

    public static int mirroring_clear_no_privilege = 2131755491;
    public static int mirroring_clear_partial = 2131755492;
    public static int mirroring_cleared = 2131755493;
    public static int mirroring_connecting = 2131755494;
    public static int mirroring_held = 2131755495;
    public static int mirroring_live = 2131755496;
    public static int mirroring_needs_privilege = 2131755497;
    public static int mirroring_notification_text = 2131755498;
    public static int mirroring_notification_title = 2131755499;
    public static int mirroring_off = 2131755500;
    public static int mirroring_placeholder = 2131755501;
    public static int mirroring_preview_cd = 2131755502;
    public static int mirrorings_empty_body = 2131755503;
    public static int mirrorings_empty_title = 2131755504;
    public static int mirrorings_subtitle = 2131755505;
    public static int mode_fullscreen = 2131755506;
    public static int mode_windowed = 2131755507;
    public static int move_app_title = 2131755508;
    public static int move_choose_body = 2131755509;
    public static int move_failed = 2131755510;
    public static int move_here_done = 2131755511;
    public static int move_here_done_many = 2131755512;

    public static int move_here_empty = 2131755513;
    public static int move_here_failed = 2131755514;
    public static int move_here_no_privilege = 2131755515;
    public static int move_here_partial = 2131755516;
    public static int move_no_privilege = 2131755517;
    public static int move_no_targets = 2131755518;
    public static int move_running = 2131755519;
    public static int move_success = 2131755520;
    public static int move_user = 2131755521;
    public static int move_user_installed = 2131755522;
    public static int no_other_screens = 2131755524;
    public static int not_connected_badge = 2131755525;
    public static int open_apps_close = 2131755527;
    public static int open_apps_empty = 2131755528;
    public static int open_apps_recent = 2131755529;

    public static int open_apps_title = 2131755530;

    public static int palette_aqua = 2131755531;
    public static int palette_azure = 2131755532;
    public static int palette_crimson = 2131755533;

    public static int palette_ember = 2131755534;
    public static int palette_verdant = 2131755535;
    public static int palette_violet = 2131755536;
    public static int passenger_ambient_body = 2131755537;
    public static int passenger_ambient_title = 2131755538;
    public static int passenger_brightness_label = 2131755539;
    public static int rail_wordmark = 2131755540;
    public static int reactivate_failed = 2131755543;

    public static int refresh = 2131755544;
    public static int restore_channel_name = 2131755545;
    public static int restore_notification_title = 2131755546;
    public static int screen_job_busy = 2131755547;
    public static int screen_target_hint = 2131755548;
    public static int screen_target_missing = 2131755549;
    public static int screen_target_no_files = 2131755550;
    public static int screen_target_no_match = 2131755551;
    public static int screen_target_open_app = 2131755552;

    public static int screen_target_open_app_body = 2131755553;

    public static int screen_target_pick_app = 2131755554;
    public static int screen_target_wallpaper = 2131755555;
    public static int screen_target_wallpaper_body = 2131755556;
    public static int screens_one_hint = 2131755557;
    public static int search_apps = 2131755558;
    public static int section_apps = 2131755560;
    public static int settings_about = 2131755562;
    public static int settings_autostart = 2131755563;
    public static int settings_autostart_allow = 2131755564;
    public static int settings_autostart_blocked = 2131755565;
    public static int settings_autostart_started = 2131755566;
    public static int settings_autostart_test = 2131755567;
    public static int settings_autostart_test_allowed = 2131755568;
    public static int settings_autostart_test_blocked = 2131755569;
    public static int settings_autostart_test_running = 2131755570;
    public static int settings_autostart_unknown = 2131755571;
    public static int settings_bubble = 2131755572;
    public static int settings_bubble_body = 2131755573;
    public static int settings_clock = 2131755574;
    public static int settings_contact = 2131755575;
    public static int settings_contact_body = 2131755576;
    public static int settings_contact_call = 2131755577;
    public static int settings_contact_no_app = 2131755578;
    public static int settings_file_icon_size = 2131755579;
    public static int settings_files = 2131755580;
    public static int settings_guide = 2131755581;
    public static int settings_guide_body = 2131755582;
    public static int settings_guide_open = 2131755583;
    public static int settings_keep_running = 2131755584;
    public static int settings_keep_running_body = 2131755585;
    public static int settings_language = 2131755586;
    public static int settings_preview = 2131755587;
    public static int settings_privilege = 2131755588;
    public static int settings_screen_swipe = 2131755589;
    public static int settings_screen_swipe_body = 2131755590;
    public static int settings_screen_swipe_fingers = 2131755591;
    public static int settings_screens = 2131755592;
    public static int settings_show_clock = 2131755593;
    public static int settings_show_date = 2131755594;
    public static int settings_subtitle = 2131755595;
    public static int settings_theme = 2131755596;
    public static int settings_ui_mode = 2131755597;
    public static int settings_wheel = 2131755598;
    public static int settings_wheel_skip = 2131755599;
    public static int settings_wheel_skip_body = 2131755600;
    public static int sound_bell = 2131755602;
    public static int sound_blip = 2131755603;
    public static int sound_car_horn = 2131755604;
    public static int sound_door_chime = 2131755605;

    public static int sound_ice_cream = 2131755606;
    public static int sound_klaxon = 2131755607;
    public static int sound_la_cucaracha = 2131755608;
    public static int sound_ship_horn = 2131755609;
    public static int sound_train_horn = 2131755610;
    public static int sound_truck_horn = 2131755611;
    public static int sound_whoop = 2131755612;
    public static int sound_wolf_howl = 2131755613;
    public static int sounds_add = 2131755614;
    public static int sounds_add_failed = 2131755615;
    public static int sounds_add_too_large = 2131755616;
    public static int sounds_added = 2131755617;

    public static int sounds_added_many = 2131755618;
    public static int sounds_added_some = 2131755619;
    public static int sounds_adding = 2131755620;
    public static int sounds_board_title = 2131755621;
    public static int sounds_board_volume = 2131755622;
    public static int sounds_locked_body = 2131755623;
    public static int sounds_locked_qr_cd = 2131755624;
    public static int sounds_locked_title = 2131755625;
    public static int sounds_no_picker = 2131755626;
    public static int sounds_outside_hint = 2131755627;
    public static int sounds_outside_off = 2131755628;
    public static int sounds_outside_title = 2131755629;
    public static int sounds_outside_unreachable = 2131755630;
    public static int sounds_play_failed = 2131755631;
    public static int sounds_play_on_hint_inside = 2131755632;
    public static int sounds_play_on_hint_outside = 2131755633;
    public static int sounds_remove = 2131755634;

    public static int sounds_remove_body = 2131755635;

    public static int sounds_remove_title = 2131755636;
    public static int sounds_stop_all = 2131755637;
    public static int sounds_talk_allowed = 2131755638;
    public static int sounds_talk_button = 2131755639;
    public static int sounds_talk_failed = 2131755640;
    public static int sounds_talk_feedback = 2131755641;
    public static int sounds_talk_hint = 2131755642;
    public static int sounds_talk_no_mic = 2131755643;
    public static int sounds_talk_no_speaker = 2131755644;
    public static int sounds_talk_stop_hint = 2131755645;
    public static int sounds_talk_talking = 2131755646;
    public static int sounds_talk_title = 2131755647;
    public static int split_add_pane = 2131755648;
    public static int split_back = 2131755649;
    public static int split_close_pane = 2131755650;
    public static int split_exit = 2131755651;
    public static int split_layout_main_plus_two = 2131755652;
    public static int split_layout_quad = 2131755653;
    public static int split_layout_single = 2131755654;

    public static int split_layout_three_columns = 2131755655;
    public static int split_layout_two_columns = 2131755656;
    public static int split_layout_two_rows = 2131755657;
    public static int split_maximize = 2131755658;
    public static int split_open_app = 2131755659;

    public static int split_pane_empty = 2131755660;
    public static int split_pane_menu = 2131755661;
    public static int split_pane_menu_app = 2131755662;
    public static int split_pane_refused = 2131755663;
    public static int split_pane_title = 2131755664;
    public static int split_pane_title_app = 2131755665;
    public static int split_pick_app = 2131755666;
    public static int split_pop_out = 2131755667;
    public static int split_show_controls = 2131755668;
    public static int split_swap_panes = 2131755669;
    public static int split_unavailable = 2131755670;
    public static int stack_apps_install = 2131755671;
    public static int stack_apps_refresh = 2131755672;
    public static int stack_clear_other = 2131755673;
    public static int stack_close = 2131755674;

    public static int stack_library_refresh = 2131755675;
    public static int stack_mirror = 2131755676;
    public static int stack_mirror_clear = 2131755677;
    public static int stack_move_here = 2131755678;
    public static int stack_open = 2131755679;
    public static int stack_split = 2131755680;
    public static int stack_state_off = 2131755681;
    public static int stack_state_on = 2131755682;
    public static int stack_wallpaper_refresh = 2131755683;
    public static int support_email = 2131755688;
    public static int tab_apps = 2131755691;

    public static int tab_dashboard = 2131755692;
    public static int tab_engine = 2131755693;
    public static int tab_files = 2131755694;
    public static int tab_library = 2131755695;
    public static int tab_mirrorings = 2131755696;
    public static int tab_settings = 2131755697;
    public static int tab_sounds = 2131755698;
    public static int tab_theming = 2131755699;
    public static int tab_wallpaper = 2131755700;
    public static int theme_dark = 2131755702;
    public static int theme_light = 2131755703;
    public static int theme_system = 2131755704;

    public static int theming_ambience_body = 2131755705;
    public static int theming_ambience_not_connected = 2131755706;
    public static int theming_ambience_ready = 2131755707;
    public static int theming_ambience_refused = 2131755708;
    public static int theming_ambience_sync = 2131755709;

    public static int theming_ambience_sync_now = 2131755710;

    public static int theming_ambience_synced = 2131755711;
    public static int theming_ambience_syncing = 2131755712;
    public static int theming_ambience_title = 2131755713;
    public static int theming_ambience_unknown = 2131755714;
    public static int theming_ambience_unsupported = 2131755715;
    public static int theming_lamp_area = 2131755716;
    public static int theming_lamp_area_front_body = 2131755717;
    public static int theming_lamp_area_rear_body = 2131755718;
    public static int theming_lamp_area_whole_body = 2131755719;
    public static int theming_lamp_brightness = 2131755720;

    public static int theming_lamp_brightness_value = 2131755721;

    public static int theming_lamp_colour = 2131755722;
    public static int theming_lamp_music = 2131755723;
    public static int theming_lamp_music_body = 2131755724;
    public static int theming_lamp_night = 2131755725;
    public static int theming_lamp_night_body = 2131755726;
    public static int theming_lamp_reading = 2131755727;
    public static int theming_lamp_retry = 2131755728;
    public static int theming_lamp_title = 2131755729;

    public static int theming_lamp_unavailable = 2131755730;
    public static int theming_palette_body = 2131755731;
    public static int theming_palette_custom = 2131755732;
    public static int theming_palette_title = 2131755733;
    public static int theming_subtitle = 2131755734;
    public static int ui_mode_professional = 2131755737;
    public static int ui_mode_standard = 2131755738;
    public static int uninstall_delegated = 2131755739;
    public static int uninstall_done = 2131755740;
    public static int uninstall_failed = 2131755741;
    public static int uninstall_system_failed = 2131755742;

    public static int update_available_title = 2131755743;
    public static int update_available_title_unknown = 2131755744;
    public static int update_check = 2131755745;
    public static int update_check_failed = 2131755746;
    public static int update_current_version = 2131755747;
    public static int update_download_failed = 2131755748;
    public static int update_download_install = 2131755749;
    public static int update_download_size = 2131755750;
    public static int update_downloading = 2131755751;
    public static int update_install_failed = 2131755752;
    public static int update_installing = 2131755753;
    public static int update_installing_system = 2131755754;
    public static int update_installing_unknown = 2131755755;
    public static int update_later = 2131755756;

    public static int update_no_changelog = 2131755757;

    public static int update_no_privilege = 2131755758;

    public static int update_not_configured = 2131755759;

    public static int update_signature_mismatch = 2131755760;
    public static int update_title = 2131755761;
    public static int update_up_to_date = 2131755762;
    public static int verify_body = 2131755763;
    public static int verify_body_no_site = 2131755764;
    public static int verify_check_again = 2131755765;
    public static int verify_checking = 2131755766;
    public static int verify_copied = 2131755767;

    public static int verify_copy = 2131755768;
    public static int verify_error = 2131755769;
    public static int verify_error_network = 2131755770;
    public static int verify_error_server = 2131755771;
    public static int verify_last_checked = 2131755772;
    public static int verify_no_vin_body = 2131755773;
    public static int verify_no_vin_title = 2131755774;
    public static int verify_not_active = 2131755775;
    public static int verify_not_active_body = 2131755776;
    public static int verify_not_configured = 2131755777;
    public static int verify_qr_caption = 2131755778;
    public static int verify_qr_cd = 2131755779;
    public static int verify_reading_vin = 2131755780;
    public static int verify_retry = 2131755781;
    public static int verify_starting = 2131755782;
    public static int verify_title = 2131755783;
    public static int verify_vin_label = 2131755784;
    public static int verify_waiting = 2131755785;
    public static int wallpaper_applied = 2131755786;
    public static int wallpaper_clear = 2131755787;
    public static int wallpaper_cover = 2131755788;
    public static int wallpaper_crop_hint = 2131755789;
    public static int wallpaper_dismiss = 2131755790;
    public static int wallpaper_filter_all = 2131755791;
    public static int wallpaper_filter_images = 2131755792;
    public static int wallpaper_filter_saved = 2131755793;
    public static int wallpaper_filter_videos = 2131755794;
    public static int wallpaper_fit = 2131755795;
    public static int wallpaper_fit_label = 2131755796;
    public static int wallpaper_hide_screens = 2131755797;
    public static int wallpaper_library_empty_body = 2131755798;
    public static int wallpaper_media_label = 2131755799;
    public static int wallpaper_not_applied = 2131755800;
    public static int wallpaper_passenger_note = 2131755801;
    public static int wallpaper_pick_image = 2131755802;
    public static int wallpaper_pick_video = 2131755803;
    public static int wallpaper_preview = 2131755804;
    public static int wallpaper_saved_badge = 2131755805;
    public static int wallpaper_saved_delete = 2131755806;
    public static int wallpaper_saved_empty_body = 2131755807;
    public static int wallpaper_saved_empty_title = 2131755808;
    public static int wallpaper_saved_in_use = 2131755809;
    public static int wallpaper_screen_label = 2131755810;
    public static int wallpaper_screen_settings = 2131755811;
    public static int wallpaper_service_description = 2131755812;
    public static int wallpaper_service_label = 2131755813;
    public static int wallpaper_show_screens = 2131755814;
    public static int wallpaper_subtitle = 2131755815;
    public static int wallpaper_title = 2131755816;
    public static int windows_subtitle = 2131755817;
    public static int files_loading = 2131755818;
  }

  public static final class plurals {
    private plurals() {}

    public static int apps_count = 2131689472;
    public static int dash_restart_countdown = 2131689473;
    public static int settings_screen_swipe_finger_count = 2131689476;
    public static int wallpaper_media_count = 2131689477;
  }

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 2130903040;
    public static int com_google_android_gms_fonts_certs_dev = 2130903041;
    public static int com_google_android_gms_fonts_certs_prod = 2130903042;
    public static int guide_access_points = 2130903044;
    public static int guide_apps_points = 2130903045;
    public static int guide_library_points = 2130903046;
    public static int guide_rail_points = 2130903047;
    public static int guide_roadmap = 2130903048;
    public static int guide_screens_points = 2130903049;
    public static int guide_split_points = 2130903050;
    public static int guide_stack_points = 2130903051;
    public static int guide_theme_points = 2130903052;
    public static int guide_wallpaper_points = 2130903053;
    public static int guide_watch_points = 2130903054;
  }

  public static final class drawable {
    private drawable() {}

    public static int car_audi_rs3 = 2131230808;
    public static int car_bugatti_chiron = 2131230809;
    public static int car_f1_v10_2004 = 2131230810;
    public static int car_ferrari_458 = 2131230811;
    public static int car_ford_mustang_gt = 2131230812;
    public static int car_lamborghini_aventador = 2131230813;
    public static int car_lamborghini_huracan = 2131230814;
    public static int car_mazda_rx7_fd = 2131230815;
    public static int car_mercedes_amg_gtr = 2131230816;
    public static int car_nissan_gtr = 2131230817;
    public static int car_porsche_911_gt3 = 2131230818;
    public static int car_toyota_supra_a80 = 2131230819;
    public static int ic_bubble_clear = 2131230901;
    public static int ic_bubble_move = 2131230902;
    public static int ic_launcher_background = 2131230909;
    public static int ic_launcher_foreground = 2131230910;
    public static int ic_page_apps = 2131230911;

    public static int ic_page_dashboard = 2131230912;
    public static int ic_page_settings = 2131230913;
    public static int ic_page_theming = 2131230914;
    public static int ic_page_wallpaper = 2131230915;
    public static int ic_social_instagram = 2131230916;
    public static int ic_social_snapchat = 2131230917;
    public static int ic_social_tiktok = 2131230918;
    public static int ic_video_wallpaper = 2131230919;
    public static int logo = 2131230920;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_monochrome = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099708;
    public static int window_background = 2131099747;
  }

  public static final class style {
    private style() {}

    public static int Theme_AppLauncher = 2131820846;
  }

  public static final class xml {
    private xml() {}

    public static int car_wallpaper = 2131951616;
    public static int opened_files = 2131951617;
  }
}
