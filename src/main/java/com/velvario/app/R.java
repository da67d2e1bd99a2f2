package com.velvario.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int logo = 2131230827;
        public static int ic_bg = 2131230818;
        public static int ic_fg = 2131230825;
    }
    public static final class style {
        private style() {}
        public static int Theme_RI_Splash = 2131689751;
        public static int Theme_RI = 2131689750;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
    }
    public static final class color {
        private color() {}
        public static int ic_bg = 2131099702;
        public static int teal = 2131099737;
    }
}
