package com.melsalio.host;

import android.content.pm.PackageParser;
import android.content.pm.Signature;

import com.melsalio.host.audio.BuiltinAudioRecorder;
import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.model.SpeechFacade;
import com.melsalio.host.model.SpeechService;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/**
 * Plays the device's part when Robolectric installs the app's package, right before each test's
 * Application is created (named in robolectric.properties, so every test has it). A device
 * installs the package with its signing certificate, which HostApplication reads first thing: the
 * package gets a made-up one. And a device starts the app in a new process: the singletons that
 * an earlier test's start left in static fields are dropped.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class FreshAppInstall extends ShadowApplicationPackageManager {
    @Override
    public void addPackageInternal(PackageParser.Package appPackage) {
        // Super first, so the package info exists before its signatures are set.
        super.addPackageInternal(appPackage);
        // A single certificate made from the bytes of an ASCII string.
        getInternalMutablePackageInfo(appPackage.packageName).signatures = new Signature[] {
                new Signature("made-up certificate".getBytes(StandardCharsets.US_ASCII))};
        // Each of these keeps its singleton in a static field named "instance", and a class
        // without that field makes this fail.
        for (Class<?> type : new Class<?>[] {SpeechService.class, SpeechFacade.class, UiManager.class,
                UsageReporter.class, HearBySeeDatabase.class, BuiltinAudioRecorder.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }
}
