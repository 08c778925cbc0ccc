package com.midalor.hxxy;

public final class R {
    public static final class layout {
        public static final int activity_launch = 0x7f040000;
    }
    public static final class id {
        public static final int activity_launch = 0x7f030000;
        public static final int loadingBg = 0x7f030001;
        public static final int loadingLabel = 0x7f030002;
        public static final int loadingPercentLabel = 0x7f030003;
        public static final int loadingProgress = 0x7f030004;
    }
    public static final class drawable {
        public static final int loading = 0x7f020001;
    }
    public static final class string {
        public static final int game_exitcfm = 0x7f060001;
        public static final int launch_dialog_cancel = 0x7f060002;
        public static final int launch_dialog_ok = 0x7f060003;
        public static final int launch_dialog_title = 0x7f060004;
        public static final int launch_loading_checkresdiff = 0x7f060005;
        public static final int launch_loading_checkresmiss = 0x7f060006;
        public static final int launch_loading_checkupdate = 0x7f060007;
        public static final int launch_loading_downloadtext = 0x7f060008;
        public static final int launch_net_error = 0x7f06000A;
        public static final int launch_newapp = 0x7f06000B;
        public static final int launch_permission_error = 0x7f06000C;
    }
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }
}
