package com.valleto.Estate1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
