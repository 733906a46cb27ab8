package idm.internet.download.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start runner (Robolectric is the app's host here). Starts the manifest's MAIN/LAUNCHER
 * activity, or the intent given by system properties, brings it to resumed and writes what the
 * screen shows to target/launch/ (view tree as text, and a PNG).
 *
 * mvn -B -ntp test -Dtest=Launch [-Dlaunch.component=pkg.Class] [-Dlaunch.action=A]
 *     [-Dlaunch.data=URI] [-Dlaunch.extras=key=value,key=value]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent();
        String component = System.getProperty("launch.component", "");
        if (!component.isEmpty()) {
            // launch.component is only the class name; the package is always the app's own.
            intent.setComponent(new ComponentName(pkg, component));
        } else {
            // Without launch.component, the first activity queryIntentActivities returns for
            // MAIN/LAUNCHER in this package is started. The query's order decides which one when
            // several match.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
            intent.setComponent(new ComponentName(pkg, found.get(0).activityInfo.name));
            // MAIN is set as a launcher would set it; a non-empty launch.action below replaces it.
            intent.setAction(Intent.ACTION_MAIN);
        }
        String action = System.getProperty("launch.action", "");
        if (!action.isEmpty()) intent.setAction(action);
        String data = System.getProperty("launch.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        // Pairs are split on ',' and each pair at its first '=', so a value may contain '=' but
        // not ','. A pair with no key, such as the single "" from an unset property, is skipped.
        // Every extra is put as a String.
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work the startup posted to the main looper, so the dump shows the screen after
        // it rather than mid-start.
        ShadowLooper.idleMainLooper();

        File out = new File("target/launch");
        out.mkdirs();
        String name = type.getSimpleName();
        // A dialog the screen shows on top (the add-download screen opens as one) is written too.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is written; a dismissed latest dialog is left out.
        boolean showing = dialog != null && dialog.isShowing();
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            // "resumed" here is only !isFinishing(), not a lifecycle query.
            w.println(type.getName() + " resumed=" + !activity.isFinishing());
            dump(activity.getWindow().getDecorView(), "", w);
            if (showing) {
                w.println("dialog " + dialog.getClass().getName());
                dump(dialog.getWindow().getDecorView(), "", w);
            }
        }
        draw(activity.getWindow().getDecorView(), new File(out, name + ".png"));
        if (showing) {
            draw(dialog.getWindow().getDecorView(), new File(out, name + "-dialog.png"));
        }
        System.out.println("Launch: " + type.getName() + " -> " + new File(out, name + ".png").getAbsolutePath());
    }

    private static void draw(View root, File file) throws Exception {
        // A fixed 1080x1920 frame is used whatever the device config is. measure and layout must
        // run before draw, or the views may draw at zero size.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream f = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    private static void dump(View v, String indent, PrintWriter w) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry (for example generated ones) throw here, and the raw
                // number is written instead.
                line.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(v.getId());
            }
        }
        if (v.getVisibility() != View.VISIBLE) line.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        w.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of nesting indents by two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", w);
        }
    }
}
