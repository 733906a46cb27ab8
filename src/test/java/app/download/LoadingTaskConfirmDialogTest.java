package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * LoadingTask.execute(content, title, positive, negative) asks through a material dialog before it
 * runs: the task runs only from the dialog's positive button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTaskConfirmDialogTest {

    /**
     * A bare host for LoadingTask; it has no fragment and no elevated anchor, so both return null.
     */
    public static class HostActivity extends AppCompatActivity implements TaskHost {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the window AppCompat builds already uses
            // it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void close() {
            finish();
        }

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public View getAnchorView() {
            return findViewById(android.R.id.content);
        }

        @Override
        public View getDecorView() {
            return getWindow().getDecorView();
        }

        @Override
        public View getElevatedAnchorView() {
            return null;
        }

        @Override
        public Fragment getFragment() {
            return null;
        }

        @Override
        public boolean isActivityDestroyed() {
            return isDestroyed();
        }

        @Override
        public boolean isDarkTheme() {
            return false;
        }

        @Override
        public void setDisableBackPress(boolean disable) {
        }
    }

    private static final class CountingTask extends LoadingTask<String> {
        /**
         * A latch, since doInBackground counts down on a worker thread while the test waits on its
         * own.
         */
        final CountDownLatch ran = new CountDownLatch(1);
        final AtomicReference<String> delivered = new AtomicReference<>();

        CountingTask(TaskHost host) {
            super(host);
        }

        @Override
        public String doInBackground() {
            ran.countDown();
            return "done";
        }

        @Override
        public void onSuccess2(String result) {
            delivered.set(result);
        }
    }

    private static MaterialDialog shownDialog() {
        // The dialog is posted to the main looper, so it only shows after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue("a material dialog is shown", latest instanceof MaterialDialog && latest.isShowing());
        return (MaterialDialog) latest;
    }

    @Test
    public void positiveButtonRunsTheTaskAndDeliversItsResult() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        CountingTask task = new CountingTask(host);

        task.execute("Delete all records?", "Confirm", "Yes", "No");
        MaterialDialog dialog = shownDialog();
        assertEquals("Confirm", dialog.getTitleView().getText().toString());
        assertEquals("Delete all records?", dialog.getContentView().getText().toString());
        // A count still at 1 means doInBackground has not run while the dialog waits.
        assertEquals("the task waits for the answer", 1, task.ran.getCount());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue("the task ran after the positive button", task.ran.await(5, TimeUnit.SECONDS));
        // onSuccess2 arrives through the main looper, so the loop keeps idling it: 250 × 20 ms is
        // about 5 s.
        for (int i = 0; i < 250 && task.delivered.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("done", task.delivered.get());
        assertFalse("the dialog closes on the answer", dialog.isShowing());
    }

    @Test
    public void negativeButtonLeavesTheTaskUnrun() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        CountingTask task = new CountingTask(host);

        task.execute("Delete all records?", "Confirm", "Yes", "No");
        shownDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A run from the negative button would have had 200 ms to count down.
        assertFalse(task.ran.await(200, TimeUnit.MILLISECONDS));
        assertNull(task.delivered.get());
    }
}
