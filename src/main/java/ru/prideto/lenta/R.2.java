package ru.prideto.lenta;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int logo_intro = 0x7f010000;

        private animator() {
        }
    }

    public static final class color {
        public static int launcher_background = 0x7f040004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f060006;
        public static int ic_launcher_foreground = 0x7f060007;
        public static int ic_launcher_monochrome = 0x7f060008;
        public static int ic_splash_animated = 0x7f060009;
        public static int ic_update_notification = 0x7f06000a;
        public static int window_start = 0x7f060018;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
