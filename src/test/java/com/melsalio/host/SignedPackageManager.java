package com.melsalio.host;

import android.content.pm.PackageParser;
import android.content.pm.Signature;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric installs the app's package unsigned, while a device installs it with its signing
 * certificate, which HostApplication reads first thing. This shadow (named in
 * robolectric.properties, so every test has it) gives the package a made-up certificate as it is
 * installed, before the Application is created.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {
    @Override
    public void addPackageInternal(PackageParser.Package appPackage) {
        super.addPackageInternal(appPackage);
        getInternalMutablePackageInfo(appPackage.packageName).signatures = new Signature[] {
                new Signature("made-up certificate".getBytes(StandardCharsets.US_ASCII))};
    }
}
