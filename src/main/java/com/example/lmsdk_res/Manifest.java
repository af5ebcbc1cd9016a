/*
 * Holds a permission name string as a constant that other code can reference.
 */
package com.example.lmsdk_res;

public final class Manifest { 

    public static final class permission {
		public static final String JPUSH_MESSAGE = "com.galrifen.tw.smapk.permission.JPUSH_MESSAGE";
	};

}
