package com.solrerio.surf2go;

/** Auto-generated. */
public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_update_progress = 2131427373;
        private layout() {}
    }

    public static final class id {
        public static int root        = 2131231056;
        public static int splash      = 2131231095;
        public static int splashLogo  = 2131231098;
        public static int ring1       = 2131231053;
        public static int ring2       = 2131231054;
        public static int ring3       = 2131231055;
        public static int splashBar   = 2131231096;
        public static int splashPercent = 2131231099;
        public static int splashStatus  = 2131231100;
        public static int splashFooter  = 2131231097;
        public static int logoStage   = 2131230934;
        public static int errorView   = 2131230876;
        public static int webContainer= 2131231183;
        public static int retryButton = 2131231047;
        public static int updateBar   = 2131231173;
        public static int updateStatus = 2131231174;
        private id() {}
    }

    public static final class drawable {
        public static int logo_solrerio = 2131165338;
        public static int splash_mark    = 2131165411;
        public static int splash_ring    = 2131165412;
        public static int splash_window  = 2131165413;
        public static int ic_cloud_off   = 2131165327;
        private drawable() {}
    }

    public static final class color {
        public static int brand_blue = 2131034145;
        public static int brand_navy = 2131034146;
        public static int white      = 2131034891;
        public static int text_muted = 2131034887;
        public static int ic_launcher_background = 2131034209;
        public static int splash_bg  = 2131034880;
        public static int track_blue = 2131034890;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689503;
        public static int splash_status_1 = 2131689648;
        public static int splash_status_2 = 2131689649;
        public static int splash_status_3 = 2131689650;
        public static int splash_status_4 = 2131689651;
        public static int splash_footer   = 2131689647;
        public static int error_title     = 2131689525;
        public static int error_message   = 2131689524;
        public static int action_retry    = 2131689501;
        public static int toast_no_app    = 2131689654;
        public static int action_ok       = 2131689500;
        public static int action_cancel   = 2131689499;
        public static int update_available_title = 2131689656;
        public static int update_available_msg   = 2131689655;
        public static int update_now       = 2131689666;
        public static int update_later     = 2131689665;
        public static int update_skip      = 2131689671;
        public static int update_permission_title = 2131689669;
        public static int update_permission_msg   = 2131689668;
        public static int update_open_settings    = 2131689667;
        public static int update_downloading_title = 2131689659;
        public static int update_progress          = 2131689670;
        public static int update_failed_title      = 2131689664;
        public static int update_err_wrong_package = 2131689663;
        public static int update_err_signature     = 2131689662;
        public static int update_err_not_newer     = 2131689661;
        public static int update_err_bad_apk       = 2131689660;
        public static int update_check_failed_msg  = 2131689657;
        public static int update_uptodate_title    = 2131689673;
        public static int update_uptodate_msg      = 2131689672;
        public static int update_checking          = 2131689658;
        public static int menu_title               = 2131689573;
        public static int menu_reload              = 2131689572;
        public static int menu_check_updates       = 2131689570;
        public static int menu_exit                = 2131689571;
        public static int toast_downloading        = 2131689653;
        private string() {}
    }

    public static final class style {
        public static int Theme_SolreRio          = 2131755559;
        public static int Theme_SolreRio_Starting = 2131755560;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 2131558400;
        public static int ic_launcher_round      = 2131558403;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_monochrome = 2131558402;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886081;
        public static int file_paths              = 2131886080;
        private xml() {}
    }
}
