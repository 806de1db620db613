package com.calnerex.app.resources;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int default_web_client_id = 2131296277;
        public static final int firebase_database_url = 2131296279;
        public static final int gcm_defaultSenderId = 2131296281;
        public static final int google_api_key = 2131296282;
        public static final int google_app_id = 2131296283;
        public static final int google_crash_reporting_api_key = 2131296284;
        public static final int google_storage_bucket = 2131296285;
        public static final int project_id = 2131296286;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_icon = 2130968604;
    }
}
