/*
 * Defines the second quick-settings tile by overriding ETileService: label from
 * R.string.secondary, action from setting "tile_action_s", tile id 3, info key "tile2info".
 */
package idm.internet.download.manager;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class IDMTileServiceSecondary extends ETileService {
    @Override
    public CharSequence getTileLabel() {
        return getString (R.string.secondary);
    }

    @Override
    public int getTileAction() {
        return DownloadUtils.getSettings(this).getInt("tile_action_s");
    }

    @Override
    public int getTileId() {
        return 3;
    }

    @Override
    public String getInfoKey() {
        return "tile2info";
    }
}
