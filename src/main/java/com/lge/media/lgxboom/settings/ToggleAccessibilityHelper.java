/*
 * Builds an accessibility delegate that makes a container announce its text children followed by
 * the toggle's state. The stored context and toggle are read each time node info is built, so the
 * spoken state always follows the toggle's current checked value.
 */
package com.lge.media.lgxboom.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.R;

import java.util.ArrayList;

public class ToggleAccessibilityHelper {
        private Context context;
        private ToggleButton toggle;

        public ToggleAccessibilityHelper(Context context, ToggleButton toggle) {
            this.context = context;
            this.toggle = toggle;

        }

        public  View.AccessibilityDelegate createAccessibilityDelegate(){

            View.AccessibilityDelegate  accessibilityDelegate = new View.AccessibilityDelegate() {

                @TargetApi(16)
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Gathers the host's accessibility children. Each TextView adds its text plus
                    // ", ", so a row with a title and a summary reads "title, summary, " followed
                    // by the on or off label. A ToggleButton is itself a TextView, so if it is
                    // among the children its own text is included as well.
                    ArrayList<View> viewList = new ArrayList<>();
                    host.addChildrenForAccessibility(viewList);
                    StringBuilder str = new StringBuilder();
                    for (View v : viewList){
                        if (v instanceof TextView){
                            str.append(((TextView) v).getText());
                            str.append(", ");
                        }
                    }

                    str.append(toggle.isChecked() ? context.getString(R.string.label_on) : context.getString(R.string.label_off));
                    // This replaces whatever content description the default initialisation set.
                    info.setContentDescription(str.toString());
                }
            };


            return accessibilityDelegate;

        }



    }
