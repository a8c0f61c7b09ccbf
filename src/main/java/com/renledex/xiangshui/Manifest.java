/*
 * Declares a package-qualified custom permission name for push messages.
 */
package com.renledex.xiangshui;

public final class Manifest {
    
    public static final class permission {
		public static final String JPUSH_MESSAGE="com.renledex.xiangshui.permission.JPUSH_MESSAGE";
    }
}
