package com.syrotor.lite.measurements.app.progress;

/**
 * The class encapsulates the information about a particular ProgressBar, it's
 * visibility and last state change time.
 *
 */
final class ProgressBarState {
    /**
     * It keeps the visibility state of the actual progressbar.
     */
    private boolean visible;
    /**
     * It keeps the timestamp of the last state change.
     */
    private long since;

    /**
     * Initialize {@code ProgressBarState} instance with a supplied timestamp and a
     * visibility state.
     *
     * @param when the supplied timestamp.
     * @param isVisible the visibility state of the related progressbar.
     */
    ProgressBarState(long when, boolean isVisible) {
        this.visible = isVisible;
        this.since = when;
    }

    /**
     * Gets the time of the last progress bar state change.
     *
     * @return a long number referencing the time expressed in milliseconds
     */
    final long getSince() {
        return since;
    }

    /**
     * Sets the given value as the time of the latest change of state of the actual
     * {@link android.widget.ProgressBar}.
     *
     * @param when a long number, expressing the time in milliseconds.
     */
    final void setSince(long when) {
        this.since = when;
    }

    /**
     * Sets the visibility of the actual {@link android.widget.ProgressBar}.
     *
     * @param isVisible a boolean value true for visible and false for not visible.
     */
    final void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    /**
     *  Returns the information whether the {@link android.widget.ProgressBar} is visible.
     *  @return true if it is visible and false if it is not.
     */
    final boolean isVisible() {
        return this.visible;
    }
}
