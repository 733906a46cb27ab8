/*
 * Shows download progress as floating system overlay windows: one view per download, keyed by the
 * download's key, or a single combined view that replaces them. The public post methods only queue
 * work on the main-thread Handler, and the private show, dismiss and refresh methods then add,
 * update or remove views through the WindowManager. The insertion-ordered views map is the shared
 * state, guarded by synchronizing on the map itself, and its order sets the stacking order: each
 * view sits at the configured Y plus the heights of the views before it. Settings are read again
 * on every call, and the foreground flag makes the show methods hide views instead of updating
 * them.
 */
package app.download;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.ProgressView;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OverlayNotifier
{
	/**
	 * Used for settings lookups, the WindowManager and LayoutInflater system services, and the
	 * foreground broadcast.
	 */
	public final Context context;
	/**
	 * Snapshot of the combined-overlay setting; refreshOverlays compares it with the current
	 * setting to detect a change, and dismissOverlay uses it to decide whether the combined view
	 * goes too.
	 */
	public boolean combinedMode = false;
	/**
	 * Volatile because it can be set from the broadcast receiver callback or any caller of
	 * setForeground, and it is read by the show methods on the main thread.
	 */
	public volatile boolean foreground = false;
	/**
	 * Maps a download key, or the combined id, to its overlay view. Insertion order decides the
	 * vertical stacking, so the first-added view sits at the configured Y. Every access that
	 * changes the map synchronizes on it.
	 */
	public final LinkedHashMap<String,View> views;
	/**
	 * Bound to the main looper so that all WindowManager and view calls from the post methods run
	 * on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Must stay equal to the literal used in showCombinedOverlay, dismissOverlay and
	 * showDownloadOverlay. The combined view is stored under this field but looked up and removed
	 * by that literal.
	 */
	public final String combinedId = "COMBINED_NOTIFICATION_ID";

	public OverlayNotifier(Context context)
	{
		this.views = new LinkedHashMap<>();
		this.context = context;
		// Read only here and in refreshOverlays, so a settings change takes effect through
		// postRefresh.
		this.combinedMode = DownloadUtils.getSettings(this.context).isCombinedOverlay();

		// ask whether the app is in the foreground; a positive answer hides the overlay notifications
		try
		{
			// Ordered broadcast with the initial result RESULT_CANCELED. The final receiver below
			// sees RESULT_OK only if some earlier receiver changed the result code. If no receiver
			// does, foreground stays false and overlays are shown.
			this.context.sendOrderedBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND"), null, new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context c, Intent i)
				{
					try
					{
						// Any result other than RESULT_OK leaves the flag untouched.
						if (getResultCode() != Activity.RESULT_OK) return;
						
						// the app is in the foreground
						setForeground(true);
					}
					catch (Exception pr)
					{
					}
				}
			}, null, Activity.RESULT_CANCELED, null, null);
		}
		catch (Throwable er) {};
	}
	
	/**
	 * Reflects the last value set; there is no automatic reset when the app leaves the foreground.
	 */
	public boolean isForeground()
	{
		return this.foreground;	
	}

	/**
	 * true makes later show calls hide every view with GONE instead of updating it. Setting it
	 * back to false restores nothing by itself; each view becomes visible again on its next
	 * update, which sets it VISIBLE.
	 */
	public void setForeground(boolean value)
	{
		this.foreground = value;
	}
	
	/**
	 * Queues clearOverlays on the main thread; failures while posting are swallowed.
	 */
	public void postClear()
	{
		try
		{
			final OverlayNotifier instance = this;
			this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						instance.clearOverlays();
					}
				});
		}
		catch (Throwable er) {};
	}

	/**
	 * The DownloadInfo is read when the runnable runs, not when it is posted, so the overlay shows
	 * whatever state it holds at that moment.
	 */
	public void postDownload(final DownloadInfo info)
	{
		try
		{
			final OverlayNotifier instance = this;
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					instance.showDownloadOverlay(info);
				}
			});
		}
		catch (Throwable er) {};
	}
	
	/**
	 * Title and progress are captured at call time and applied to the single combined view on the
	 * main thread.
	 */
	public void postCombined(final CharSequence title, final float progress)
	{
		try
		{
			final OverlayNotifier instance = this;
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					instance.showCombinedOverlay(title, progress);
				}
			});
		}
		catch (Throwable er) {};
	}
	
	/**
	 * Used after overlay settings change, so existing views pick up new colors, sizes, positions
	 * and the combined mode.
	 */
	public void postRefresh()
	{
		try
		{
			final OverlayNotifier instance = this;
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					instance.refreshOverlays();
				}
			});
		}
		catch (Throwable er) {};
	}
	
	/**
	 * The id is copied into a final local so the anonymous Runnable can capture it.
	 */
	public void postDismiss(String id)
	{
		try
		{
			final OverlayNotifier instance = this;
			final String ID = id;
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					instance.dismissOverlay(ID);
				}
			});
		}
		catch (Throwable er) {};
	}
	
	/**
	 * Removing the combined view in combined mode means the next postCombined call inflates and
	 * adds it again at the configured position.
	 */
	private void dismissOverlay(String id)
	{
		try
		{
			// in combined mode the combined notification goes as well
			this.removeOverlay(id); if (this.combinedMode) this.removeOverlay("COMBINED_NOTIFICATION_ID");
		}	catch (Throwable err) {};
	}

	/**
	 * If the combined setting changed, it only stores the new mode and clears all views; the next
	 * show call rebuilds them in the new mode. Otherwise it detaches every view, reapplies the
	 * current style settings, and re-adds the views in map order with fresh layout params.
	 */
	private void refreshOverlays()
	{
		try
		{
			synchronized (this.views)
			{
				if (this.combinedMode != DownloadUtils.getSettings(this.context).isCombinedOverlay())
				{
					// first reset the mode
					this.combinedMode = DownloadUtils.getSettings(this.context).isCombinedOverlay();
					
					 // then reset views
					this.clearOverlays();
					
					// end function
					return;
				}
				
				// With no views there is nothing to restyle or restack.
				if (this.views.size() > 0)
				{
					final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

					for (Map.Entry<String,View> entry : this.views.entrySet())
					{
						try
						{
							// A failed removal, for example of a view that is not attached, is
							// ignored so the remaining views are still processed.
							wm.removeView(entry.getValue());
						}	catch (Throwable e) {};
					}

					final int overlayWidth = DownloadUtils.getSettings(this.context).getOverlayWidth();
					// A width equal to the screen width in pixels is treated as full width:
					// MATCH_PARENT is used and params.width is left unset.
					final boolean fullscreen = 
						(
								overlayWidth
								==
								DownloadUtils.getDisplayMetrics(this.context).widthPixels
						)
					;
					final int overlayHeight = DownloadUtils.getSettings(this.context).getOverlayHeight(),
						overlayX = DownloadUtils.getSettings(this.context).getOverlayX();
					int overlayY = DownloadUtils.getSettings(this.context).getOverlayY();

					// A stored value of 1 means bottom for the vertical position and right for the
					// horizontal one; any other value means top or left.
					final boolean Bottom = 1 == DownloadUtils.getSettings(this.context).getOverlayVerticalPosition(),
						Right = 1 == DownloadUtils.getSettings(this.context).getOverlayHorizontalPosition()
					;

					final int backgroundColor = DownloadUtils.getSettings(this.context).getOverlayBackgroundColor(), progressColor = DownloadUtils.getSettings(this.context).getOverlayProgressColor();
					final int textColor = DownloadUtils.getSettings(this.context).getOverlayTextColor(), textSize = DownloadUtils.getSettings(this.context).getOverlayTextSize();
					final List<Integer> listInfo = DownloadUtils.getSettings(this.context).getOverlayInfoItems();

					// apply the current settings and add each view again
					for (Map.Entry<String,View> entry : this.views.entrySet())
					{
						TextView title = (TextView) entry.getValue().findViewById(R.id.filename);
						TextView information = (TextView) entry.getValue().findViewById(R.id.information);
						ProgressView progressview = (ProgressView) entry.getValue().findViewById(R.id.progressView);

						// properties of progressview
						progressview.setBackgroundColor(backgroundColor);
						progressview.setProgressColor(progressColor);

						// properties of information views
						title.setTextColor(textColor);
						information.setTextColor(textColor);
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
						information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
						// Item 0 controls the file name line.
						if (listInfo.contains(0)) title.setVisibility(View.VISIBLE); else title.setVisibility(View.GONE);
						// Items 1, 2 and 3 all feed the information line, so it stays visible if
						// any of them is selected. Here it does not check whether the built text
						// is empty, unlike the show methods.
						if (listInfo.contains(1) || listInfo.contains(2) || listInfo.contains(3)) information.setVisibility(View.VISIBLE); else information.setVisibility(View.GONE);

						// TYPE_PHONE before API 26 and TYPE_APPLICATION_OVERLAY from 26 on. The
						// not-focusable and not-touchable flags let touches and key input pass
						// through to whatever is underneath.
						WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							fullscreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
							PixelFormat.TRANSLUCENT);
							params.x = overlayX;
							params.y = overlayY;
							// Offsets are measured from the gravity edge, so with bottom gravity
							// increasing Y stacks views upward from the bottom.
							if (!fullscreen) params.width = overlayWidth;
							params.height = overlayHeight;

							// gravity
							if (Bottom && Right) params.gravity = Gravity.BOTTOM | Gravity.END;
							else if (Bottom) params.gravity = Gravity.BOTTOM | Gravity.START;
							else if (Right) params.gravity = Gravity.TOP | Gravity.END;
							else params.gravity = Gravity.TOP | Gravity.START;

							// add the view
							wm.addView(entry.getValue(), params);

							// calculate y position
							if (entry.getValue().getHeight() > overlayHeight) overlayY += entry.getValue().getHeight(); else overlayY += overlayHeight;
					}
				}

			}
		}
		catch (Throwable ewerq) {};
	}
	
	/**
	 * Does nothing for an unknown id. Otherwise it detaches the view, drops it from the map, and
	 * restacks the rest so the gap closes. For example, with a configured Y of 100, a height of 60
	 * and three views, removing the first moves the others from 160 and 220 to 100 and 160. Only
	 * layout changes; colors and text are left as they were.
	 */
	public final void removeOverlay(String id)
	{
		try
		{
			View view = null; 
			
			synchronized (this.views)
			{
				if (this.views.containsKey(id))
				{
					// first get the view to remove
					view = this.views.get(id);

					// and then remove it from the window manager
					final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
					// Removed from the WindowManager before the map entry goes, while the
					// reference is still at hand.
					wm.removeView(view);
					
					// now remove it from the map
					this.views.remove(id);
					
					// reposition the remaining views
					if (this.views.size() > 0)
					{
						// Settings are read again, so the restack also applies any new position or
						// size settings.
						final int overlayWidth = DownloadUtils.getSettings(this.context).getOverlayWidth();
						final boolean fullscreen = 
							(
								overlayWidth
								==
								DownloadUtils.getDisplayMetrics(this.context).widthPixels
							)
						;
						final int overlayHeight = DownloadUtils.getSettings(this.context).getOverlayHeight(),
							overlayX = DownloadUtils.getSettings(this.context).getOverlayX();
						int overlayY = DownloadUtils.getSettings(this.context).getOverlayY();

						final boolean Bottom = 1 == DownloadUtils.getSettings(this.context).getOverlayVerticalPosition(),
							Right = 1 == DownloadUtils.getSettings(this.context).getOverlayHorizontalPosition()
						;

						// just remove them all again and re add
						for (Map.Entry<String,View> entry : this.views.entrySet())
						{
							// Each remaining view is detached and re-added because the y offset
							// can only change through new layout params here.
							wm.removeView(entry.getValue());
							WindowManager.LayoutParams params = new WindowManager.LayoutParams(
								fullscreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
								params.x = overlayX;
								params.y = overlayY;
								if (!fullscreen) params.width = overlayWidth;
								params.height = overlayHeight;

								// gravity
								if (Bottom && Right) params.gravity = Gravity.BOTTOM | Gravity.END;
								else if (Bottom) params.gravity = Gravity.BOTTOM | Gravity.START;
								else if (Right) params.gravity = Gravity.TOP | Gravity.END;
								else params.gravity = Gravity.TOP | Gravity.START;

								// add the view
								wm.addView(entry.getValue(), params);

								// position of the view
								if (entry.getValue().getHeight() > overlayHeight) overlayY += entry.getValue().getHeight();
								else overlayY += overlayHeight;
						}
					}
				}
			}
		}
		catch (Throwable er) {};
	}
	
	/**
	 * Removes every view and empties the map, whether or not the removals succeed.
	 */
	public final void clearOverlays()
	{
		final Context context = this.context;

		try
		{
			// remove every overlay from the screen
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			synchronized (this.views)
			{
				for (Map.Entry<String,View> entry : this.views.entrySet())
				{
					try
					{
						// A view that fails to detach is still dropped from the map by the clear
						// that follows.
						wm.removeView(entry.getValue());
					}
					catch (Throwable e) {}
				}
				// after removing all the views
				this.views.clear();
			}
		}	catch (Throwable er) {};
	}

	/**
	 * Runs on the main thread. If overlays are disabled it removes everything. In the foreground
	 * it hides views. Otherwise it removes every per-download view and then updates the combined
	 * view, or creates it if absent.
	 */
	private void showCombinedOverlay(final CharSequence filename, final float progress)
	{
		try
		{
			// Fetched up front because both the disabled path and the create path need it.
			final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

			// if Overlay Notifications are not enabled?
			if (!(DownloadUtils.getSettings(this.context).isOverlayNotificationEnabled(this.context))) 
			{
				// A disabled setting tears down all views, not just the combined one.
				synchronized (this.views)
				{
					for (Map.Entry<String,View> entry : this.views.entrySet())
					{
						try
						{
							wm.removeView(entry.getValue());
						}	catch (Throwable e) {};
					}
					this.views.clear();
				}
				return;
			}

			// overlay notifications enabled but the app is in the foreground?
			if (this.foreground)
			{
				// hide the notifications while the app is in the foreground
				synchronized (this.views)
				{
					// Views are hidden rather than removed, so they can be shown again in place by
					// the next update.
					if (this.views.size() > 0)
					{
						for (Map.Entry<String,View> entry : this.views.entrySet())
						{
							try
							{
								entry.getValue().setVisibility(View.GONE);
							}	catch (Throwable e) {};
						}
					}
				}
				return;
			}

			// you need to remove all the notifications except the combined one
			for (String key : new ArrayList<>(this.views.keySet()))
			{
				// Iterates a copy of the keys because removeOverlay deletes entries from the map
				// while looping.
				if (!key.equals("COMBINED_NOTIFICATION_ID"))
				{
					this.removeOverlay(key);
				}
			}
			
			// An existing combined view only gets new text and progress; its style and position
			// stay until a refresh.
			if (this.views.containsKey("COMBINED_NOTIFICATION_ID"))
			{
				// if combined notification is already added you need to update just the content
				View view = this.views.get("COMBINED_NOTIFICATION_ID");
				// Undoes a GONE set while the app was in the foreground.
				view.setVisibility(View.VISIBLE);
				TextView title = (TextView) view.findViewById(R.id.filename);
				TextView information = (TextView) view.findViewById(R.id.information);
				ProgressView progressview = (ProgressView) view.findViewById(R.id.progressView);

				// The combined view shows only the title and progress bar, whatever info items are
				// selected.
				information.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
				title.setText(filename);
				progressview.setProgressPercent(progress);
			}
			else
			{
				// After the loop above removed the other views, the combined view is alone, so it
				// goes at the configured Y without adding up any heights.
				final int overlayWidth = DownloadUtils.getSettings(this.context).getOverlayWidth();
				final boolean fullscreen = 
					(
						overlayWidth
						==
						DownloadUtils.getDisplayMetrics(this.context).widthPixels
					)
				;
				final int overlayHeight = DownloadUtils.getSettings(this.context).getOverlayHeight(),
					overlayX = DownloadUtils.getSettings(this.context).getOverlayX(),
					overlayY = DownloadUtils.getSettings(this.context).getOverlayY()
				;

				final boolean Bottom = 1 == DownloadUtils.getSettings(this.context).getOverlayVerticalPosition(),
					Right = 1 == DownloadUtils.getSettings(this.context).getOverlayHorizontalPosition()
				;

				final int backgroundColor = DownloadUtils.getSettings(this.context).getOverlayBackgroundColor(), progressColor = DownloadUtils.getSettings(this.context).getOverlayProgressColor();
				final int textColor = DownloadUtils.getSettings(this.context).getOverlayTextColor(), textSize = DownloadUtils.getSettings(this.context).getOverlayTextSize();

				// user wants to show the overlay notifications
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.overlay_notification, null);
				TextView title = (TextView) view.findViewById(R.id.filename);
				TextView information = (TextView) view.findViewById(R.id.information);
				ProgressView progressview = (ProgressView) view.findViewById(R.id.progressView);

				// properties of progressview
				progressview.setBackgroundColor(backgroundColor);
				progressview.setProgressColor(progressColor);

				// properties of information views
				title.setTextColor(textColor);
				information.setTextColor(textColor);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				information.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
				title.setText(filename);
				progressview.setNumPart(1); // set to 1 to remove the gaps
				progressview.setProgressPercent(progress);

				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					fullscreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
					params.x = overlayX;
					params.y = overlayY;
					if (!fullscreen) params.width = overlayWidth;
					params.height = overlayHeight;

					// gravity
					if (Bottom && Right) params.gravity = Gravity.BOTTOM | Gravity.END;
					else if (Bottom) params.gravity = Gravity.BOTTOM | Gravity.START;
					else if (Right) params.gravity = Gravity.TOP | Gravity.END;
					else params.gravity = Gravity.TOP | Gravity.START;

					// add the view
					wm.addView(view, params);

					// register the view
					synchronized (this.views)
					{
						// Stored after addView succeeds; if addView throws, the catch below leaves
						// the map without the entry.
						this.views.put(this.combinedId, view);
					}
			}
		}
		catch (Throwable er) {};
	}

	/**
	 * Runs on the main thread. It handles the disabled and foreground cases as showCombinedOverlay
	 * does, removes the combined view, and then either updates this download's existing view or
	 * creates a new one stacked below the others.
	 */
	private void showDownloadOverlay(final DownloadInfo info)
	{
		try
		{
			final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

			// if Overlay Notifications are not enabled?
			if (!(DownloadUtils.getSettings(this.context).isOverlayNotificationEnabled(this.context)))
			{
				synchronized (this.views)
				{
					for (Map.Entry<String,View> entry : this.views.entrySet())
					{
						try
						{
							wm.removeView(entry.getValue());
						}	catch (Throwable e) {};
					}
					this.views.clear();
				}
				return;
			}

			// overlay notifications enabled but the app is in the foreground?
			if (this.foreground)
			{
				// hide the notifications while the app is in the foreground
				synchronized (this.views)
				{
					if (this.views.size() > 0)
					{
						for (Map.Entry<String,View> entry : this.views.entrySet())
						{
							try
							{
								entry.getValue().setVisibility(View.GONE);
							}	catch (Throwable e) {};
						}
					}
				}
				return;
			}

			// a single download notification replaces the combined one
			this.removeOverlay("COMBINED_NOTIFICATION_ID");

			// other wise show the notification
			if (this.views.containsKey(info.getKey()))
			{
				// if notification is already added you need to update just the content
				View view = this.views.get(info.getKey());
				// Undoes a GONE set while the app was in the foreground.
				view.setVisibility(View.VISIBLE);
				TextView title = (TextView) view.findViewById(R.id.filename);
				TextView information = (TextView) view.findViewById(R.id.information);
				ProgressView progressview = (ProgressView) view.findViewById(R.id.progressView);

				// items to show in the notification
				final List<Integer> listInfo = DownloadUtils.getSettings(this.context).getOverlayInfoItems();

				// The info items are reread on each update, so changing them in the settings
				// affects existing views.
				if (listInfo.contains(0))
				{
					title.setVisibility(View.VISIBLE);
					title.setText(info.getFileName());
				}
				else title.setVisibility(View.GONE);
				// When the built text is empty, for example when only item 3 is selected and no
				// remaining time is available, the information line is hidden.
				String Text = this.buildText(info, listInfo);
				if (!(DownloadUtils.isEmpty(Text)))
				{
					information.setVisibility(View.VISIBLE);
					information.setText(Text);
				}
				else information.setVisibility(View.GONE);
				progressview.setProgressPercent(info.getProgress());
			}
			else
			{
				// The new view's y is the configured Y plus, for each existing view, the larger of
				// its measured height and the configured height. For example, with Y 100, height
				// 60 and existing views measured at 80 and 0, the sum is 100 + 80 + 60 = 240.
				final int overlayWidth = DownloadUtils.getSettings(this.context).getOverlayWidth();
				final boolean fullscreen = 
					(
						overlayWidth
						==
						DownloadUtils.getDisplayMetrics(this.context).widthPixels
					)
				;
				final int overlayHeight = DownloadUtils.getSettings(this.context).getOverlayHeight(),
					overlayX = DownloadUtils.getSettings(this.context).getOverlayX();
				int overlayY = DownloadUtils.getSettings(this.context).getOverlayY();

				if (this.views.size() > 0)
				{
					for (Map.Entry<String,View> entry : this.views.entrySet())
					{
						// A view not yet laid out reports a height of 0, so the configured height
						// is used for it instead.
						if (entry.getValue().getHeight() > overlayHeight)
						{
							overlayY += entry.getValue().getHeight();
						}
						else overlayY += overlayHeight;
					}
				}

				final boolean Bottom = 1 == DownloadUtils.getSettings(this.context).getOverlayVerticalPosition(),Right = 1 == DownloadUtils.getSettings(this.context).getOverlayHorizontalPosition();

				// user wants to show the overlay notifications
				final int backgroundColor = DownloadUtils.getSettings(this.context).getOverlayBackgroundColor(), progressColor = DownloadUtils.getSettings(this.context).getOverlayProgressColor();
				final int textColor = DownloadUtils.getSettings(this.context).getOverlayTextColor(), textSize = DownloadUtils.getSettings(this.context).getOverlayTextSize();

				// items to show in the notification
				final List<Integer> listInfo = DownloadUtils.getSettings(this.context).getOverlayInfoItems();

				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null root because the view is attached through the WindowManager
				// rather than a parent layout.
				View view = inflater.inflate(R.layout.overlay_notification, null);
				TextView title = (TextView) view.findViewById(R.id.filename);
				TextView information = (TextView) view.findViewById(R.id.information);
				ProgressView progressview = (ProgressView) view.findViewById(R.id.progressView);

				// properties of progressview
				progressview.setBackgroundColor(backgroundColor);
				progressview.setProgressColor(progressColor);

				// properties of information views
				title.setTextColor(textColor);
				information.setTextColor(textColor);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				if (listInfo.contains(0))
				{
					title.setVisibility(View.VISIBLE);
					title.setText(info.getFileName());
				}
				else title.setVisibility(View.GONE);
				String Text = this.buildText(info, listInfo);
				if (!(DownloadUtils.isEmpty(Text)))
				{
					information.setVisibility(View.VISIBLE);
					information.setText(Text);
				}
				else information.setVisibility(View.GONE);
				
				progressview.setNumPart(1); // set it to one to disable the progress view blocks
				progressview.setProgressPercent(info.getProgress());

				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					fullscreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
					params.x = overlayX;
					params.y = overlayY;
					if (!fullscreen) params.width = overlayWidth;
					params.height = overlayHeight;

					// gravity
					if (Bottom && Right) params.gravity = Gravity.BOTTOM | Gravity.END;
					else if (Bottom) params.gravity = Gravity.BOTTOM | Gravity.START;
					else if (Right) params.gravity = Gravity.TOP | Gravity.END;
					else params.gravity = Gravity.TOP | Gravity.START;

					// add the view
					wm.addView(view, params);

					// register the view
					synchronized (this.views)
					{
						// Registered after it is added, so the next call for the same key takes
						// the update path.
						this.views.put(info.getKey(), view);
					}
			}
		}
		catch (Throwable er) {};
	}
		
	/**
	 * Joins the selected information items 1, 2 and 3, in that order, with " | " between them,
	 * adding a separator only when something is already in the builder. Item 0 is not handled
	 * here. For example, items 2 and 3 with an empty remaining-time text give just the status
	 * description.
	 */
	public final String buildText(DownloadInfo info, List<Integer> listInfo)
	{
		StringBuilder builder = new StringBuilder();
		
		// joins the selected items (1, 2, 3) with " | "
		if (listInfo.contains(1))
		{
			// The progress text is appended even if it is empty. A later item then gets no
			// separator, because the builder length is still zero.
			builder.append(info.getProgressText(this.context));
		}
		
		if (listInfo.contains(2))
		{
			if (builder.length() > 0) builder.append(" | ");
			// Status text obtained with the flags true and false; its content comes from
			// DownloadInfo.
			builder.append(info.getStatusDescription(this.context, true, false));
		}
		
		// item 3 is skipped when empty
		if (listInfo.contains(3))
		{
			// Only this item is checked for emptiness before it is joined.
			String errorString = info.getRemainingTimeText(this.context);
			if (!(DownloadUtils.isEmpty(errorString)))
			{
				if (builder.length() > 0) builder.append(" | ");
				builder.append(errorString);
			}
		}
		
		// Trimmed so stray whitespace from the pieces does not make the caller see a non-empty
		// text.
		return builder.toString().trim();
	}
}
