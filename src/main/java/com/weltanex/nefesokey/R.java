package com.weltanex.nefesokey;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034872;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_equalizer1_white_36dp = 2131165341;
        public static int ic_equalizer2_white_36dp = 2131165342;
        public static int ic_equalizer3_white_36dp = 2131165343;
        public static int ic_launcher = 2131165345;
        public static int ic_launcher_background = 2131165346;
        public static int ic_launcher_foreground = 2131165347;
        public static int ic_notification = 2131165355;
        public static int ic_pause_black_36dp = 2131165356;
        public static int ic_pause_white_24dp = 2131165357;
        public static int ic_play_arrow_black_36dp = 2131165358;
        public static int ic_play_arrow_white_24dp = 2131165359;
        public static int ic_skip_next_white_24dp = 2131165361;
        public static int ic_skip_previous_white_24dp = 2131165362;
        public static int notification_icon = 2131165430;
        private drawable() {
        }
    }

    public static final class id {
        public static int Bildirim = 2131230723;
        public static int BildirimBaslaDur = 2131230724;
        public static int BildirimBaslik = 2131230725;
        public static int BildirimBaslik2 = 2131230726;
        public static int BildirimIcon = 2131230727;
        public static int IslemYazi = 2131230730;
        public static int progressBar = 2131231106;
        public static int web = 2131231245;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int notification_small = 2131427435;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int icon = 2131558402;
        public static int launcher_foreground = 2131558403;
        private mipmap() {
        }
    }

    public static final class raw {
        public static int okey = 2131689472;
        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int facebook_app_id = 2131755076;
        public static int facebook_client_token = 2131755077;
        public static int fb_login_protocol_scheme = 2131755078;
        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyOyunApp = 2131820664;
        public static int Theme_MyOyunApp = 2131821175;
        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951618;
        private xml() {
        }
    }

    private R() {
    }
}
