package acr.browser.lightning.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Before Android 7 the input method manager keeps the view that is to be served next, which can
 * hold a destroyed activity alive; this lets go of it when it belongs to that activity.
 */
public class MemoryLeakUtils {

    private static Method finishInputLocked;

    public static void clearNextServedView(Activity activity, Application application) {
        // From Android 7 on nothing is done. A null activity or application also ends the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || activity == null || application == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Any failure, such as a member missing from this device's framework, is swallowed, and
        // the call then does nothing.
        try {
            // The method is looked up once and kept, but the field is looked up on every call.
            if (finishInputLocked == null) {
                finishInputLocked = InputMethodManager.class.getDeclaredMethod("finishInputLocked");
                finishInputLocked.setAccessible(true);
            }
            Field nextServedView = InputMethodManager.class.getDeclaredField("mNextServedView");
            nextServedView.setAccessible(true);
            Object view = nextServedView.get(imm);
            // Input is finished only for a view whose context is this very activity, so views of
            // other windows keep their input.
            if (view instanceof View && ((View) view).getContext() == activity) {
                finishInputLocked.invoke(imm);
            }
        } catch (Throwable ignored) {
        }
    }
}
