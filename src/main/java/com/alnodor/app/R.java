package com.alnodor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int white = 2131034887;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2131165304;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int pin_dot_selected = 2131165413;
        public static int pin_dot_unselected = 2131165414;
        private drawable() {}
    }

    public static final class id {
        public static int btn_0 = 2131230821;
        public static int btn_1 = 2131230822;
        public static int btn_2 = 2131230823;
        public static int btn_3 = 2131230824;
        public static int btn_4 = 2131230825;
        public static int btn_5 = 2131230826;
        public static int btn_6 = 2131230827;
        public static int btn_7 = 2131230828;
        public static int btn_8 = 2131230829;
        public static int btn_9 = 2131230830;
        public static int btn_delete = 2131230831;
        public static int btn_empty = 2131230832;
        public static int keypad = 2131230967;
        public static int ll_pin_slots = 2131230978;
        public static int main = 2131230980;
        public static int pin_dot1 = 2131231090;
        public static int pin_dot2 = 2131231091;
        public static int pin_dot3 = 2131231092;
        public static int pin_dot4 = 2131231093;
        public static int progressBar = 2131231097;
        public static int swipeRefresh = 2131231172;
        public static int tv_subtitle = 2131231222;
        public static int tv_title = 2131231223;
        public static int webView = 2131231240;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_mpin = 2131427357;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Alnodor = 2131755097;
        public static int Theme_Alnodor = 2131755560;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        private xml() {}
    }
}
