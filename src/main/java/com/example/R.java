package com.example;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int splash_bg_color = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837519;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int img_hermansyah_logo = 2130968585;
        public static int splash_background = 2130968599;
        public static int splash_logo = 2130968600;
        public static int splash_window_icon = 2130968601;
    }
    public static final class font {
        private font() {}
        public static int jetbrains_mono = 2131034112;
        public static int plus_jakarta_sans = 2131034113;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }
    public static final class string {
        private string() {}
        public static int action_back = 2131361792;
        public static int action_close_popup = 2131361793;
        public static int action_forward = 2131361794;
        public static int action_print = 2131361795;
        public static int action_print_popup = 2131361796;
        public static int action_reload = 2131361797;
        public static int action_settings = 2131361798;
        public static int app_name = 2131361800;
        public static int exit_dialog_cancel = 2131361813;
        public static int exit_dialog_confirm = 2131361814;
        public static int exit_dialog_message = 2131361815;
        public static int exit_dialog_title = 2131361816;
        public static int popup_window_title = 2131361878;
        public static int url_hint = 2131361891;
    }
    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 2131427338;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
