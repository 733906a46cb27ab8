package app.download;

/**
 * The type an ItemInfo holds.
 */
public enum ItemType {
}
