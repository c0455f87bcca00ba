/*
 * Shows either the service agreement or the privacy policy in a PrivacyPolicyFragment placed in
 * the content view, chosen by an int extra that startMe sets, with the action bar title matching
 * the choice.
 */
package com.telvitor.ble_light.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.fragment.PrivacyPolicyFragment;

public class PrivacyPolicyActivity extends BaseActivity {
    public static final String EXTRA_FLAG = "extra_flag";
    public static final int FLAG_SERVICE_AGREEMENT = 0;
    public static final int FLAG_PRIVACY_POLICY = 1;

    /**
     * Launches this screen from any context, with the chosen FLAG_ value.
     */
    public static void startMe(Context context, int flag) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        intent.putExtra(EXTRA_FLAG, flag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the service agreement is shown.
        int flag = getIntent().getIntExtra(EXTRA_FLAG, FLAG_SERVICE_AGREEMENT);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Any value other than FLAG_SERVICE_AGREEMENT shows the privacy policy title.
            if (flag == FLAG_SERVICE_AGREEMENT) {
                actionBar.setTitle(R.string.service_agreement);
            } else {
                actionBar.setTitle(R.string.privacy_policy);
            }
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, PrivacyPolicyFragment.create(flag)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Makes the action bar up arrow behave like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
