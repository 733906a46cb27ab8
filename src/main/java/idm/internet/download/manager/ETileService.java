/*
 * Base Quick Settings tile service whose subclasses supply a tile action number, an id, an info
 * key and a label, and the action decides both how the tile looks and what a click does.
 * refreshTile is the hub. It runs when listening starts, when the tile is added, after a click, on
 * service connect or disconnect, and on the tile-update broadcast. It binds to DownloadService if
 * that is running, loads the ShortcutTile config on JsonHelper's executor when missing or forced,
 * and then applies label, icon and state. shortcutTile and remoteDownloadService are filled
 * asynchronously, so the tile shows whatever has arrived by the time applyTileStateAndUpdate runs.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.BrowserLauncherInternal;
import acr.browser.lightning.activity.IncognitoBrowserNewTabLauncherInternal;
import acr.browser.lightning.activity.NormalBrowserNewTabLauncherInternal;
import acr.browser.lightning.app.BrowserApp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.RemoteDownloadService;
import app.download.ShortcutTile;

import idm.internet.download.manager.adm.lite.R;

public abstract class ETileService extends TileService {

    /**
     * Tile appearance config, null until loadShortcutTile fills it; refreshTile schedules a load
     * whenever it is still null.
     */
    public ShortcutTile shortcutTile;
    /**
     * Set only by DownloadServiceConnection callbacks and null while not connected, in which case
     * isRemoteDownloadActive reports false.
     */
    public RemoteDownloadService remoteDownloadService;
    /**
     * Created lazily by bindDownloadService and reused across rebinds; unbindDownloadService nulls
     * it only after unbindService returns normally.
     */
    public DownloadServiceConnection downloadServiceConnection;

    public abstract int getTileId();

    /**
     * Drives both the look chosen in applyTileStateAndUpdate and the behaviour in onClick; 16 also
     * triggers a component update in onCreate.
     */
    public abstract int getTileAction();

    public abstract String getInfoKey();

    public abstract CharSequence getTileLabel();

    /**
     * Writes the label, icon and state from shortcutTile, passing a string resource per action to
     * DownloadUtils.resolveText as the label fallback. Any exception, including one from a null
     * shortcutTile, is only printed, and the tile keeps its previous look.
     */
    private void applyTileStateAndUpdate(final int tileAction) {
        try {
            Tile tile = getQsTile();
            // Tile subtitles exist only from API 29, so older devices skip this call.
            if (Build.VERSION.SDK_INT >= 29) {
                tile.setSubtitle(DownloadUtils.resolveText(shortcutTile.getSubtitle(), String.valueOf(getTileLabel())));
            }
            switch (tileAction) {
                case 1:
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(R.string.start_all)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    // Active only while the bound download service reports running downloads; an
                    // unbound service gives inactive.
                    tile.setState(isRemoteDownloadActive() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                case 2:
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(R.string.start_scheduled)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(isRemoteDownloadActive() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                case 3:
                    // Case 3 mirrors the stored smart-download flag. When the flag is on and
                    // DownloadService is not running, it also starts the service, so just showing
                    // this tile can start it.
                    boolean smartDownload = DownloadUtils.getPrefs(ETileService.this).getBoolean("idm_pref_smart_download", false);

                    if (smartDownload) {
                        if (!AppUtils.isDownloadServiceRunning(ETileService.this)) {
                            Intent downloadServiceIntent = new Intent(ETileService.this, DownloadService.class);
                            AppUtils.startDownloadService(ETileService.this, downloadServiceIntent);
                        }
                    }

                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(R.string.smart_download)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(smartDownload ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                // Browser actions (normal 6, 7, 13 and incognito 8, 9, 14) share one label
                // fallback per group and always show inactive, since they only launch activities.
                case 6:
                case 7:
                case 13:
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(R.string.browser)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                case 8:
                case 9:
                case 14:
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(R.string.incognito)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                case 10:
                case 11:
                case 12:
                    // Label fallback by action: 11 gives exit_app, 12 gives exit_service, and 10
                    // gives exit_app_and_service.
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(tileAction == 11 ? R.string.exit_app : (tileAction == 12 ? R.string.exit_service : R.string.exit_app_and_service))));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                case 15: {
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(R.string.read_webpage_aloud)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
                }
                default:
                    // Reached by 4, 5, 16 and any unlisted action: 4 falls back to
                    // download_from_clipboard, the rest to my_app_name.
                    tile.setLabel(DownloadUtils.resolveText(shortcutTile.getLabel(), getString(tileAction == 4 ? R.string.download_from_clipboard : R.string.my_app_name)));
                    tile.setIcon(shortcutTile.createIcon(ETileService.this));
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are swallowed; if unbindService throws, the connection field stays set.
     */
    public final void unbindDownloadService() {
        try {
            if (downloadServiceConnection != null) {
                unbindService(downloadServiceConnection);
                downloadServiceConnection = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Flags 0 means the bind attaches only to an existing DownloadService and never creates it.
     * refreshTile therefore calls this only when the service is running.
     */
    public final void bindDownloadService() {
        try {
            if (downloadServiceConnection == null) {
                downloadServiceConnection = new DownloadServiceConnection();
            }
            Intent localIntent = new Intent();
            localIntent.setClassName(getPackageName(), DownloadService.class.getName());
            bindService(localIntent, downloadServiceConnection, 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Any error from the remote call, such as a dead binder, is printed and yields false.
     */
    public final boolean isRemoteDownloadActive() {
        boolean res = false;
        try {
            res = remoteDownloadService != null && remoteDownloadService.hasActiveDownloads();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Runs on JsonHelper's executor from refreshTile. It fetches the config for this subclass's
     * key, id and action, then hands the state update to runOnMain so tile calls happen on the
     * main thread.
     */
    private void loadShortcutTile(final int tileAction, Runnable runnable) {
        shortcutTile = AppUtils.fetchIcon(this, getInfoKey(), getTileId(), tileAction, null);
        JsonHelper.getInstance().runOnMain(runnable);
    }

    /**
     * Carries close_app=true; ExitAppUiAndDownloadService sends this same intent.
     */
    public final void sendServiceStoppedBroadcast() {
        Intent intent = new Intent("idm.internet.download.manager.adm.lite:action_service_stopped").putExtra("close_app", true);
        sendBroadcast(intent);
    }

    public final void sendExitServiceBroadcast() {
        Intent intent = new Intent("idm.internet.download.manager.adm.lite:action_exit_service_tile");
        sendBroadcast(intent);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It passes true so changed tile
     * settings are reloaded rather than read from the cached shortcutTile.
     */
    public BroadcastReceiver tileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "idm.internet.download.manager.adm.lite:action_tile_update".equals(intent.getAction())) {
                refreshTile(true);
            }
        }
    };

    @Override
    public final void onCreate() {
        super.onCreate();
        BrowserApp.initApp(getApplication(), getApplicationContext());
        try {
            registerReceiver(tileUpdateReceiver, new IntentFilter("idm.internet.download.manager.adm.lite:action_tile_update"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Only for action 16, AppUtils.updateTileComponent is called for this concrete class
            // with false each time the service is created; failures are only printed.
            if (getTileAction() == 16) {
                AppUtils.updateTileComponent(this, getClass(), false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The unbind and unregister run before super.onDestroy. If registration had failed in
        // onCreate, the unregister throws and the error is ignored.
        unbindDownloadService();
        try {
            unregisterReceiver(tileUpdateReceiver);
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        // Uses the cached config when present, so showing the panel does not reload it each time.
        refreshTile(false);
    }

    @Override
    public void onClick() {
        try {
            switch (getTileAction()) {
                case 4: {
                    Context context = getApplicationContext();
                    // NEW_TASK is needed because the activity is started from a service context;
                    // the extra asks Downloader to take URLs from the clipboard.
                    Intent newDownloadIntent = new Intent(context, Downloader.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_url_list_from_clipboard", true);
                    startActivityAndCollapse(newDownloadIntent);
                    break;
                }
                case 15: {
                    Context context = getApplicationContext();
                    Intent newDownloadIntent = new Intent(context, Downloader.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_read_aloud_url_from_clipboard", true);
                    startActivityAndCollapse(newDownloadIntent);
                    break;
                }
                case 5: {
                    Intent mainActivityIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(mainActivityIntent);
                    break;
                }
                case 1:
                    // Uses the sort order read from settings with getSortOrder(false).
                    DownloadService.startAll(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getSortOrder(false));
                    break;
                case 2:
                    DownloadService.startScheduled(getApplicationContext());
                    break;
                case 3: {
                    // Flips the stored flag, persists it and notifies DownloadService. For
                    // example, false becomes true, and the refreshTile after the switch then shows
                    // the tile active.
                    boolean smartDownload = DownloadUtils.getPrefs(ETileService.this).getBoolean("idm_pref_smart_download", false);
                    smartDownload = !smartDownload;
                    DownloadUtils.getPrefs(this).putBoolean("idm_pref_smart_download", smartDownload);
                    DownloadService.setSmartDownload(getApplicationContext(), smartDownload);
                }
                break;
                case 6: {
                    // 6 and 8 open the browser launcher for the normal or incognito activity, 7
                    // and 9 also pass the clipboard URL flag, and 13 and 14 open a new-tab
                    // launcher directly.
                    Intent browserIntent = new Intent(this, BrowserLauncherInternal.class).putExtra("extra_data", "MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(browserIntent);
                    break;
                }
                case 7: {
                    Intent browserTabIntent = new Intent(this, BrowserLauncherInternal.class).putExtra("extra_data", "MainActivity").putExtra("extra_url_list_from_clipboard", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(browserTabIntent);
                    break;
                }
                case 8: {
                    Intent browserIntent = new Intent(this, BrowserLauncherInternal.class).putExtra("extra_data", "IncognitoActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(browserIntent);
                    break;
                }
                case 9: {
                    Intent incognitoBrowserTabIntent = new Intent(this, BrowserLauncherInternal.class).putExtra("extra_data", "IncognitoActivity").putExtra("extra_url_list_from_clipboard", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(incognitoBrowserTabIntent);
                    break;
                }
                case 13: {
                    Intent normalNewTabIntent = new Intent(this, NormalBrowserNewTabLauncherInternal.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(normalNewTabIntent);
                    break;
                }
                case 14: {
                    Intent incognitoTabIntent = new Intent(this, IncognitoBrowserNewTabLauncherInternal.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_called_from_within_app", true);
                    startActivityAndCollapse(incognitoTabIntent);
                    break;
                }
                // 10 sends both exit broadcasts, 11 only the service-stopped one with close_app,
                // and 12 only the exit-service one.
                case 10:
                    sendExitServiceBroadcast();
                    sendServiceStoppedBroadcast();
                    break;
                case 11:
                    sendServiceStoppedBroadcast();
                    break;
                case 12:
                    sendExitServiceBroadcast();
                    break;
                default:
                    // Covers 16 and any unlisted action by opening the general settings fragment.
                    // The setting id comes from the first matching subclass check: 5, 4, 3, or 2
                    // when none match.
                    Bundle b = new Bundle();
                    AppSettingInfo appSettingInfo = new AppSettingInfo();
                    if (this instanceof IDMTileServiceQuaternary) {
                        appSettingInfo.setSettingId(5);
                    } else if (this instanceof IDMTileServiceTertiary) {
                        appSettingInfo.setSettingId(4);
                    } else if (this instanceof IDMTileServiceSecondary) {
                        appSettingInfo.setSettingId(3);
                    } else {
                        appSettingInfo.setSettingId(2);
                    }
                    b.putParcelable("ext_app_setting", appSettingInfo);
                    Intent settingsIntent = new Intent(this, IDMSettingsActivity.class).putExtra(":android:show_fragment", IDMSettingsActivity.GENERAL_FRAGMENT).putExtra(":android:show_fragment_args", b).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAndCollapse(settingsIntent);
                    break;
            }
            refreshTile(false);
        } catch (Throwable e) {
            DownloadUtils.showError(this, e.getMessage());
        }
    }

    @Override
    public void onTileAdded() {
        refreshTile(false);
    }

    /**
     * Only the tile-update broadcast passes true, forcing a config reload even when one is cached.
     */
    public void refreshTile(final boolean refresh) {
        try {
            // Captured once so the background load and the later state update use the same action.
            final int tileAction = getTileAction();
            // Binding here lets isRemoteDownloadActive see live data. onServiceConnected then
            // calls refreshTile again, which binds again through the same connection object.
            if (AppUtils.isDownloadServiceRunning(this)) {
                bindDownloadService();
            }
            Runnable initTilesAndSetState = new Runnable() {
                @Override
                public void run() {
                    applyTileStateAndUpdate(tileAction);
                }
            };
            // tile config is loaded in the background when missing or a reload is forced
            if (shortcutTile == null || refresh) {
                JsonHelper.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        loadShortcutTile(tileAction, initTilesAndSetState);
                    }
                });
            } else {
                // Config already cached, so the state is applied at once on the calling thread.
                initTilesAndSetState.run();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the binder as a RemoteDownloadService proxy and refreshes the tile on both connect
     * and disconnect, so the active state follows the service.
     */
    public class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                remoteDownloadService = RemoteDownloadService.Stub.asInterface(service);
                refreshTile(false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("AddServiceConnection", "onServiceDisconnected");
            // With the proxy cleared, later refreshes report no active downloads until the service
            // connects again.
            remoteDownloadService = null;
            refreshTile(false);
        }
    }

}
