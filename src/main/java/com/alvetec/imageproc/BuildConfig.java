package com.alvetec.imageproc;

public final class BuildConfig {
}
