package com.cyderia.archive;

public final class R {
    public static final class color {
        public static final int icon_background=0x7f010000;
    }

    public static final class drawable {
        public static final int action_import=0x7f020000;
        public static final int action_menu=0x7f020001;
        public static final int action_scan=0x7f020002;
        public static final int brand_badge=0x7f020003;
        public static final int document_mark=0x7f020004;
        public static final int hs_brand=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int icon_foreground=0x7f020007;
        public static final int icon_monochrome=0x7f020008;
        public static final int search_mark=0x7f020009;
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }

    public static final class string {
        public static final int app_name=0x7f040000;
    }

    public static final class style {
        public static final int HSArchiveTheme=0x7f050000;
    }
}
