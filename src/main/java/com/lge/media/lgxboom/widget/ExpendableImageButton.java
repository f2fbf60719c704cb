/*
 * Image button with an expanded or collapsed state that swaps between two drawable resources when
 * that state changes. The image swap happens only once both resources are set, but the state flag
 * is always updated.
 */
package com.lge.media.lgxboom.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class ExpendableImageButton extends AppCompatImageButton {

    private boolean expended = false;
    /**
     * -1 marks a resource as not set.
     */
    private int collapsedResId = -1;
    private int expendedResId = -1;

    public ExpendableImageButton(Context context) {
        super(context);
    }

    public ExpendableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResources(int collapsedResId, int expendedResId) {
        this.collapsedResId = collapsedResId;
        this.expendedResId = expendedResId;
    }

    public boolean isExpended() {
        return expended;
    }

    public void setExpended(boolean isExpended) {
        // Until setImageResources has been called with both ids, the image stays as it is and only
        // the flag changes.
        if (collapsedResId != -1 && expendedResId != -1) {
            if (isExpended) {
                this.setImageResource(expendedResId);
            } else {
                this.setImageResource(collapsedResId);
            }
        }

        this.expended = isExpended;
    }
}
