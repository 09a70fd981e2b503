/*
 * Keeps the push-message permission name as a constant, grouped like Android's
 * Manifest.permission.
 */
package com.qz.nearby.business;

/**
 * 简化访问constants，参考Android Manifest的设计
 * 
 */
public final class Manifest {
    public static final class permission {
        public final static String JPUSH_MESSAGE = "com.qz.nearby.business.permission.JPUSH_MESSAGE";
    };
};
