package com.prilaria.cam.scanner.book.pdf.docscanner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
