package biz.alnorio.gather;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_background = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f040016;
        public static int ic_launcher_foreground = 0x7f040015;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_art = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int project_id = 0x7f0a0018;
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_storage_bucket = 0x7f0a0017;
        public static int google_app_id = 0x7f0a0015;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
        public static int google_api_key = 0x7f0a0014;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
    }
}
