package com.alrevel.uhhlib;

public final class R {

    private R() {}

    public static final class string {
        public static final int app_name = 2131820783;

        private string() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099694;
        public static final int colorPrimary = 2131099695;
        public static final int colorPrimaryDark = 2131099696;

        private color() {
        }
    }
}
