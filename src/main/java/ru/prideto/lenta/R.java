package ru.prideto.lenta;

/** Application resource identifiers. */
public final class R {
    private R() {
    }

    public static final class animator {
        public static int logo_intro = 2130771968;
        private animator() {
        }
    }

    public static final class color {
        public static int launcher_background = 2130968591;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131099675;
        public static int ic_launcher_foreground = 2131099676;
        public static int ic_launcher_monochrome = 2131099677;
        public static int ic_splash_animated = 2131099678;
        public static int ic_update_notification = 2131099679;
        public static int window_start = 2131099693;
        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492864;
        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131623936;
        private xml() {
        }
    }
}
