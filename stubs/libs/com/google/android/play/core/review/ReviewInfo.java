package com.google.android.play.core.review;

/**
 * Stand-in for Play Core's review handle; with no Play Store here, none is ever given out.
 */
public class ReviewInfo {
}
