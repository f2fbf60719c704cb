/*
 * Shows the terms of use with a title shrunk by its length, and a button that records consent. The
 * button writes terms_of_use and five tutorial flags as true, then finishes the host activity.
 * terms_of_use is the same key name that SetupWelcomeActivity reads on creation.
 */
package com.lge.media.lgxboom.setup.terms;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;

public class TermsOfUseFragment extends BaseMusicFragment {

    public static TermsOfUseFragment newInstance() {
        return new TermsOfUseFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_setup_term_of_use, container, false);

        //reduce font size for long titles
        final TextView title = (TextView) root.findViewById(R.id.setup_title);
        final String title_text = getString(R.string.setup_lgbluetoothremote_terms_of_use);
        final SpannableStringBuilder builder;


        // The title size steps by character count. Over 25 characters it is drawn at 80%, 21 to 25
        // at 90%, and 20 or fewer at full size. For example, a 23-character title fails both tests
        // and takes the last branch at 0.9.
        if(title_text.length()>25) {
            builder = new SpannableStringBuilder(title_text);
            final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
            // The span runs from 0 to the full length, so the whole title shrinks evenly rather
            // than just part of it.
            builder.setSpan(sizeSpan,0,title_text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(builder);
        } else if(title_text.length()<=20) {
            title.setText(title_text);
        } else {
            builder = new SpannableStringBuilder(title_text);
            final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.9f);
            builder.setSpan(sizeSpan,0,title_text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(builder);
        }

        final Button done = (Button) root.findViewById(android.R.id.button1);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // prefs and activityRef are inherited from BaseMusicFragment.
                final SharedPreferences.Editor editor = prefs.edit();

                // agree Terms of Use
                editor.putBoolean("terms_of_use", true);
                // The five tutorial keys are written as true in the same edit as consent, so they
                // are stored together.
                editor.putBoolean("tutorial_home_on_off", true);
                editor.putBoolean("tutorial_dj_mix_on_off", true);
                editor.putBoolean("tutorial_dj_on_off", true);
                editor.putBoolean("tutorial_mjukebox_on_off", true);
                editor.putBoolean("tutorial_karaoke_on_off", true);

                // apply commits the edit to memory at once and writes to disk in the background,
                // so finishing the activity does not wait on storage.
                editor.apply();

                // Closing the host activity ends the terms screen after consent is recorded.
                activityRef.get().finish();
            }
        });
        return root;
    }
}
