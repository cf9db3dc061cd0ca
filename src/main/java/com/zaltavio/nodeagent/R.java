package com.zaltavio.nodeagent;

/**
 * Resource IDs referenced by the app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int fg_notification_title = 2131558460;
        public static int fg_notification_text = 2131558459;
    }

    public static final class style {
        private style() {}
        public static int Theme_MCP = 2131624207;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;
    }
}
