package com.melsalio.host.settings;

import android.app.Fragment;

/**
 * Hosts the iFlytek engine's settings as AzureActivity hosts Azure's; home-as-up returns to
 * Settings.
 */
public class IflytekActivity extends AzureActivity {
    /**
     * Only the fragment differs; layout and up button come from AzureActivity.
     */
    @Override
    protected Fragment createFragment() {
        return new IflytekSettingsFragment();
    }
}
