package app.download;

/**
 * The state an ItemInfo holds.
 */
public enum ItemState {
}
