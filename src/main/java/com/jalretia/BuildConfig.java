package com.jalretia;

public final class BuildConfig {
}
