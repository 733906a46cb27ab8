package app.download;

/**
 * One choice of the quick-settings tile action list (DownloadDialogs.buildTileList): the action id
 * and its label. The list dialog shows toString().
 */
public class TileAction {

    private final int id;

    private final CharSequence label;

    public TileAction(int id, CharSequence label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public CharSequence getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label == null ? "" : label.toString();
    }
}
