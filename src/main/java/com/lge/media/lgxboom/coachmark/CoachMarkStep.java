package com.lge.media.lgxboom.coachmark;

/**
 * Coach Mark Step interface defining what a step needs to implement.
 */
public interface CoachMarkStep {

    /**
     * Shows this step on the overlay.
     */
    void show();
}
