// Stand-in for the ad consent SDK (not served): the choices a consent form offers.
package common;

public enum ConsentFormOption { FIRST, SECOND }
