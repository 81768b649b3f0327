package com.valvodex.generic;

/**
 * The rating prompt: counts launches and significant events and asks the player to rate the app.
 */
public class Appirater {
    public static void setUsesUntilPrompt(int uses) {
    }

    public static void setDaysUntilPrompt(int days) {
    }

    public static void setSigEventsUntilPrompt(int events) {
    }

    public static void setTimeBeforeReminding(int days) {
    }

    public static void setDelegate(AppiraterDelegate delegate) {
    }

    public static void appLaunched(boolean canPromptForRating) {
    }

    public static void userDidSignificantEvent(boolean canPromptForRating) {
    }
}
