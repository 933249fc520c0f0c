package com.galdavo.playr;

public final class R {

    private R() {}

    public static final class drawable {
        public static int icon = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020000;
        public static int playr_app_icon = 0x7f020002;
        public static int playr_splash_graphite = 0x7f020003;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {}
    }

    public static final class color {
        public static int playr_graphite = 0x7f010000;
        public static int playr_icon_background = 0x7f010001;
        public static int playr_splash_blue = 0x7f010002;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int Theme_PlayR_Launch = 0x7f050000;
        public static int Theme_PlayR_Runtime = 0x7f050001;

        private style() {}
    }
}
