/*
 * Defines the third quick-settings tile by overriding ETileService: label from R.string.third,
 * action from setting "tile_action_t", tile id 4, info key "tile3info".
 */
package idm.internet.download.manager;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class IDMTileServiceTertiary extends ETileService {
    @Override
    public CharSequence getTileLabel() {
        return getString (R.string.third);
    }

    @Override
    public int getTileAction() {
        return DownloadUtils.getSettings(this).getInt("tile_action_t");
    }

    @Override
    public int getTileId() {
        return 4;
    }

    @Override
    public String getInfoKey() {
        return "tile3info";
    }
}
