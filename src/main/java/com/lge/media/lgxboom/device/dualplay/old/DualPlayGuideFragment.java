/*
 * Shows the legacy dual-play help screen: three guide paragraphs with inline icons, and a custom
 * action-bar title. onCreateView inflates the layout and fills each paragraph through
 * AppUtils.buildTextWithImages, using matching arrays of span markers and drawables. It gives each
 * paragraph a spoken label, then installs a custom title view and scales the help title by its
 * length. The title lookups go through the activity held in activityRef, so that reference must be
 * live when the view is created.
 */
package com.lge.media.lgxboom.device.dualplay.old;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;

public class DualPlayGuideFragment extends BaseMusicFragment {
    public static final String TAG = "c";

    /**
     * Takes no arguments, so nothing is stored in a Bundle for recreation.
     */
    public static DualPlayGuideFragment newInstance() {
        DualPlayGuideFragment fragment = new DualPlayGuideFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dual_play_old_guide, container, false);

        TextView text1 = (TextView) view.findViewById(R.id.txt_dual_play_span_1);
        // The two arrays are paired by index: the first span marker is drawn with the first
        // drawable, and the second marker with the second drawable.
        text1.setText(
                AppUtils.buildTextWithImages(getActivity(), getResources(), R.string.dual_play_old_help_connect_text1,
                        new int[] {R.string.bluetooth_img_span, R.string.volume_plus_span},
                        new int[] {R.drawable.bt_img_guide_bt, R.drawable.bt_img_guide_plus}));
        // A plain string label replaces what a screen reader would otherwise take from the
        // image-filled text.
        view.findViewById(R.id.txt_dual_play_span_1).setContentDescription(getString(R.string.label_dual_play_old_help_connect_text1));

        TextView text2 = (TextView) view.findViewById(R.id.txt_dual_play_span_2);
        text2.setText(
                AppUtils.buildTextWithImages(getActivity(), getResources(), R.string.dual_play_old_help_connect_text2,
                        new int[] {R.string.bluetooth_img_span, R.string.volume_minus_span},
                        new int[] {R.drawable.bt_img_guide_bt, R.drawable.bt_img_guide_minus}));
        view.findViewById(R.id.txt_dual_play_span_2).setContentDescription(getString(R.string.label_dual_play_old_help_connect_text2));

        TextView text3 = (TextView) view.findViewById(R.id.txt_dual_play_span_3);
        // The disconnect paragraph uses three marker and image pairs (bluetooth, plus and minus)
        // in the same index order.
        text3.setText(
                AppUtils.buildTextWithImages(getActivity(), getResources(), R.string.dual_play_old_help_disconnect_text,
                        new int[] {R.string.bluetooth_img_span, R.string.volume_plus_span, R.string.volume_minus_span},
                        new int[] {R.drawable.bt_img_guide_bt, R.drawable.bt_img_guide_plus, R.drawable.bt_img_guide_minus}));
        view.findViewById(R.id.txt_dual_play_span_3).setContentDescription(getString(R.string.label_dual_play_old_help_disconnect_text));

        ActionBar actionBar = (activityRef.get()).getSupportActionBar();
        if (actionBar != null) {
            View actionView = activityRef.get().getLayoutInflater().inflate(R.layout.actionbar_title_text_custom, null);

            // The custom view is set before setup_title is looked up through the activity, so that
            // the lookup can find it in the attached action bar.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionView);
            String helpTitle = getString(R.string.dual_play_help_title);
            // Long titles are shrunk: over 25 characters to 80 percent, 21 to 25 characters to 90
            // percent, and 20 or fewer are left unchanged. A 30-character title gets the 0.8 span
            // across its whole length.
            if (helpTitle.length() > 25) {
                SpannableStringBuilder spannableHelpTitle = new SpannableStringBuilder(helpTitle);
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
                spannableHelpTitle.setSpan(sizeSpan, 0, helpTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(spannableHelpTitle);
            } else if (helpTitle.length() <= 20) {
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(helpTitle);
            } else {
                SpannableStringBuilder spannableHelpTitle = new SpannableStringBuilder(helpTitle);
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.9f);
                spannableHelpTitle.setSpan(sizeSpan, 0, helpTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(spannableHelpTitle);
            }
        }
        // An empty title is passed here; the visible help title is the text placed in the custom
        // view above.
        setActionBarTitle((CharSequence) "");
        return view;
    }
}
