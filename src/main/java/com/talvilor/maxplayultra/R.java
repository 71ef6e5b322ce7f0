package com.talvilor.maxplayultra;

public final class R {
    private R() {}

    public static final class color {
        public static int maxpro_icon_background = 2131034121;

        private color() {}
    }

    public static final class drawable {
        public static int background = 2131165184;
        public static int cine_anime = 2131165185;
        public static int cine_background = 2131165186;
        public static int cine_channels = 2131165187;
        public static int cine_kids = 2131165188;
        public static int cine_launcher = 2131165189;
        public static int cine_movies = 2131165190;
        public static int cine_series = 2131165191;
        public static int cine_sports = 2131165192;
        public static int cine_tv_banner = 2131165193;
        public static int fusion_anime = 2131165275;
        public static int fusion_anime_scene = 2131165276;
        public static int fusion_background = 2131165277;
        public static int fusion_channels = 2131165278;
        public static int fusion_kids = 2131165279;
        public static int fusion_kids_plane = 2131165280;
        public static int fusion_kids_scene = 2131165281;
        public static int fusion_movies = 2131165282;
        public static int fusion_series = 2131165283;
        public static int fusion_sports = 2131165284;
        public static int fusion_weather_day = 2131165285;
        public static int fusion_weather_night = 2131165286;
        public static int home_animes = 2131165287;
        public static int home_canais = 2131165288;
        public static int home_filmes = 2131165289;
        public static int home_historico = 2131165290;
        public static int home_series = 2131165291;
        public static int ic_audio_gold = 2131165292;
        public static int ic_audio_green = 2131165293;
        public static int ic_audio_muted = 2131165294;
        public static int ic_audio_white = 2131165295;
        public static int ic_back_gold = 2131165296;
        public static int ic_back_green = 2131165297;
        public static int ic_back_muted = 2131165298;
        public static int ic_back_white = 2131165299;
        public static int ic_calendar_gold = 2131165300;
        public static int ic_calendar_green = 2131165301;
        public static int ic_calendar_muted = 2131165302;
        public static int ic_calendar_white = 2131165303;
        public static int ic_check_gold = 2131165304;
        public static int ic_check_green = 2131165305;
        public static int ic_check_muted = 2131165306;
        public static int ic_check_white = 2131165307;
        public static int ic_crown = 2131165308;
        public static int ic_epg_gold = 2131165309;
        public static int ic_epg_green = 2131165310;
        public static int ic_epg_muted = 2131165311;
        public static int ic_epg_white = 2131165312;
        public static int ic_forward_gold = 2131165313;
        public static int ic_forward_green = 2131165314;
        public static int ic_forward_muted = 2131165315;
        public static int ic_forward_white = 2131165316;
        public static int ic_fullscreen_gold = 2131165317;
        public static int ic_fullscreen_green = 2131165318;
        public static int ic_fullscreen_muted = 2131165319;
        public static int ic_fullscreen_white = 2131165320;
        public static int ic_grid_gold = 2131165321;
        public static int ic_grid_green = 2131165322;
        public static int ic_grid_muted = 2131165323;
        public static int ic_grid_white = 2131165324;
        public static int ic_heart_gold = 2131165325;
        public static int ic_heart_green = 2131165326;
        public static int ic_heart_muted = 2131165327;
        public static int ic_heart_white = 2131165328;
        public static int ic_home_animes = 2131165329;
        public static int ic_home_animes_focused = 2131165330;
        public static int ic_home_canais = 2131165331;
        public static int ic_home_canais_focused = 2131165332;
        public static int ic_home_filmes = 2131165333;
        public static int ic_home_filmes_focused = 2131165334;
        public static int ic_home_historico = 2131165335;
        public static int ic_home_historico_focused = 2131165336;
        public static int ic_home_series = 2131165337;
        public static int ic_home_series_focused = 2131165338;
        public static int ic_info_gold = 2131165339;
        public static int ic_info_green = 2131165340;
        public static int ic_info_muted = 2131165341;
        public static int ic_info_white = 2131165342;
        public static int ic_launcher = 2131165343;
        public static int ic_layers_gold = 2131165344;
        public static int ic_layers_green = 2131165345;
        public static int ic_layers_muted = 2131165346;
        public static int ic_layers_white = 2131165347;
        public static int ic_live_gold = 2131165348;
        public static int ic_live_green = 2131165349;
        public static int ic_live_muted = 2131165350;
        public static int ic_live_white = 2131165351;
        public static int ic_lock_gold = 2131165352;
        public static int ic_lock_green = 2131165353;
        public static int ic_lock_muted = 2131165354;
        public static int ic_lock_white = 2131165355;
        public static int ic_next_gold = 2131165356;
        public static int ic_next_green = 2131165357;
        public static int ic_next_muted = 2131165358;
        public static int ic_next_white = 2131165359;
        public static int ic_palette_gold = 2131165360;
        public static int ic_palette_green = 2131165361;
        public static int ic_palette_muted = 2131165362;
        public static int ic_palette_white = 2131165363;
        public static int ic_pause_gold = 2131165364;
        public static int ic_pause_green = 2131165365;
        public static int ic_pause_muted = 2131165366;
        public static int ic_pause_white = 2131165367;
        public static int ic_play_gold = 2131165368;
        public static int ic_play_green = 2131165369;
        public static int ic_play_muted = 2131165370;
        public static int ic_play_white = 2131165371;
        public static int ic_previous_gold = 2131165372;
        public static int ic_previous_green = 2131165373;
        public static int ic_previous_muted = 2131165374;
        public static int ic_previous_white = 2131165375;
        public static int ic_profile_gold = 2131165376;
        public static int ic_profile_green = 2131165377;
        public static int ic_profile_muted = 2131165378;
        public static int ic_profile_white = 2131165379;
        public static int ic_quality_gold = 2131165380;
        public static int ic_quality_green = 2131165381;
        public static int ic_quality_muted = 2131165382;
        public static int ic_quality_white = 2131165383;
        public static int ic_rewind_gold = 2131165384;
        public static int ic_rewind_green = 2131165385;
        public static int ic_rewind_muted = 2131165386;
        public static int ic_rewind_white = 2131165387;
        public static int ic_servers_gold = 2131165388;
        public static int ic_servers_green = 2131165389;
        public static int ic_servers_muted = 2131165390;
        public static int ic_servers_white = 2131165391;
        public static int ic_settings_gold = 2131165392;
        public static int ic_settings_green = 2131165393;
        public static int ic_settings_muted = 2131165394;
        public static int ic_settings_white = 2131165395;
        public static int ic_signal_gold = 2131165396;
        public static int ic_signal_green = 2131165397;
        public static int ic_signal_muted = 2131165398;
        public static int ic_signal_white = 2131165399;
        public static int ic_subtitles_gold = 2131165400;
        public static int ic_subtitles_green = 2131165401;
        public static int ic_subtitles_muted = 2131165402;
        public static int ic_subtitles_white = 2131165403;
        public static int ic_telegram_gold = 2131165404;
        public static int ic_telegram_green = 2131165405;
        public static int ic_telegram_muted = 2131165406;
        public static int ic_telegram_white = 2131165407;
        public static int ic_tv_all = 2131165408;
        public static int ic_tv_back = 2131165409;
        public static int ic_tv_category = 2131165410;
        public static int ic_tv_clock = 2131165411;
        public static int ic_tv_cup = 2131165412;
        public static int ic_tv_fav = 2131165413;
        public static int ic_tv_gold = 2131165414;
        public static int ic_tv_green = 2131165415;
        public static int ic_tv_home = 2131165416;
        public static int ic_tv_live = 2131165417;
        public static int ic_tv_muted = 2131165418;
        public static int ic_tv_refresh = 2131165419;
        public static int ic_tv_resume = 2131165420;
        public static int ic_tv_search = 2131165421;
        public static int ic_tv_white = 2131165422;
        public static int ic_whatsapp_gold = 2131165423;
        public static int ic_whatsapp_green = 2131165424;
        public static int ic_whatsapp_muted = 2131165425;
        public static int ic_whatsapp_white = 2131165426;
        public static int maxplay_logo = 2131165427;
        public static int nav_account = 2131165428;
        public static int nav_account_focused = 2131165429;
        public static int nav_home = 2131165430;
        public static int nav_home_focused = 2131165431;
        public static int nav_search = 2131165432;
        public static int nav_search_focused = 2131165433;
        public static int nav_settings = 2131165434;
        public static int nav_settings_focused = 2131165435;
        public static int nav_sports = 2131165436;
        public static int nav_sports_focused = 2131165437;
        public static int profile_character = 2131165450;
        public static int sports_stadium = 2131165451;
        public static int tv_banner = 2131165452;
        public static int vod_overlay = 2131165453;
        public static int weather_cloud = 2131165454;
        public static int weather_fog = 2131165455;
        public static int weather_moon = 2131165456;
        public static int weather_rain = 2131165457;
        public static int weather_snow = 2131165458;
        public static int weather_storm = 2131165459;
        public static int weather_sun = 2131165460;
        public static int weather_unknown = 2131165461;

        private drawable() {}
    }

    public static final class mipmap {
        public static int maxpro_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class style {
        public static int UltraTheme = 2131689514;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131820544;

        private xml() {}
    }
}
