package com.brasator.fancydialogs;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130772018;
        public static int fade_out = 2130772019;
        public static int slide_bottom_in = 2130772041;
        public static int slide_bottom_out = 2130772042;
        public static int slide_top_in = 2130772043;
        public static int slide_top_out = 2130772044;

        private anim() {
        }
    }

    public static final class attr {
        public static int progressLoadBar = 2130969845;
        public static int progressLoadImage = 2130969846;
        public static int progressLoadMessage = 2130969847;
        public static int progressLoadMessageColor = 2130969848;
        public static int progressLoadMessageSize = 2130969849;
        public static int progressPrimaryBackground = 2130969850;
        public static int progressSecondaryBackground = 2130969851;

        private attr() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099713;
        public static int colorNavigationBar = 2131099714;
        public static int colorPrimary = 2131099715;
        public static int colorPrimaryDark = 2131099716;

        private color() {
        }
    }

    public static final class dimen {
        public static int dialog_sheet_corner_radius = 2131165368;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int general_circle_shadow = 2131231179;
        public static int round_all_corners = 2131231539;
        public static int round_bottom_corners = 2131231540;
        public static int round_top_corners = 2131231541;

        private drawable() {
        }
    }

    public static final class id {
        public static int dialog_custom_container = 2131427749;
        public static int dialog_custom_parent = 2131427750;
        public static int dialog_icon = 2131427751;
        public static int dialog_message = 2131427752;
        public static int dialog_negative_button = 2131427753;
        public static int dialog_parent = 2131427754;
        public static int dialog_positive_button = 2131427755;
        public static int dialog_title = 2131427756;
        public static int fancy_progress_view = 2131427925;
        public static int progress_load_bar = 2131429025;
        public static int progress_load_image = 2131429026;
        public static int progress_load_message = 2131429027;
        public static int progress_primary_background = 2131429028;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_content = 2131624092;
        public static int progress_content = 2131624554;
        public static int progress_dialog_content = 2131624555;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2132082763;

        private string() {
        }
    }

    public static final class style {
        public static int AppProgressDialogTheme = 2132148237;
        public static int CircleImageViewStyle = 2132148559;
        public static int IconBgRoundCorners = 2132148676;
        public static int Material_Alert_Button_Negative = 2132148684;
        public static int Material_Alert_Button_Neutral = 2132148685;
        public static int Material_Alert_Button_Positive = 2132148686;
        public static int MaterialDialogBottomSlide = 2132148707;
        public static int MaterialDialogFadeAnim = 2132148708;
        public static int MaterialDialogTheme = 2132148709;
        public static int MaterialDialogTopSlide = 2132148710;

        private style() {
        }
    }

    public static final class styleable {
        public static int FancyProgressView_progressLoadBar = 0;
        public static int FancyProgressView_progressLoadImage = 1;
        public static int FancyProgressView_progressLoadMessage = 2;
        public static int FancyProgressView_progressLoadMessageColor = 3;
        public static int FancyProgressView_progressLoadMessageSize = 4;
        public static int FancyProgressView_progressPrimaryBackground = 5;
        public static int FancyProgressView_progressSecondaryBackground = 6;
        public static int[] FancyProgressView = {R.attr.progressLoadBar, R.attr.progressLoadImage, R.attr.progressLoadMessage, R.attr.progressLoadMessageColor, R.attr.progressLoadMessageSize, R.attr.progressPrimaryBackground, R.attr.progressSecondaryBackground};

        private styleable() {
        }
    }
}
