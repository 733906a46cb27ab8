/*
 * Defines the first quick-settings tile by overriding ETileService: label from R.string.primary,
 * action from setting "tile_action_p", tile id 2, info key "tile1info".
 */
package idm.internet.download.manager;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class IDMTileServicePrimary extends ETileService {
    @Override
    public CharSequence getTileLabel() {
        return getString(R.string.primary);
    }

    @Override
    public int getTileAction() {
        return DownloadUtils.getSettings(this).getInt("tile_action_p");
    }

    @Override
    public int getTileId() {
        return 2;
    }

    @Override
    public String getInfoKey() {
        return "tile1info";
    }
}
