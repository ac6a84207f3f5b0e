package com.facebook.appevents;

/**
 * Stand-in for Facebook's app-event names (an analytics service, not rebuilt here).
 */
public class AppEventsConstants {
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
}
