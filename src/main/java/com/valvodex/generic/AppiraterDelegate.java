package com.valvodex.generic;

/**
 * Lets the application decide on and record the rating prompt.
 */
public interface AppiraterDelegate {
    /**
     * False skips this alert; the counts are kept, so later checks ask again.
     */
    boolean appiraterShouldDisplayAlert(Appirater appirater);

    void appiraterDidDeclineToRate(Appirater appirater);

    void appiraterDidOptToRate(Appirater appirater);
}
