package com.brasator.imagepicker;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ucrop_color_statusbar = 2131101282;
        public static int ucrop_color_toolbar = 2131101283;
        public static int ucrop_color_widget_active = 2131101287;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2132082763;
        public static int image_picker_provider_authority_suffix = 2132083599;
        public static int permission_camera_denied = 2132083979;
        public static int permission_camera_settings = 2132083980;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Transparent_ImagePicker_Android = 2132149144;

        private style() {
        }
    }

    public static final class xml {
        public static int picker_provider_paths = 2132279303;

        private xml() {
        }
    }
}
