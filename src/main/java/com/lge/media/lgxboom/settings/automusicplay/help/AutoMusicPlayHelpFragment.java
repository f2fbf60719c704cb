/*
 * Shows the auto music play help page. onCreateView inflates the layout and puts the title into a
 * custom action bar view, sizing it by length in the same way as the settings screen. It also adds
 * a global layout listener that shrinks the description after its first real layout. onDestroyView
 * removes that same listener instance.
 */
package com.lge.media.lgxboom.settings.automusicplay.help;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AutoMusicPlayHelpFragment extends BaseMusicFragment {
    private static final String TAG = "a";
    private View rootView;
    /**
     * Becomes true the first time the description is seen with a nonzero width; after that the
     * listener does nothing.
     */
    private boolean descriptionResized = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public static AutoMusicPlayHelpFragment newInstance() {
        return new AutoMusicPlayHelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_automusicplay_help, container, false);

        ActionBar actionBar = activityRef.get().getSupportActionBar();
        if (actionBar != null) {
            View customView = activityRef.get().getLayoutInflater().inflate(R.layout.actionbar_title_text_custom, null);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView);

            String title = getString(R.string.auto_music_play);

            // Same thresholds as the settings screen: over 25 characters at 0.8, 21 to 25 at 0.9,
            // and 20 or fewer unscaled.
            if (title.length() > 25) {
                SpannableStringBuilder str = new SpannableStringBuilder(title);
                str.setSpan(new RelativeSizeSpan(0.8f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(str);
            } else if (title.length() <= 20) {
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(title);
            } else {
                SpannableStringBuilder str = new SpannableStringBuilder(title);
                str.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(str);
            }
        }

        setActionBarTitle("");

        // The method reference is kept in a field because each evaluation of
        // this::adjustDescriptionSize creates a new object, and onDestroyView must remove this
        // exact instance.
        layoutListener = this::adjustDescriptionSize;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // removeOnGlobalLayoutListener exists from API 16; older releases have only the deprecated
        // removeGlobalOnLayoutListener, which does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            //noinspection deprecation
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    // Shrinks the description text once it is laid out with more than three lines
    private void adjustDescriptionSize() {
        TextView description = rootView.findViewById(R.id.txt_description);
        // A width of 0 means the view has not been laid out yet, so the line count would mean
        // nothing; these passes are skipped without setting the flag.
        if (description != null && description.getWidth() > 0 && !descriptionResized) {
            // The flag is set before any resize, so the layout pass that setTextSize triggers does
            // not act again. A description of three lines or fewer is never checked again.
            descriptionResized = true;
            if (AppUtils.getTextLineCount(description) > 3) {
                Resources res = getResources();
                // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels;
                // the default sp unit would scale the value a second time.
                description.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        res.getDimensionPixelSize(R.dimen.description_4line_above_text_size));
            }
        }
    }
}
