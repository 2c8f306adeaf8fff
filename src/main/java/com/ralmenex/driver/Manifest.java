package com.ralmenex.driver;

public final class Manifest {
    
        public static final class permission {
        /**
         * Permission name qualified by this app's package, com.ralmenex.driver.
         */
        public static final java.lang.String C2D_MESSAGE="com.ralmenex.driver.permission.C2D_MESSAGE";
    }
}
