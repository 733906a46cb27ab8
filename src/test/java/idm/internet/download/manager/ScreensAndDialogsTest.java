package idm.internet.download.manager;

import static app.download.TestSupport.menu;
import static app.download.TestSupport.openBrowser;
import static app.download.TestSupport.settingsPage;
import static app.download.TestSupport.tapRow;
import static app.download.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.TextViewerActivity;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.view.JSInterface;
import app.download.AppUtils;
import app.download.DownloadDatabase;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.SavedPage;
import app.download.TestSupport;
import idm.internet.download.manager.adm.lite.R;

/**
 * Screens and dialogs as a user reaches them from the launcher, its settings and the browser:
 * empty lists say so, forms label their fields, dialogs close once answered, the archive's row
 * menu holds each action, and filter lists keep their size when their screen is reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAndDialogsTest {

    private Application app;
    private MainActivity launcher;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.servePage("/", "! one rule\n||ads.screens.test^\n");
        DownloadManager.getInstance().init(app);
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        dropSingletons();
        DownloadUtils.notifySettingsChanged(null, false);
        // The screens left open here are no longer counted as started.
        AppUtils.clearAppState();
    }

    private static void dropSingletons() {
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
    }

    /** The screen the launcher's menu item opens. */
    private <T extends Activity> T open(int item, Class<T> type) {
        launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().findItem(item));
        return Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static MaterialDialog shown() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String hint(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getHint());
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    @Test
    public void savedPasswordsSayNoRecordsAndTheFormLabelsItsFields() throws Exception {
        SavedPasswords screen = open(R.id.action_saved_passwords, SavedPasswords.class);
        assertTrue(waitFor(5000, () -> screen.noRecordView.getVisibility() == View.VISIBLE));
        assertEquals("No records found", screen.noRecordView.getText().toString());
        assertEquals(app.getString(R.string.add), screen.findViewById(R.id.fab).getContentDescription().toString());
        // The add button draws its word ("Add") on itself.
        StringBuilder drawn = new StringBuilder();
        screen.findViewById(R.id.fab).draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.append(text, start, end);
            }
        });
        assertEquals("Add", drawn.toString());
        // It floats in the list's place at its bottom-end corner, 16dp in.
        View fab = screen.findViewById(R.id.fab), area = (View) fab.getParent();
        int margin = Math.round(16 * app.getResources().getDisplayMetrics().density);
        assertEquals(area, screen.findViewById(R.id.password_list).getParent());
        assertEquals(area.getWidth() - margin, fab.getRight());
        assertEquals(area.getHeight() - margin, fab.getBottom());

        screen.findViewById(R.id.fab).performClick();
        MaterialDialog form = shown();
        assertEquals(app.getString(R.string.website_address), hint(form, R.id.website));
        assertEquals(app.getString(R.string.hint_username), hint(form, R.id.username));
        assertEquals(app.getString(R.string.hint_password), hint(form, R.id.password));
        assertEquals(app.getString(R.string.use_subdomains_aswell), text(form, R.id.use4Subdomain));
    }

    @Test
    public void domainPartLimitsSayNoRecordsAndTheFormLabelsItsFields() throws Exception {
        DomainPartLimitActivity screen = open(R.id.action_domain_part_limit, DomainPartLimitActivity.class);
        TextView empty = screen.findViewById(R.id.noRecord);
        assertTrue(waitFor(5000, () -> empty.getVisibility() == View.VISIBLE));
        assertEquals("No records found", empty.getText().toString());

        screen.fab.performClick();
        MaterialDialog form = shown();
        assertEquals("Domain", hint(form, R.id.domain));
        assertEquals(app.getString(R.string.use_subdomains_aswell), text(form, R.id.use4Subdomain));
    }

    /** The list of the row menu that a tap on the view opens. */
    private static ListView rowMenu(View more) {
        more.performClick();
        ShadowLooper.idleMainLooper();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the item of the id in a row menu's list. */
    private static void pick(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void archiveRowMenuRenamesAndDeleteCanBeDeclined() throws Exception {
        File file = new File(app.getFilesDir(), "saved.html");
        Files.write(file.toPath(), "<html>saved</html>".getBytes());
        DownloadManager.getInstance().getDatabase().insertSavedPage(new SavedPage(null, "http://127.0.0.1/saved.html", "Saved", file.getPath(), ""));
        Archive archive = open(R.id.action_archive, Archive.class);
        assertTrue(waitFor(5000, () -> archive.adapter.records.size() == 1));
        RecyclerView list = archive.findViewById(R.id.archive_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        View more = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.moreLayout);
        assertTrue(more.getHeight() > 0);
        assertEquals("More", ((TextView) ((ViewGroup) more).getChildAt(0)).getText().toString());
        assertEquals(6, rowMenu(more).getAdapter().getCount());
        pick(rowMenu(more), R.id.action_edit);
        MaterialDialog rename = shown();
        rename.getInputEditText().setText("Renamed");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> "Renamed".equals(DownloadManager.getInstance().getDatabase().getSavedPages().get(0).getTitle())));

        pick(rowMenu(more), R.id.action_delete);
        MaterialDialog delete = shown();
        delete.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(delete.isShowing());
        assertEquals(1, DownloadManager.getInstance().getDatabase().getSavedPages().size());

        // The toolbar's up button draws its word, fits it, and goes back.
        ArrayList<View> up = new ArrayList<>();
        archive.findViewById(R.id.toolbar).findViewsWithText(up, "Go back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        StringBuilder drawn = new StringBuilder();
        up.get(0).draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(paint.measureText(text) <= up.get(0).getWidth() ? text : "");
            }
        });
        assertEquals("Go back", drawn.toString());
        up.get(0).performClick();
        assertTrue(archive.isFinishing());
    }

    @Test
    public void hostsRebuildPeriodClosesOnSaveAndTheBuiltInListIsViewedAndShared() throws Exception {
        HostsManagement hosts = open(R.id.action_hosts_management, HostsManagement.class);
        ShadowLooper.idleMainLooper();
        assertTrue(hosts.toolbar.getMenu().performIdentifierAction(R.id.action_download_rebuild_hosts_auto, 0));
        MaterialDialog period = shown();
        period.getInputEditText().setText("3");
        period.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(period.isShowing());
        assertEquals(3, DownloadUtils.getAppSettings(app).getAutoRebuildDays());

        // The built-in list's row menu views, then shares, the list copied out to a file.
        View more = hosts.adapter.getView(0, null, hosts.hostsList).findViewById(R.id.moreLayout);
        File copy = new File(hosts.getFilesDir(), "hosts.txt");
        for (int item : new int[]{R.id.action_view, R.id.action_share}) {
            pick(rowMenu(more), item);
            Intent[] started = new Intent[1];
            assertTrue(waitFor(5000, () -> (started[0] = shadowOf(hosts).getNextStartedActivity()) != null));
            Intent target = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(item == R.id.action_view ? Intent.ACTION_VIEW : Intent.ACTION_SEND, target.getAction());
            android.net.Uri uri = item == R.id.action_view ? target.getData() : target.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(copy.getName(), uri.getLastPathSegment());
            assertTrue(copy.isFile());
        }
    }

    @Test
    public void whitelistEditToTextWithNoHostIsRefusedAsAnAddIs() throws Exception {
        DownloadStore.getInstance(app).insertHostWhitelistId("kept.test");
        HostsWhitelistManagement screen = Robolectric.buildActivity(HostsWhitelistManagement.class).setup().get();
        assertTrue(waitFor(5000, () -> screen.adapter.getItemOriginalCount() == 1));
        screen.showHostDialog(0, screen.adapter.getOriginalValues().get(0), false);
        MaterialDialog edit = shown();
        edit.getInputEditText().setText("www.");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        String refused = app.getString(R.string.please_enter_valid_x, app.getString(R.string.title_domain));
        ArrayList<View> said = new ArrayList<>();
        assertTrue(waitFor(5000, () -> {
            edit.getWindow().getDecorView().findViewsWithText(said, refused, View.FIND_VIEWS_WITH_TEXT);
            return !said.isEmpty() || !edit.isShowing();
        }));
        assertTrue(edit.isShowing());
        assertEquals("kept.test", DownloadStore.getInstance(app).getHostWhitelist().get(0).getDomain());
    }

    @Test
    public void deleteOnlyFinishedConfirmationClosesOnYes() {
        PreferenceFragment automation = settingsPage(launcher, 5);
        String key = "idm_pref_delete_links_after_days_only_finished";
        assertNull(tapRow(automation, key));
        MaterialDialog confirm = tapRow(automation, key);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(((ESwitchPreference) automation.findPreference(key)).getCurrentValue());
    }

    /** The size shown on the row of the filter list named, once the screen's list is loaded. */
    private static String sizeOf(AdblockerSourceManagementActivity screen, String name) throws Exception {
        RecyclerView list = screen.findViewById(R.id.list);
        String[] size = new String[1];
        boolean shown = waitFor(10000, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 100000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                    size[0] = ((TextView) row.findViewById(R.id.size)).getText().toString();
                }
            }
            return size[0] != null && !size[0].contains("N/A");
        });
        assertTrue("the row's size: " + size[0], shown);
        return size[0];
    }

    @Test
    public void filterListKeepsItsSizeWhenItsScreenIsReopened() throws Exception {
        PreferenceFragment advanced = settingsPage(launcher, 6);
        tapRow(advanced, "idm_pref_manage_hosts_file");
        Intent intent = shadowOf(advanced.getActivity()).getNextStartedActivity();
        AdblockerSourceManagementActivity screen = Robolectric.buildActivity(AdblockerSourceManagementActivity.class, intent).setup().get();
        assertTrue(waitFor(5000, () -> ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount() > 0));
        Dialog first = ShadowDialog.getLatestDialog();
        if (first != null) {
            first.dismiss();
        }

        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_filters, 0));
        MaterialDialog add = shown();
        add.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.source_error).getVisibility());
        assertEquals(app.getString(R.string.select_file_source), text(add, R.id.source_error));
        ((EditText) add.findViewById(R.id.name)).setText("Screens list");
        ((RadioButton) add.findViewById(R.id.online_source)).setChecked(true);
        ((EditText) add.findViewById(R.id.source_url_online)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        String size = sizeOf(screen, "Screens list");
        assertTrue(((RecyclerView) screen.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.action).getHeight() > 0); // the row menu's button shows

        AdblockerSourceManagementActivity again = Robolectric.buildActivity(AdblockerSourceManagementActivity.class, intent).setup().get();
        assertEquals(size, sizeOf(again, "Screens list"));
    }

    @Test
    public void savedSourceCodeDialogClosesOnClose() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
        acr.browser.lightning.activity.MainActivity browser = openBrowser(acr.browser.lightning.activity.MainActivity.class, url);
        menu(browser, Action.VIEW_PAGE_SOURCE);
        JSInterface bridge = (JSInterface) shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).getJavascriptInterface("JSInterface");
        bridge.showHtml(url, "Source", "<html>source</html>", false);
        Intent[] started = new Intent[1];
        assertTrue(waitFor(5000, () -> (started[0] = shadowOf(browser).getNextStartedActivity()) != null));
        TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, started[0]).setup().get();

        shadowOf(viewer).clickMenuItem(R.id.save);
        File folder = new File(app.getFilesDir(), "source");
        assertTrue(folder.mkdirs());
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", folder.getPath()));
        assertTrue(waitFor(5000, () -> folder.listFiles().length == 1 && ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        MaterialDialog saved = shown();
        saved.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(saved.isShowing());
    }
}
