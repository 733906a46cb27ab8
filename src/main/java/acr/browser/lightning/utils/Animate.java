/*
 * Three fixed constants with no fields, methods or behaviour attached to them.
 */
package acr.browser.lightning.utils;

public enum Animate {NONE, L2R, R2L}
