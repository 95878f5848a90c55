package su.elnorel.tvapp;

/** Application-layer resource index. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorPrimary = 0x7f05002d;
        public static int colorPrimaryDark = 0x7f05002e;
        public static int iconBackground = 0x7f050039;
        public static int splashscreen_background = 0x7f050057;
    }

    public static final class drawable {
        private drawable() {}
        public static int assets_images_control = 0x7f07004f;
        public static int assets_images_frame = 0x7f070050;
        public static int assets_images_prtvlogoheader = 0x7f070051;
        public static int assets_images_startscreenrightclean = 0x7f070052;
        public static int ic_launcher_background = 0x7f070064;
        public static int rn_edit_text_material = 0x7f070078;
        public static int tv_banner = 0x7f07007c;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f090005;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class raw {
        private raw() {}
        public static int assets_fonts_spacemonoregular = 0x7f0d0000;
        public static int keep = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001f;
        public static int expo_splash_screen_resize_mode = 0x7f0e0047;
        public static int expo_splash_screen_status_bar_translucent = 0x7f0e0048;
        public static int react_native_dev_server_ip = 0x7f0e0052;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0007;
        public static int Theme_App_SplashScreen = 0x7f0f010b;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f110002;
        public static int usb_device_filter = 0x7f110005;
    }
}
