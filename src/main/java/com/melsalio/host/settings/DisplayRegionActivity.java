/*
 * Edits the margins and arrow setting of the accessory display, using one of two region views
 * depending on whether the stored accessory type is 1. Each view reports edits through
 * onMarginChanged, and the values are stored under separate margin settings for each layout.
 * onResume loads the stored values into the view, and the reset button writes fixed defaults. Data
 * transfer through UiManager runs only while this screen is resumed.
 */
package com.melsalio.host.settings;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.UiManager;
import com.melsalio.host.view.DisplayRegionSonyView;
import com.melsalio.host.view.DisplayRegionView;

public class DisplayRegionActivity extends AppCompatActivity implements DisplayRegionView.MarginChangeListener, DisplayRegionSonyView.MarginChangeListener {

    private DisplayRegionView regionView;
    private DisplayRegionSonyView sonyRegionView;
    /**
     * Decided once in onCreate, so an accessory type change while the activity is open takes
     * effect only when it is recreated.
     */
    private boolean sonyLayout;

    /**
     * Defaults differ by layout: 8, 2, 8, 2 for the type-1 view and 32, 9, 32, 9 otherwise, both
     * with the arrow shown. They are written to settings here as well as passed to the view.
     */
    private void resetDefaultMargins(View view) {
        if (sonyLayout) {
            sonyRegionView.setMargins(8, 2, 8, 2, true);
            SettingsStore.setAccessoryShowArrow(this, true);
            SettingsStore.setAccessorySonyDisplayMargins(this, 8, 2, 8, 2);
        } else {
            regionView.setMargins(32, 9, 32, 9, true);
            SettingsStore.setAccessoryShowArrow(this, true);
            SettingsStore.setAccessoryDisplayMargins(this, 32, 9, 32, 9);
        }

    }

    @Override
    public void onMarginChanged(int left, int top, int right, int bottom, boolean showArrow) {
        // The arrow setting is shared by both layouts, but margins go to the store that matches
        // the current layout.
        SettingsStore.setAccessoryShowArrow(this, showArrow);
        if (sonyLayout) {
            SettingsStore.setAccessorySonyDisplayMargins(this, left, top, right, bottom);
        } else {
            SettingsStore.setAccessoryDisplayMargins(this, left, top, right, bottom);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sonyLayout = SettingsStore.getAccessoryType(this) == 1;
        if (sonyLayout) {
            setContentView(R.layout.activity_display_region_sony);
            sonyRegionView = findViewById(R.id.display_region);
            sonyRegionView.setMarginChangeListener(this);
        } else {
            setContentView(R.layout.activity_display_region);
            regionView = findViewById(R.id.display_region);
            regionView.setMarginChangeListener(this);
        }

        View resetDefaultButton = findViewById(R.id.reset_default);
        resetDefaultButton.setOnClickListener(this::resetDefaultMargins);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiManager uiManager = UiManager.getInstance();
        // getInstance can return null, so transfer is only paused or started when a manager
        // exists.
        if (uiManager != null) {
            uiManager.stopDataTransfer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiManager uiManager = UiManager.getInstance();
        if (uiManager != null) {
            uiManager.startDataTransfer();
        }
        // Runs on every resume, so values changed elsewhere while paused are shown again.
        boolean showArrow = SettingsStore.isAccessoryShowArrow(this);
        if (sonyLayout) {
            Rect rect = SettingsStore.getAccessorySonyDisplayMargins(this);
            sonyRegionView.setMargins(rect.left, rect.top, rect.right, rect.bottom, showArrow);
        } else {
            Rect rect = SettingsStore.getAccessoryDisplayMargins(this);
            regionView.setMargins(rect.left, rect.top, rect.right, rect.bottom, showArrow);
        }
    }
}
