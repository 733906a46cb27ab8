// Stand-in for the Appodeal ad SDK (not served): the app's foreground state.
package com.appodeal.ads.utils.app;

public enum AppState { Resumed, Paused }
