/*
 * Runs a BackgroundTask with no result while a modal "please wait" MaterialDialog is on screen;
 * the constructor builds the dialog and shows it immediately. The cleanup, error and post-execute
 * hooks each dismiss the dialog. Cancellation goes through the optional Cancel button and
 * onCancelled2, because onCancelled is final and empty.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import idm.internet.download.manager.adm.lite.R;

public abstract class DialogTask extends BackgroundTask<Void> {
	private final android.app.Activity mActivity;
	private final MaterialDialog dialog;
	private boolean enableErrorToast = true;

	public DialogTask(android.app.Activity activity) {
		this(activity, false, -1);
	}

	public DialogTask(android.app.Activity activity, boolean cancelable) {
		this(activity, cancelable, -1);
	}

	public DialogTask(android.app.Activity activity, boolean cancelable, int steps) {
		this(activity, cancelable, steps, activity.getString(R.string.working));
	}

	public DialogTask(final android.app.Activity activity, boolean cancelable, int steps, CharSequence message) {
		mActivity = activity;
		// The dialog ignores back and outside taps, so Cancel is the only way to close it early. A
		// negative steps value gives an indeterminate bar with max 0; steps 10 gives a determinate
		// bar with max 10 and min/max shown.
		MaterialDialog.Builder b = new MaterialDialog.Builder(activity)
			.cancelable(false).canceledOnTouchOutside(false)
			.progress(steps < 0, Math.max(steps, 0), steps >= 0)
			.content(message).title(activity.getString(R.string.please_wait));

		if (cancelable) {
			b
				.negativeText(activity.getString(R.string.action_cancel))
				.onNegative((materialDialog, dialogAction) -> {
					// Signals cancellation first, then onCancelled2 dismisses the dialog;
					// subclasses that override onCancelled2 should keep the dismiss.
					cancel();
					onCancelled2();
				});
		}

		dialog = b.show();


	}

	private void dismiss() {
		// Any Throwable from dismiss is swallowed, so the callbacks that call this cannot fail
		// here.
		try {
			dialog.dismiss();
		} catch (Throwable ignore) {
		}
	}

	public MaterialDialog getDialog() {
		return dialog;
	}

	public void onCancelled2() {
		dismiss();
	}

	@Override
	public final void onCancelled(Void result, Throwable cause) {
	}

	@Override
	public void onCleanup() {
		dismiss();
	}

	@Override
	public void onError(Throwable t) {
		if (enableErrorToast) {
			final CharSequence s;
			if (t != null) {
				// This can be null when the throwable carries no message.
				s = t.getMessage();
			} else {
				s = mActivity.getString(R.string.some_error_occurred);
			}
			DownloadUtils.showToast(mActivity, s);
		}
		dismiss();
	}

	@Override
	public void onPostExecute(Void result) {
		dismiss();
	}

	public void setDialogTitle(final CharSequence title) {
		if (dialog != null) {
			// The title change is posted to the UI thread, so this may be called from any thread.
			mActivity.runOnUiThread(() -> dialog.setTitle(title));
		}
	}

	public DialogTask setEnableErrorToast(boolean enableErrorToast) {
		this.enableErrorToast = enableErrorToast;
		return this;
	}
}
