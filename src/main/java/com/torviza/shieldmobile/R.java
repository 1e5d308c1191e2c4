package com.torviza.shieldmobile;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_notify = 2130968599, ic_shield = 2130968600,
                          ic_launcher_fg = 2130968598, ic_bg = 2130968597,
                          splash = 2130968613;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class style {
        public static int Shield = 2131427328;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 2131558401;
        private xml() {}
    }
    public static final class string {
        public static int share_label = 2131361812;
        public static int vcheck_label = 2131361814;
        public static int msg_guard_label = 2131361811;
        private string() {}
    }
}
