package com.aldario.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0022;
        public static int splash_content_desc = 0x7f0d0030;
        public static int uni_app_id = 0x7f0d0032;

        public static int update_api_base = 0x7f0d0033;

        public static int apk_update_title = 0x7f0d0021;
        public static int apk_update_now = 0x7f0d0020;
        public static int apk_update_later = 0x7f0d001f;
        public static int apk_update_downloading = 0x7f0d001c;
        public static int apk_update_installing = 0x7f0d001e;
        public static int apk_update_force_title = 0x7f0d001d;
        public static int h5_update_title = 0x7f0d002e;
        public static int h5_update_restarting = 0x7f0d002d;
        public static int h5_update_installing = 0x7f0d002c;
        public static int h5_update_failed = 0x7f0d002b;
        public static int h5_update_check_path = 0x7f0d002a;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon = 0x7f08005d;
        public static int splash = 0x7f08006b;
        public static int splash_background = 0x7f08006c;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060035;
        public static int splash_bg = 0x7f060053;
        public static int shell_bg = 0x7f060052;
    }

    public static final class style {
        private style() {}
        public static int Theme_MlzgShell = 0x7f0e010a;
        public static int Theme_MlzgShell_Launch = 0x7f0e010b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int dialog_app_update = 0x7f0c001e;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f090077;
        public static int web_view = 0x7f0900bb;
        public static int splash_overlay = 0x7f09008d;
        public static int update_title = 0x7f0900b4;
        public static int update_message = 0x7f0900b0;
        public static int update_progress = 0x7f0900b3;
        public static int update_percent = 0x7f0900b2;
        public static int update_ok = 0x7f0900b1;
        public static int update_cancel = 0x7f0900af;
        public static int progress = 0x7f090070;
    }

    public static final class array {
        private array() {}

        /** Maps to {@code R.array.update_api_bases} in app resources. */
        public static int update_api_bases = 0x7f030000;
    }

    public static final class xml {
        private xml() {}
        public static int apk_file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
