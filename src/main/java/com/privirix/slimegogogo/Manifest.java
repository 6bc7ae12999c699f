package com.privirix.slimegogogo;

public final class Manifest {

    /**
     * Permission name string for receiving JPush messages. It must match the permission declared
     * for this package.
     */
    public static final class permission {
        /**
         * Permission required to receive messages from JPush.
         *
         */
        public static final String JPUSH_MESSAGE = "com.privirix.slimegogogo.permission.JPUSH_MESSAGE";
    }
}
