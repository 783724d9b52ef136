package com.belveno.lms;

/**
 * Contains state information for the main program.
 */
public class MainModel {

    // Enums
    public enum ActivityType {
        MAIN,
        ERROR,
    }

    // Members
    private static final MainModel mainModel = new MainModel();
    private ActivityType currentActivity;

    /**
     * Gets the singleton instance of the main model.
     *
     * @return The singleton instance of the main model.
     */
    public static MainModel getInstance() {
        return mainModel;
    }

    // Properties
    public ActivityType getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(ActivityType currentActivity) {
        this.currentActivity = currentActivity;
    }
}
