/*
 * Defines the fourth quick-settings tile by overriding ETileService: label from R.string.fourth,
 * action from setting "tile_action_q", tile id 5, info key "tile4info".
 */
package idm.internet.download.manager;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class IDMTileServiceQuaternary extends ETileService {
    @Override
    public CharSequence getTileLabel() {
        return getString (R.string.fourth);
    }

    @Override
    public int getTileAction() {
        return DownloadUtils.getSettings(this).getInt("tile_action_q");
    }

    @Override
    public int getTileId() {
        return 5;
    }

    @Override
    public String getInfoKey() {
        return "tile4info";
    }
}
