package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import idm.internet.download.manager.adm.lite.R;

/**
 * The app's resources as the code uses them: every layout of src/main/res inflates in the app's
 * AppCompat theme, every menu inflates, and resource ids that the code holds as numbers keep
 * their values (res/values/public.xml). A plain Application hosts them, so that resources are
 * checked apart from the app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    private static Context themed() {
        // Layouts are inflated in the app's theme, so the AppCompat widgets and theme attributes
        // they use resolve as in the app.
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    /** R.layout also lists the libraries' layouts; the app's own are the files under src/main/res. */
    private static boolean appOwned(String folder, String name) {
        // The path is relative to the working directory. Run from elsewhere, nothing matches and
        // the "no layouts found" check fails.
        return new File("src/main/res/" + folder + "/" + name + ".xml").isFile();
    }

    private static String cause(Throwable e) {
        Throwable c = e;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c.getClass().getSimpleName() + ": " + c.getMessage();
    }

    /**
     * True when inflating failed only because a view class is a first-commit file that the build
     * does not compile yet (listed in pom.xml's excludes); such a layout is checked once it is in.
     */
    private static boolean waitsOnExcludedClass(Throwable e) throws Exception {
        // Only the first ClassNotFoundException in the chain decides. A message "a.b.C" is looked
        // up as "<exclude>a/b/C.java</exclude>".
        for (Throwable c = e; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof ClassNotFoundException && c.getMessage() != null) {
                String path = c.getMessage().trim().replace('.', '/') + ".java";
                String pom = new String(java.nio.file.Files.readAllBytes(new File("pom.xml").toPath()), "UTF-8");
                return pom.contains("<exclude>" + path + "</exclude>");
            }
        }
        return false;
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = themed();
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!appOwned("layout", field.getName())) continue;
            count++;
            try {
                // A parent with attachToRoot false resolves the root's layout parameters as a real
                // parent would, without attaching.
                inflater.inflate(field.getInt(null), new FrameLayout(context), false);
            } catch (Throwable e) {
                if (!waitsOnExcludedClass(e)) failed.add(field.getName() + " (" + cause(e) + ")");
            }
        }
        assertTrue("no layouts found", count > 0);
        assertTrue(failed.size() + " of " + count + " layouts do not inflate: " + failed, failed.isEmpty());
    }

    @Test
    public void everyMenuInflates() throws Exception {
        Context context = themed();
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.menu.class.getFields()) {
            if (!appOwned("menu", field.getName())) continue;
            count++;
            try {
                // Each menu gets a fresh toolbar, so items of earlier menus do not add up.
                Toolbar toolbar = new Toolbar(context);
                toolbar.inflateMenu(field.getInt(null));
                assertTrue(field.getName() + " has no items", toolbar.getMenu().size() > 0);
            } catch (Throwable e) {
                // Menus get no exclusion check: any failure counts.
                failed.add(field.getName() + " (" + cause(e) + ")");
            }
        }
        assertTrue("no menus found", count > 0);
        assertTrue(failed.size() + " of " + count + " menus do not inflate: " + failed, failed.isEmpty());
    }

    @Test
    public void numericIdsKeepTheirValues() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // values that the code holds as numbers (androidx R$ tables): type and place in the table
        int[] ids = {2131297555, 2131296971, 2131298000, 0x7f110001, 0x7f0c0000, 0x7f120006, 0x7f020007,
                0x7f08004c, 0x7f050000, 0x7f070076, 0x7f060015};
        String[] types = {"id", "id", "id", "string", "layout", "style", "animator", "drawable", "bool", "dimen", "color"};
        for (int i = 0; i < ids.length; i++) {
            // The type is checked first, then the entry name built from type and id. The string
            // entry is expected as "hidden_string_7f110001".
            assertEquals(Integer.toHexString(ids[i]), types[i], res.getResourceTypeName(ids[i]));
            assertEquals(String.format("hidden_%s_%08x", types[i], ids[i]), res.getResourceEntryName(ids[i]));
        }
    }
}
