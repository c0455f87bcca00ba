/*
 * Checks the splash screen's first-run privacy dialog in a Chinese locale. After launch and the
 * splash's delayed work, the dialog must be up and nothing started. Agreeing requires the box to
 * be ticked, and agreement is kept in default shared preferences under "is_user_agree", so a
 * second launch goes straight to the main screen. The dialog's two links start the policy screen,
 * with a flag telling it which text to show.
 */
package com.telvitor.ble_light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The splash in a Chinese locale: the privacy dialog the first time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class LauncherActivityTest {

    private static LauncherActivity launch() {
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs tasks posted up to two seconds ahead on the paused main looper, so work the splash
        // schedules with a delay has happened before the test looks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return splash;
    }

    private static boolean agreed(LauncherActivity splash) {
        // False until agreement is stored, including on a first run when no preference has been
        // written.
        return PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("is_user_agree", false);
    }

    @Test
    public void agreeingOpensTheMainScreenAndIsRemembered() {
        LauncherActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.findViewById(R.id.tv_ok).performClick();
        // OK without the ticked box only shows this toast; the dialog stays and nothing is saved.
        assertEquals("请仔细阅读我们的隐私政策", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(agreed(splash));

        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(agreed(splash));

        LauncherActivity again = launch();
        // The latest dialog is still the one from the first launch, so the second launch showed
        // none and started the main screen directly.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingClosesTheApp() {
        LauncherActivity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(splash.isFinishing());
        // Cancelling finishes the splash without starting anything or storing agreement.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(agreed(splash));
    }

    @Test
    public void dialogLinksOpenThePolicyAndTheAgreement() {
        LauncherActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent policy = shadowOf(splash).getNextStartedActivity();
        // Recreated once to show the policy fragment is not added a second time when the screen is
        // rebuilt.
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup()
                .recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        assertEquals(screen.getString(R.string.privacy_policy), screen.getSupportActionBar().getTitle());
        WebView web = screen.findViewById(R.id.webView);
        // The policy text is loaded from the app's assets.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());

        // The agreement link starts the same screen with FLAG_SERVICE_AGREEMENT in EXTRA_FLAG,
        // where -1 marks a missing extra, and the dialog stays showing behind it.
        dialog.findViewById(R.id.tvServiceAgreement).performClick();
        assertEquals(PrivacyPolicyActivity.FLAG_SERVICE_AGREEMENT,
                shadowOf(splash).getNextStartedActivity().getIntExtra(PrivacyPolicyActivity.EXTRA_FLAG, -1));
        assertTrue(dialog.isShowing());
    }
}
