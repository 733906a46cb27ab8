// Stand-in for the AppLovin ad SDK (not served): the banner formats.
package com.applovin.mediation;

public enum MaxAdFormat { BANNER, LEADER }
