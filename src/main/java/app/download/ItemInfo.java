/*
 * Plain holder for an item's name, path, state and type, with public fields and matching getters.
 */
package app.download;

public class ItemInfo {
    public String name;
    public String path;

    public ItemState state;

    public ItemType type;

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public ItemState getState() {
        return this.state;
    }

    public ItemType getType() {
        return this.type;
    }
}
