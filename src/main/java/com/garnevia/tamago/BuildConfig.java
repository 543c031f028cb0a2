package com.garnevia.tamago;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
