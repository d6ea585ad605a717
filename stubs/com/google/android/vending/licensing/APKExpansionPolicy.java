package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play licensing's APKExpansionPolicy, which no registry here serves. Expansion
 * entries come only from a licence server's answer, and the server stand-in never gives one, so
 * the lists stay empty.
 */
public class APKExpansionPolicy implements Policy {
    private final List<String> urls = new ArrayList<>();
    private final List<String> fileNames = new ArrayList<>();
    private final List<Long> fileSizes = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
        urls.clear();
        fileNames.clear();
        fileSizes.clear();
    }

    public int getExpansionURLCount() {
        return urls.size();
    }

    public String getExpansionURL(int index) {
        return urls.get(index);
    }

    public String getExpansionFileName(int index) {
        return fileNames.get(index);
    }

    public long getExpansionFileSize(int index) {
        return fileSizes.get(index);
    }
}
