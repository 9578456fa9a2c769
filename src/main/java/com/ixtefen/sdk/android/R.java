package com.ixtefen.sdk.android;

public final class R {
    private R() {}

    public static final class attr {
        public static int maxHeight = 2130903465;

        private attr() {}
    }

    public static final class color {
        public static int black_45 = 2131034145;
        public static int black_85 = 2131034146;
        public static int divider = 2131034197;
        public static int white_80 = 2131034244;

        private color() {}
    }

    public static final class dimen {
        public static int msdk_common_dialog_icon_size = 2131099779;
        public static int msdk_common_text_size_picker = 2131099780;

        private dimen() {}
    }

    public static final class drawable {
        public static int loading_bg = 2131165342;

        private drawable() {}
    }

    public static final class id {
        public static int msdk_tag_id_for_load_image_job = 2131230998;

        private id() {}
    }

    public static final class layout {
        public static int loading_dialog = 2131427383;

        private layout() {}
    }

    public static final class string {
        public static int back_button_text = 2131623968;
        public static int bonus = 2131623969;
        public static int close_button_text = 2131623978;
        public static int copy_to_clipboard = 2131624023;
        public static int copy_to_clipboard_failed = 2131624024;
        public static int create = 2131624026;
        public static int garena_sdk_login_ui_desc = 2131624039;
        public static int garena_sdk_login_ui_title = 2131624040;
        public static int okay = 2131624068;
        public static int recover_guest_permission_rationale = 2131624076;
        public static int retry = 2131624077;
        public static int share_sheet_title = 2131624079;
        public static int topup = 2131624106;
        public static int twitter_post_tweet = 2131624107;
        public static int webview_init_error_desc = 2131624111;
        public static int webview_init_error_title = 2131624112;

        private string() {}
    }

    public static final class style {
        public static int Activity_BackgroundDim = 2131689472;
        public static int Activity_FadeInOut = 2131689473;
        public static int AppFullScreenTheme = 2131689479;
        public static int AppFullScreenTheme_Translucent = 2131689480;
        public static int DialogActivity = 2131689643;
        public static int LoadingDialog = 2131689659;

        private style() {}
    }

    public static final class styleable {
        public static int[] MaxHeightScrollView = {R.attr.maxHeight};
        public static int MaxHeightScrollView_maxHeight = 0;

        private styleable() {}
    }

    public static final class xml {
        public static int shared_file_paths = 2131820554;

        private xml() {}
    }
}
