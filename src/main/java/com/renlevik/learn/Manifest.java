package com.renlevik.learn;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The name is the package com.renlevik.learn plus a fixed suffix.
         */
        public static final String C2D_MESSAGE="com.renlevik.learn.permission.C2D_MESSAGE";
    }
}
