package com.selrilin.lite.core;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
