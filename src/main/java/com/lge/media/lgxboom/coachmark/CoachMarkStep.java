package com.lge.media.lgxboom.coachmark;

/**
 * Coach Mark Step interface defining what a step needs to implement.
 */
public interface CoachMarkStep {

    /**
     * Called during dismiss of the overlay.
     */
    void onDismiss();
}
