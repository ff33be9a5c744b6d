package com.ZalleNex.TechnoCloud;

/** Resource IDs of the app. */
public final class R {

    public static final class layout {
        /** Main activity layout. */
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        /** App launcher icon (normal). */
        public static int ic_launcher = 0x7f0c0000;
        /** App launcher icon (round). */
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class id {
        /** Settings button in the activity layout. */
        public static int btnSettings = 0x7f080041;
        /** WebView element in the main layout. */
        public static int webview = 0x7f0800aa;

        private id() {}
    }

    public static final class string {
        /** Application name shown to the user. */
        public static int app_name = 0x7f0d001b;

        private string() {}
    }

    public static final class style {
        /** Main application theme. */
        public static int Theme_TechnoCloud = 0x7f0e010a;

        private style() {}
    }

    private R() {}
}
