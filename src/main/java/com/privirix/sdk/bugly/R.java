package com.privirix.sdk.bugly;

public final class R {

    public static final class style {
        /**
         * Base application theme.
         */
        public static final int AppBaseTheme = 2131623941;
        /**
         * Application theme.
         */
        public static final int AppTheme = 2131623942;
        
        private style() {}
    }

    public static final class string {
        /**
         * The application name.
         */
        public static final int app_name = 2131558429;
        
        private string() {}
    }

    public static final class drawable {
        /**
         * Launcher icon.
         */
        public static final int ic_launcher = 2131099789;
        
        private drawable() {}
    }
    
    private R() {}
}
