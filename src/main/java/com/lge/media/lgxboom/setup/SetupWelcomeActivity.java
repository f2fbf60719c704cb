/*
 * Shows the terms-of-use screen during setup and reports how the user left it. On a fresh start it
 * finishes at once if the "terms_of_use" preference is already true; otherwise it places the terms
 * fragment. The back key has two outcomes. It returns RESULT_OK with a false "terms_of_use" extra,
 * or it returns result code 99 after a warning toast on the first press. exitPrompted carries that
 * warning between presses, and onStart clears it.
 */
package com.lge.media.lgxboom.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.setup.terms.TermsOfUseFragment;

public class SetupWelcomeActivity extends LgxBoomBaseActivity {
    /**
     * Set by the first back press while fragments are on the back stack, so the next press exits.
     * onStart resets it, so a returning user is warned again.
     */
    private boolean exitPrompted = false;

    @Override
    public void onBackPressed() {
        // With no back-stack entries (the terms fragment is added without addToBackStack), the
        // caller's own intent goes back with terms_of_use=false, and one press leaves.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            final Intent result = getIntent();
            result.putExtra("terms_of_use", false);
            setResult(Activity.RESULT_OK, result);
        } else {
            if (!exitPrompted) { // first time
                showToast(R.string.exit_welcome_page);
                exitPrompted = true;
                return;
            }
            setResult(99, null); // second time
        }
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Runs only on a fresh start, so the fragment restored after recreation is kept rather
        // than replaced.
        if (savedInstanceState == null) {
            if (preferences.getBoolean("terms_of_use", false)) {
                finish();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, TermsOfUseFragment.newInstance())
                        .commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the menu key on this screen.
            case KeyEvent.KEYCODE_MENU:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        exitPrompted = false;
    }
}
