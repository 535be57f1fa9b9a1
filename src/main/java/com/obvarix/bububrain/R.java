package com.obvarix.bububrain;

public final class R {

    public static final class color {
        public static final int brand_background = 0x7f010000;
    }

    public static final class drawable {
        public static final int brain_status = 0x7f020000;
        public static final int brand_logo = 0x7f020001;
        public static final int brand_mark = 0x7f020002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int BubuDialog = 0x7f040000;
        public static final int BubuTheme = 0x7f040001;
    }

    public static final class xml {
        public static final int locales_config = 0x7f050000;
        public static final int network_security = 0x7f050001;
    }
}
