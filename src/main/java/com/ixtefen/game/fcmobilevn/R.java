package com.ixtefen.game.fcmobilevn;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int center_logo = 0x7f070058;
        public static int ic_stat = 0x7f07009c;
        public static int pn_icon = 0x7f0700b5;
        public static int splash_screen = 0x7f0700bb;
        public static int splash_screen_letterbox = 0x7f0700bc;
    }

    public static final class id {
        private id() {}

        public static int bootflowVideo = 0x7f080068;
        public static int bootflowVideoTitle = 0x7f080069;
        public static int cancelButton = 0x7f08007f;
        public static int dialog_box_screen = 0x7f0800b2;
        public static int layoutContainer = 0x7f0800fc;
        public static int layoutContainer2 = 0x7f0800fd;
        public static int layoutContainer3 = 0x7f0800fe;
        public static int layoutContainer4 = 0x7f0800ff;
        public static int maddenmobilesplash = 0x7f080109;
        public static int mainlayout = 0x7f08010a;
        public static int okButton = 0x7f080125;
        public static int ok_btn_id = 0x7f080126;
        public static int open_app_settings_btn_id = 0x7f080129;
        public static int percentDownloadDone = 0x7f080134;
        public static int progressBar = 0x7f08013a;
        public static int surfaceview = 0x7f080181;
        public static int text_view_id = 0x7f080198;
        public static int titleView = 0x7f08019c;
        public static int totalDownloadSize = 0x7f0801a1;
        public static int updateRequiredText = 0x7f0801ac;
        public static int updateRequiredTitle = 0x7f0801ad;
        public static int updateSuggestedText = 0x7f0801ae;
        public static int updateSuggestedTitle = 0x7f0801af;
        public static int versionNumber = 0x7f0801b2;
    }

    public static final class layout {
        private layout() {}

        public static int dolphin_update_required = 0x7f0b002a;
        public static int dolphin_update_suggested = 0x7f0b002b;
        public static int main = 0x7f0b0038;
        public static int permissions_rationale_dialog_box = 0x7f0b0050;
        public static int permissions_rationale_dialog_box_china = 0x7f0b0051;
        public static int progressdialog = 0x7f0b0062;
        public static int splash_screen = 0x7f0b0066;
        public static int splash_screen_letterbox = 0x7f0b0067;
        public static int video = 0x7f0b0069;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class raw {
        private raw() {}

        public static int loading = 0x7f0d0005;
        public static int logo = 0x7f0d0007;
    }

    public static final class string {
        private string() {}

        public static int access_request_external_storage_explanation = 0x7f0e001b;
        public static int access_request_read_phone_state_explanation = 0x7f0e001c;
        public static int app_misconfigured = 0x7f0e001e;
        public static int app_name = 0x7f0e001f;
        public static int com_crashlytics_android_build_id = 0x7f0e002b;
        public static int com_ixtefen_sdk_applicationKey = 0x7f0e0043;
        public static int default_web_client_id = 0x7f0e005b;
        public static int facebook_app_id = 0x7f0e005d;
        public static int facebook_client_token = 0x7f0e005e;
        public static int gamehelper_app_misconfigured = 0x7f0e0063;
        public static int gamehelper_license_failed = 0x7f0e0064;
        public static int gamehelper_sign_in_failed = 0x7f0e0065;
        public static int gamehelper_unknown_error = 0x7f0e0066;
        public static int gcm_defaultSenderId = 0x7f0e0069;
        public static int google_admob_application_id = 0x7f0e006a;
        public static int google_api_key = 0x7f0e006b;
        public static int google_app_id = 0x7f0e006c;
        public static int google_crash_reporting_api_key = 0x7f0e006d;
        public static int google_games_app_id = 0x7f0e006e;
        public static int google_storage_bucket = 0x7f0e006f;
        public static int init_error_msgbox_exit_btn = 0x7f0e0070;
        public static int jni_lib_load_error_message = 0x7f0e0071;
        public static int jni_lib_load_error_title = 0x7f0e0072;
        public static int kilobytes_per_second = 0x7f0e0073;
        public static int license_failed = 0x7f0e0074;
        public static int loading_text = 0x7f0e0075;
        public static int loading_video = 0x7f0e0076;
        public static int neon_support_error_message = 0x7f0e007a;
        public static int neon_support_error_title = 0x7f0e007b;
        public static int nimble_google_server_client_id = 0x7f0e007c;
        public static int nimble_mtx_enableVerification = 0x7f0e007d;
        public static int nimble_trackingEnableFlag = 0x7f0e007e;
        public static int notification_channel_name = 0x7f0e0080;
        public static int notification_download_complete = 0x7f0e0081;
        public static int notification_download_failed = 0x7f0e0082;
        public static int ok_button = 0x7f0e0083;
        public static int open_app_settings_button = 0x7f0e0085;
        public static int project_id = 0x7f0e0088;
        public static int recording_channel_name = 0x7f0e0089;
        public static int recording_content_text = 0x7f0e008a;
        public static int recording_title = 0x7f0e008b;
        public static int sign_in_failed = 0x7f0e0090;
        public static int signin_other_error = 0x7f0e0091;
        public static int state_completed = 0x7f0e0092;
        public static int state_connecting = 0x7f0e0093;
        public static int state_downloading = 0x7f0e0094;
        public static int state_failed = 0x7f0e0095;
        public static int state_failed_cancelled = 0x7f0e0096;
        public static int state_failed_fetching_url = 0x7f0e0097;
        public static int state_failed_sdcard_full = 0x7f0e0098;
        public static int state_failed_unlicensed = 0x7f0e0099;
        public static int state_fetching_url = 0x7f0e009a;
        public static int state_idle = 0x7f0e009b;
        public static int state_paused_by_request = 0x7f0e009c;
        public static int state_paused_network_setup_failure = 0x7f0e009d;
        public static int state_paused_network_unavailable = 0x7f0e009e;
        public static int state_paused_roaming = 0x7f0e009f;
        public static int state_paused_sdcard_unavailable = 0x7f0e00a0;
        public static int state_paused_wifi_disabled = 0x7f0e00a1;
        public static int state_paused_wifi_unavailable = 0x7f0e00a2;
        public static int state_unknown = 0x7f0e00a3;
        public static int support_channel_description = 0x7f0e00a6;
        public static int support_channel_name = 0x7f0e00a7;
        public static int time_remaining = 0x7f0e00a8;
        public static int time_remaining_notification = 0x7f0e00a9;
        public static int unknown_error = 0x7f0e00ac;
    }

    public static final class style {
        private style() {}

        public static int BlankBackgroundStyle = 0x7f0f00a6;
        public static int ButtonBackground = 0x7f0f00a7;
        public static int NotificationText = 0x7f0f00ca;
        public static int NotificationTextShadow = 0x7f0f00cb;
        public static int NotificationTitle = 0x7f0f00cc;
        public static int Theme_IronSourceStyle = 0x7f0f015b;
        public static int Theme_NoBackgroundFullscreen = 0x7f0f015c;
    }

    public static final class xml {
        private xml() {}

        public static int authenticator = 0x7f110002;
        public static int base_settings = 0x7f110003;
        public static int components = 0x7f110005;
        public static int filepaths = 0x7f110006;
        public static int network_security_config = 0x7f110008;
        public static int provider_paths = 0x7f110009;
    }
}
