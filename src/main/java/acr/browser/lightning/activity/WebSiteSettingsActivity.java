/*
 * Shows and edits the stored per-site settings for one domain, which comes in the launching
 * Intent, as a searchable list where each row opens a single-choice dialog. onCreate loads a
 * WebsiteSettingsInfo or makes a new one, builds a SettingAdapter over it, and wires up the
 * use4Subdomain checkbox, the reset button and search. Every edit writes straight into that one
 * shared WebsiteSettingsInfo and sets dirty. The dirty flag decides whether finish, onDestroy and
 * the view-all action save through DownloadUtils.saveSettings. Highlight ids from the Intent pick
 * a row to scroll to and rows to flash once.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.ESearchView;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.RepresentationInfo;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.KeyValuePair;
import app.download.LoadingTask;

import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.MyToolbar;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebSiteSettingsActivity extends MyAppCompatActivity
{
	/**
	 * Request code used to start WebsiteSettingsListActivity. onActivityResult reacts only to this
	 * code and ignores the result code.
	 */
	private static final int VIEW_ALL = 1;
	/**
	 * Compared with Data.value through customValue.getKey(). It equals code 2, the last entry of
	 * the sniffer row's options {-1, 1, 0, 2}, so choosing that option shows the custom summary
	 * and opens the extension and content-type dialog.
	 */
	private static final int CUSTOM_ADDITIONAL_RESOURCE_SNIFFER_VALUE = 2;
	/**
	 * Equals code 3, the last entry of the user-agent row's options {-1, 0, 1, 2, 3}, so choosing
	 * that option opens the text-input dialog and the row shows the stored description.
	 */
	private static final int CUSTOM_USERAGENT_VALUE = 3;

	/**
	 * Mirrors isFlag0 of the current settings. It is set with setCheckedProgrammatically so that
	 * its change listener can tell code updates from user taps.
	 */
	private CheckBox use4Subdomain;
	private SettingAdapter adapter;
	private MyToolbar toolbar;
	private MyTextView noRecord;
	/**
	 * Last query passed to adapter.search. It lets the listeners skip filtering again when the
	 * text has not changed, and clear the filter when the search view expands or collapses.
	 */
	private String lastSearchString;
	/**
	 * Set by each user edit, including picking the value a row already had. It is cleared only
	 * after a save is attempted or when the settings object disappears.
	 */
	private boolean dirty = false;
	/**
	 * Ids of rows still waiting to flash. onBindViewHolder removes each id the first time its row
	 * binds, so a row flashes only once.
	 */
	private final Set<Integer> highlightSettingsIds = new HashSet<>();
	/**
	 * Copy of every requested highlight id, which is never drained. onBindViewHolder uses it to
	 * stop a leftover highlight animation on a recycled view that now shows a different row.
	 */
	private final Set<Integer> highlightSettingsIdsCopy = new HashSet<>();

	/**
	 * Collapses the search action view while the ESearchView programmatic-collapse flag is raised,
	 * so the query and expand listeners return early. Without this, the collapse listener would
	 * run adapter.search and add rows on top of the rebuild that callers do next.
	 */
	private void resetSearchSilent()
	{
		final MenuItem it = toolbar.getMenu().findItem(R.id.action_search);
		if(it != null)
		{
			final ESearchView sv = (ESearchView) it.getActionView();
			if(it.isActionViewExpanded())
			{
				sv.setProgrammaticCollapse(true);
				it.collapseActionView();
				sv.setProgrammaticCollapse(false);
			}
		}
	}

	/**
	 * When there are edits, saves synchronously and returns RESULT_OK with the settings object
	 * under "extra_return_object". Clearing dirty stops onDestroy from saving again. If the save
	 * throws, no result is set and dirty stays true, so onDestroy schedules another save.
	 */
	@Override
	public void finish()
	{
		if(dirty)
		{
			try
			{
				DownloadUtils.saveSettings(adapter.getSettingsInfo());
				dirty = false;
				setResult(RESULT_OK, new Intent().putExtra("extra_return_object", adapter.getSettingsInfo()));
			}
			catch(final Exception e)
			{
				e.printStackTrace();
			}
		}
		else setResult(RESULT_CANCELED);
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Runs on return from the list screen, where the stored entry for this title may have been
		// changed or removed. The rows are rebuilt from whatever is stored now.
		if(requestCode == VIEW_ALL)
		{
			if(adapter.settingsInfo == null)
			{
				dirty = false;
				finish();
			}
			else
			{
				// State and selected came from the launching Intent. They are read before the
				// reload and copied onto the reloaded object, so the returned result still carries
				// them.
				final int position = adapter.settingsInfo.getState();
				final boolean selected = adapter.settingsInfo.isSelected();
				// Reloads by title. A null result means no stored settings are found for this
				// title, so the screen closes without saving.
				adapter.settingsInfo = DownloadUtils.findSettings(adapter.settingsInfo.getTitle());
				if(adapter.settingsInfo == null)
				{
					dirty = false;
					finish();
				}
				else
				{
					// Collapses search silently first, because the rebuild below restores the full
					// list.
					resetSearchSilent();
					adapter.settingsInfo.setState(position);
					adapter.settingsInfo.setSelected(selected);
					use4Subdomain.setCheckedProgrammatically(adapter.settingsInfo.isFlag0());
					// Removes the old rows with a notification before init appends new ones.
					// Otherwise init would add its rows after the old ones. init also refreshes
					// originalValues.
					final int size = adapter.values.size();
					{
						adapter.values.clear();
					}
					if(size > 0) adapter.notifyItemRangeRemoved(0, size);
					adapter.init();
					adapter.notifyDataSetChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String domain = null;
		WebsiteSettingsInfo info = null;
		if(getIntent() != null)
		{
			try
			{
				// Highlight ids are optional. Any failure reading them is ignored, so the screen
				// still opens without highlights.
				final int[] intHighlights = getIntent().getIntArrayExtra("ext_highlight_keys");
				if(intHighlights != null)
					for(int e : intHighlights)
						highlightSettingsIds.add(e);
			}
			catch (Throwable ignored) {}
			// The copy is taken before any row binds, because binding drains highlightSettingsIds.
			highlightSettingsIdsCopy.clear();
			highlightSettingsIdsCopy.addAll(highlightSettingsIds);
			domain = getIntent().getStringExtra("extra_domain");
			info = DownloadUtils.loadSettings(domain, false);
		}
		// No settings object was obtained. An empty domain or a "data:" URL is rejected before any
		// view is set up, and finish then runs with dirty false, giving RESULT_CANCELED. Any other
		// domain gets a fresh settings object titled with the domain.
		if(info == null)
		{
			if(TextUtils.isEmpty(domain) || DownloadUtils.startsWith(domain, "data:"))
			{
				DownloadUtils.showError(this, getString(R.string.err_invalid_url));
				finish();
				return;
			}
			else
			{
				info = new WebsiteSettingsInfo();
				info.setTitle(domain);
			}
		}
		// Position defaults to -1 and selected to false. Both travel back to the caller inside the
		// returned settings object.
		info.setState(getIntent().getIntExtra("ext_position", -1));
		info.setSelected(getIntent().getBooleanExtra("ext_selected", false));
		setContentView(R.layout.activity_web_site_settings);
		toolbar = findViewById(R.id.toolbar);
		noRecord = findViewById(R.id.noRecord);
		noRecord.setTextColor(DownloadUtils.getSecondaryTextColor(getApplicationContext()));
		toolbar.setTitle(getString(R.string.site_settings_x, info.getTitle()));
		toolbar.setTitleTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		try
		{
			setSupportActionBar(toolbar);
		}
		catch(Exception ignored)
		{
		}
		toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					finish();
				}
				catch(Exception ignored)
				{
				}
			}
		});
		adapter = new SettingAdapter(info);
		RecyclerView listView = findViewById(R.id.list);
		// With no item animator, the bulk clear-and-insert notifications and notifyItemChanged
		// redraw rows without animation.
		listView.setItemAnimator(null);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setAdapter(adapter);
		try
		{
			// Scrolls only to the first id in HashSet iteration order, which need not be the first
			// id in the Intent array. Negative ids are skipped.
			if(highlightSettingsIds.size() > 0)
			{
				int id = highlightSettingsIds.iterator().next();
				if(id >= 0)
				{
					adapter.scrollToItemById(listView, id);
				}
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		use4Subdomain = (CheckBox) findViewById(R.id.use4Subdomain);
		use4Subdomain.setCheckedProgrammatically(info.isFlag0());
		use4Subdomain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, final boolean checked)
			{
				// Changes made with setCheckedProgrammatically are ignored here, so only a user
				// tap marks the settings dirty and updates flag0.
				if(!use4Subdomain.isCheckedProgrammatically())
				{
					dirty = true;
					adapter.setUseForSubDomain(checked);
				}
			}
		});
		findViewById(R.id.reset).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// isValid asks the settings whether any mask is set. Only then is a confirmation
				// shown. With nothing set, the reset runs at once and does not set dirty.
				if(adapter.isValid())
				{
					new MaterialDialog.Builder(WebSiteSettingsActivity.this).cancelable(false).title(R.string.confirm).content(R.string.q_reset_options).negativeText(R.string.action_no).positiveText(R.string.action_yes).onPositive((dialog, which) ->
					{
						dirty = true;
						use4Subdomain.setCheckedProgrammatically(false);
						adapter.reset();
						DownloadUtils.showMessage(WebSiteSettingsActivity.this, getString(R.string.success_action));
					}).show();
				}
				else
				{
					use4Subdomain.setCheckedProgrammatically(false);
					adapter.reset();
					DownloadUtils.showMessage(WebSiteSettingsActivity.this, getString(R.string.success_action));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_site_settings, menu);
		// Theme colors may be null. Each tint step below is skipped when its color is missing.
		final Integer iconColor = DownloadUtils.getThemeColors(getApplicationContext()).getIconColor();
		final MenuItem menuItem = menu.findItem(R.id.action_search);
		if(iconColor != null) AppUtils.tintMenuItem(menuItem, iconColor, true);
		final ESearchView searchView = (ESearchView) menuItem.getActionView();
		final EditText editText = searchView.findViewById(R.id.search_src_text);
		final Integer textColor = DownloadUtils.getThemeColors(getApplicationContext()).getTextColor();
		if(textColor != null)
		{
			DownloadUtils.tintEditText(editText, textColor);
		}
		if(iconColor != null)
			try
			{
				ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
				if(closeButton != null) closeButton.setColorFilter(iconColor);
				if(editText != null)
				{
					editText.setTextColor(iconColor);
					// The mask keeps the RGB bits and keeps at most the top alpha bit. For
					// example, 0xFF202020 becomes 0x80202020, a half-transparent hint. An alpha
					// below 0x80 becomes 0, which is fully transparent.
					editText.setHintTextColor(iconColor & 0x80ffffff);
				}
			}
			catch(Throwable ignored)
			{
			}
		// Without the inner edit text, the hint falls back to the SearchView query hint.
		if(editText != null)
		{
			editText.setHint(R.string.hint_search);
			if(iconColor == null) editText.setHintTextColor(editText.getCurrentTextColor() & 0x80ffffff);
		}
		else searchView.setQueryHint(this.getString(R.string.search_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			// Ignores text changes during a programmatic collapse. Otherwise it filters only when
			// the text differs from the last applied query, so repeated events for the same text
			// do not rebuild the list.
			public boolean onQueryTextChange(String text)
			{
				if(searchView.isProgrammaticCollapse()) return true;
				if(!DownloadUtils.isSameText(text, lastSearchString))
				{
					lastSearchString = text;
					adapter.search(lastSearchString);
				}
				return true;
			}

			// Submitting works the same as typing, so pressing enter after typing does not filter
			// a second time.
			public boolean onQueryTextSubmit(String text)
			{
				if(searchView.isProgrammaticCollapse()) return true;
				if(!DownloadUtils.isSameText(text, lastSearchString))
				{
					lastSearchString = text;
					adapter.search(lastSearchString);
				}
				return true;
			}
		});
		// Both expand and collapse clear an active filter and restore the full list. Returning
		// true lets the action view change state.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionCollapse(MenuItem p2)
			{
				if(searchView.isProgrammaticCollapse()) return true;
				if(!TextUtils.isEmpty(lastSearchString))
				{
					lastSearchString = "";
					adapter.search(lastSearchString);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem p1)
			{
				if(searchView.isProgrammaticCollapse()) return true;
				if(!TextUtils.isEmpty(lastSearchString))
				{
					lastSearchString = "";
					adapter.search(lastSearchString);
				}
				return true;
			}
		});
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Saves on the JsonHelper executor after the activity is gone. This covers a failed save
		// in finish and a destroy without finish. The runnable reads adapter.getSettingsInfo()
		// when it runs.
		if(dirty) JsonHelper.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					DownloadUtils.saveSettings(adapter.getSettingsInfo());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When there are edits, they are saved in the background before the list screen opens, so
		// that screen reads the current values. Without edits, the list opens at once. The method
		// returns true for every menu item.
		if(item.getItemId() == R.id.action_view_all)
		{
			if(dirty)
				new LoadingTask<Void>(this, false)
				{
					@Override
					public Void doInBackground() throws Throwable
					{
						// dirty is checked again on the background thread and cleared before
						// saving. A save that throws therefore leaves dirty false.
						if(dirty)
						{
							dirty = false;
							DownloadUtils.saveSettings(adapter.getSettingsInfo());
						}
						return null;
					}
	
					@Override
					public void onSuccess2(Void aVoid) throws Exception
					{
						final Intent intent = new Intent(WebSiteSettingsActivity.this, WebsiteSettingsListActivity.class);
						startActivityForResult(intent, VIEW_ALL);
					}
				}.execute();
			else
			{
				final Intent intent = new Intent(this, WebsiteSettingsListActivity.class);
				startActivityForResult(intent, VIEW_ALL);
			}
		}
		return true;
	}

	/**
	 * Adapter over one settings object. values is the visible list, which may be filtered.
	 * originalValues is the full list that init rebuilds. settingsInfo is the object every edit
	 * writes to, and onActivityResult replaces it.
	 */
	public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder>
	{
		private final List<Data> values;
		private List<Data> originalValues;
		private WebsiteSettingsInfo settingsInfo;

		public SettingAdapter(WebsiteSettingsInfo settingsInfo)
		{
			this.settingsInfo = settingsInfo;
			values = new ArrayList<>(50);
			init();
		}

		/**
		 * Appends every row in display order and reads each current value from settingsInfo. Each
		 * Data id is the key the click handler's switch uses to pick a setter, so a new row needs
		 * a matching case there. Ids do not follow display order: 41–46 come right after 1.
		 * Callers clear values first, because init only appends.
		 */
		private void init()
		{
			values.add(new Data(1, R.string.block_ads, this.settingsInfo.getFlag1()));
			// Each title is built twice, once from the activity and once from the application
			// context, and search matches either one. Option codes map in order: -1 uses the
			// browser setting, 1 always asks, 2 allows and 0 blocks.
			values.add(new Data(41, TextUtils.concat(getString(R.string.camera_access), " (",
								   DownloadUtils.styleLabel(getString(R.string.normal_browser)), ")"),
					TextUtils.concat(getApplicationContext().getString(R.string.camera_access), " (",
									 DownloadUtils.styleLabel(getApplicationContext().getString(R.string.normal_browser)), ")"),
					new int[]{-1, 1, 2, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.always_ask),
							getString(R.string.action_allow),
							getString(R.string.action_block)},
					this.settingsInfo.getFieldPairA(false), null));
			values.add(new Data(42, TextUtils.concat(getString(R.string.microphone_access), " (",
								 DownloadUtils.styleLabel(getString(R.string.normal_browser)), ")"),
					TextUtils.concat(getApplicationContext().getString(R.string.microphone_access), " (",
									 DownloadUtils.styleLabel(getApplicationContext().getString(R.string.normal_browser)), ")"),
					new int[]{-1, 1, 2, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.always_ask),
							getString(R.string.action_allow),
							getString(R.string.action_block)},
					this.settingsInfo.getFieldPairC(false), null));
			values.add(new Data(43, TextUtils.concat(getString(R.string.location), " (",
								 DownloadUtils.styleLabel(getString(R.string.normal_browser)), ")"),
					TextUtils.concat(getApplicationContext().getString(R.string.location), " (",
									 DownloadUtils.styleLabel(getApplicationContext().getString(R.string.normal_browser)), ")"),
					new int[]{-1, 1, 2, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.always_ask),
							getString(R.string.action_allow),
							getString(R.string.action_block)},
					this.settingsInfo.getFieldPairB(false), null));

			// Rows 44–46 repeat rows 41–43, passing true instead of false to the same field-pair
			// getters and using the incognito label.
			values.add(new Data(44, TextUtils.concat(getString(R.string.camera_access), " (",
								   DownloadUtils.styleLabel(getString(R.string.incognito_browser)), ")"),
					TextUtils.concat(getApplicationContext().getString(R.string.camera_access), " (",
									 DownloadUtils.styleLabel(getApplicationContext().getString(R.string.incognito_browser)), ")"),
					new int[]{-1, 1, 2, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.always_ask),
							getString(R.string.action_allow),
							getString(R.string.action_block)},
					this.settingsInfo.getFieldPairA(true), null));
			values.add(new Data(45, TextUtils.concat(getString(R.string.microphone_access), " (",
								 DownloadUtils.styleLabel(getString(R.string.incognito_browser)), ")"),
					TextUtils.concat(getApplicationContext().getString(R.string.microphone_access), " (",
									 DownloadUtils.styleLabel(getApplicationContext().getString(R.string.incognito_browser)), ")"),
					new int[]{-1, 1, 2, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.always_ask),
							getString(R.string.action_allow),
							getString(R.string.action_block)},
					this.settingsInfo.getFieldPairC(true), null));
			values.add(new Data(46, TextUtils.concat(getString(R.string.location), " (",
								 DownloadUtils.styleLabel(getString(R.string.incognito_browser)), ")"),
					TextUtils.concat(getApplicationContext().getString(R.string.location), " (",
									 DownloadUtils.styleLabel(getApplicationContext().getString(R.string.incognito_browser)), ")"),
					new int[]{-1, 1, 2, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.always_ask),
							getString(R.string.action_allow),
							getString(R.string.action_block)},
					this.settingsInfo.getFieldPairB(true), null));

			values.add(new Data(2, R.string.java, this.settingsInfo.getFlag2()));
			values.add(new Data(3, R.string.window, this.settingsInfo.getFlag3()));
			values.add(new Data(4, R.string.ask_new_tabs_open_title, this.settingsInfo.getFlag4()));
			values.add(new Data(5, R.string.open_new_tabs_background, this.settingsInfo.getFlag5()));
			// Three-way row with its own labels: -1 uses the browser setting, 1 allows and 0
			// blocks.
			values.add(new Data(28, R.string.allow_website_open_external_app, new int[]{-1, 1, 0},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.action_allow),
							getString(R.string.action_block)}, this.settingsInfo.getFlag30(), null));
			values.add(new Data(38, R.string.allow_website_open_preview_dialog, this.settingsInfo.getFlag40()));
			// The custom pair holds the stored description as both the text to edit and the
			// summary. When the value is 3, the row shows that description instead of the "custom"
			// label.
			values.add(new Data(6, R.string.title_user_agent, new int[]{-1, 0, 1, 2, 3}, new CharSequence[]{
					getString(R.string.use_browser_setting),
					getString(R.string.agent_default),
					getString(R.string.agent_desktop),
					getString(R.string.agent_mobile),
					getString(R.string.agent_custom)
			}, this.settingsInfo.getFieldAt0(), new KeyValuePair<Integer, RepresentationInfo<String, String, CharSequence>>(
					CUSTOM_USERAGENT_VALUE, new RepresentationInfo<String, String, CharSequence>(
							settingsInfo.getDescription(),
							null,
							settingsInfo.getDescription())
			)));
			values.add(new Data(7, R.string.request_desktop_site, this.settingsInfo.getFlag7()));
			values.add(new Data(8, R.string.popup_handling, new int[]{-1, 0, 1, 2, 3, 4, 5}, new CharSequence[]{
					getString(R.string.use_browser_setting),
					getString(R.string.agent_default),
					getString(R.string.popup_blocker_option_1),
					getString(R.string.popup_blocker_option_2),
					getString(R.string.popup_blocker_option_3),
					getString(R.string.popup_blocker_option_4),
					getString(R.string.popup_blocker_option_5)
			}, this.settingsInfo.getFieldAt4(), null));
			// Rows 9 and 36 exist only when the FORCE_DARK feature is supported, and row 39 only
			// from Lollipop on. scrollToItemById finds nothing for these ids when they are absent.
			if(AppUtils.isFeatureSupported("FORCE_DARK"))
			{
				values.add(new Data(9, R.string.webview_dark_mode, this.settingsInfo.getFlag9()));
				values.add(new Data(36, R.string.disable_dark_mode_preview_dialog, this.settingsInfo.getFlag38()));
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				values.add(new Data(39, R.string.third_party, settingsInfo.getFlag41()));
			values.add(new Data(10, R.string.block, this.settingsInfo.getFlag10()));
			values.add(new Data(11, R.string.ignore_ssl_errors, this.settingsInfo.getFlag11()));
			values.add(new Data(12, R.string.save_data, settingsInfo.getFlag12()));
			values.add(new Data(13, R.string.remove_identifying_headers, settingsInfo.getFlag13()));
			values.add(new Data(14, R.string.do_not_track, this.settingsInfo.getFlag14()));
			values.add(new Data(15, R.string.drm_protected_video_handling, new int[]{-1, 0, 1, 2, 3, 4}, new CharSequence[]{
					getString(R.string.use_browser_setting),
					getString(R.string.action_block),
					getString(R.string.action_allow),
					getString(R.string.always_ask),
					getString(R.string.ask_session),
					getString(R.string.ask_persistent)
			}, settingsInfo.getFieldAt8(), null));
			values.add(new Data(16, R.string.play_video_landscape_mode, settingsInfo.getFlag16()));
			values.add(new Data(17, R.string.force_enable_zoom_pages, settingsInfo.getFlag17()));
			values.add(new Data(34, R.string.wideViewPort, settingsInfo.getFlag36()));
			values.add(new Data(35, R.string.overViewMode, settingsInfo.getFlag37()));
			values.add(new Data(18, R.string.force_enable_text_selection_copy_paste_pages, settingsInfo.getFlag18()));
			values.add(new Data(19, R.string.force_enable_context_menu, settingsInfo.getFlag19()));
			values.add(new Data(20, R.string.capture_audio_video, settingsInfo.getFlag20()));
			values.add(new Data(29, R.string.disable_automatic_subtitle_capture_browser, settingsInfo.getFlag31()));
			values.add(new Data(21, R.string.disable_pull_refresh_browser_desc, settingsInfo.getFlag21()));
			values.add(new Data(22, R.string.skip_editor_row_clicked_captured_list, settingsInfo.getFlag22()));
			values.add(new Data(23, getString(R.string.skip_editor_download_clicked_captured_list, getString(R.string.action_download)), getApplicationContext().getString(R.string.skip_editor_download_clicked_captured_list, getApplicationContext().getString(R.string.action_download)), settingsInfo.getFlag23()));
			values.add(new Data(47, getString(R.string.skip_download_editor_download_image_option), getApplicationContext().getString(R.string.skip_download_editor_download_image_option), settingsInfo.getFlag49()));
			values.add(new Data(48, getString(R.string.use_filename_returned_from_server_for_image_download), getApplicationContext().getString(R.string.use_filename_returned_from_server_for_image_download), settingsInfo.getFlag50()));
			values.add(new Data(40, getString(R.string.skip_editor_download_on_download_by_website), getApplicationContext().getString(R.string.skip_editor_download_on_download_by_website), settingsInfo.getFlag42()));
			values.add(new Data(24, R.string.capture_page_title_title, settingsInfo.getFlag24()));
			values.add(new Data(37, R.string.show_webpage_title_capture_file_list, settingsInfo.getFlag39()));
			values.add(new Data(25, R.string.show_floating_download_button_bottom_right, settingsInfo.getFlag25()));
			values.add(new Data(26, R.string.show_floating_button_to_switch_to_download_list, settingsInfo.getFlag26()));
			// Code 2 means custom. The custom summary is built from the primary and secondary
			// texts with four localized labels.
			values.add(new Data(27, R.string.capture_additional_file_type_sniffer, new int[]{-1, 1, 0, 2},
					new CharSequence[]{getString(R.string.use_browser_setting),
							getString(R.string.action_yes),
							getString(R.string.action_no),
							getString(R.string.agent_custom)}, this.settingsInfo.getFieldAt12(),
					new KeyValuePair<Integer, RepresentationInfo<String, String, CharSequence>>(CUSTOM_ADDITIONAL_RESOURCE_SNIFFER_VALUE, new RepresentationInfo<>(settingsInfo.getPrimaryText(), settingsInfo.getSecondaryText(), settingsInfo.buildSummary(
							getString(R.string.file_extension), getString(R.string.content_type_mime_type), getString(R.string.ignore), getString(R.string.capture))))));
			// These rows label -1 with agent_default instead of use_browser_setting.
			values.add(new Data(30, R.string.disable_download_link_extraction_webpage_html, new int[]{-1, 1, 0}, new CharSequence[]{
					getString(R.string.agent_default),
					getString(R.string.action_yes),
					getString(R.string.action_no)}
					, settingsInfo.getFlag32(), null));
			values.add(new Data(31, R.string.enable_cosmetic_filters, new int[]{-1, 1, 0}, new CharSequence[]{
					getString(R.string.agent_default),
					getString(R.string.action_yes),
					getString(R.string.action_no)}, settingsInfo.getFlag33(), null));
			values.add(new Data(33, R.string.enable_generic_cosmetic_filters, new int[]{-1, 1, 0}, new CharSequence[]{
					getString(R.string.agent_default),
					getString(R.string.action_yes),
					getString(R.string.action_no)}, settingsInfo.getFlag35(), null));
			values.add(new Data(32, R.string.enable_cache_iframe_urls, new int[]{-1, 1, 0}, new CharSequence[]{
					getString(R.string.agent_default),
					getString(R.string.action_yes),
					getString(R.string.action_no)}, settingsInfo.getFlag34(), null));
			// Snapshot for search. It holds the same Data objects as values, so an edit made while
			// filtered shows up after the filter is cleared.
			if(this.originalValues == null) this.originalValues = new ArrayList<>();
			else this.originalValues.clear();
			this.originalValues.addAll(values);
			// The full list always has rows, so the empty view is hidden.
			setVisibility(noRecord, View.GONE);
		}

		@Override
		public int getItemCount()
		{
			return values.size();
		}

		public WebsiteSettingsInfo getSettingsInfo()
		{
			return this.settingsInfo;
		}

		public boolean isValid()
		{
			return this.settingsInfo.isMaskSet();
		}

		/**
		 * Collapses search, clears the settings object, then rebuilds the rows from it. The caller
		 * sets dirty and resets the checkbox.
		 */
		public void reset()
		{
			resetSearchSilent();
			settingsInfo.reset();
			final int size = values.size();
			{
				values.clear();
			}
			// Removes the old range first, then notifyDataSetChanged covers the rows that init
			// appended.
			if(size > 0) notifyItemRangeRemoved(0, size);
			init();
			notifyDataSetChanged();
		}

		/**
		 * Scrolls to the first visible row with this id. If the row is filtered out or was never
		 * added, nothing happens.
		 */
		public void scrollToItemById(RecyclerView recyclerView, int id) 
		{
			for(int i = 0; i < values.size(); i++) 
			{
				if(values.get(i).id == id) 
				{
					recyclerView.scrollToPosition(i);
					break;
				}
			}
		}

		/**
		 * Rebuilds values from originalValues and keeps their order. A row matches when either
		 * title, lowercased, contains the lowercased text. For example, "AB" matches a title
		 * "Tab". Null or empty text restores every row. The empty view shows when nothing matches.
		 */
		public void search(final String text)
		{
			final int size = values.size();
			{
				values.clear();
			}
			if(size > 0) notifyItemRangeRemoved(0, size);
			if(TextUtils.isEmpty(text)) values.addAll(originalValues);
			else
			{
				final String keyword = text.toLowerCase();
				final List<Data> filteredValues = new ArrayList<>(originalValues.size());
				for(Data entry : originalValues)
				{
					if((entry.title != null && entry.title.toString().toLowerCase().contains(keyword)) ||
						(entry.titleEnglish != null && entry.titleEnglish.toString().toLowerCase().contains(keyword)))
					{
						filteredValues.add(entry);
					}
				}
				values.addAll(filteredValues);
				// Only the temporary list is cleared. values already holds its own references to
				// the matched rows.
				filteredValues.clear();
			}
			if(values.size() > 0) notifyItemRangeInserted(0, values.size());
			setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
		}

		public void setUseForSubDomain(final boolean checked)
		{
			this.settingsInfo.setFlag0(checked);
		}

		/**
		 * On a row's first bind, a requested id is removed from the set and its view flashes.
		 * Otherwise, when highlights were requested and this row is not one of them, an
		 * ObjectAnimator left in the recycled view's tag is ended and the tag cleared, so it stops
		 * flashing on an unrelated row.
		 */
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position)
		{
			final Data data = values.get(position);
			if(highlightSettingsIds.remove(data.id))
			{
				AppUtils.highlightView(getTheme(), viewHolder.itemView);
			}
			else if(highlightSettingsIdsCopy.size() > 0 && !highlightSettingsIdsCopy.contains(data.id) && viewHolder.itemView.getTag() instanceof ObjectAnimator)
			{
				try
				{
					//stop animation
					final ObjectAnimator anim = (ObjectAnimator) viewHolder.itemView.getTag();
					viewHolder.itemView.setTag(null);
					anim.end();
				}
				catch(Throwable ignored) {}
			}
			viewHolder.title.setText(data.title);
			// Shows either the custom summary or the label of the current option. See
			// getSelectedText.
			viewHolder.summary.setText(data.getSelectedText());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
		{
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			View view = inflater.inflate(R.layout.row_site_settings, viewGroup, false);
			return new ViewHolder(view);
		}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView title, summary;

			public ViewHolder(View view)
			{
				super(view);
				this.title = (TextView) view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
				this.summary = (TextView) view.findViewById(R.id.summary);
				this.itemView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// NO_POSITION means the row has been removed, for example during a search
						// rebuild, so the click is dropped. The position read here is reused later
						// for notifyItemChanged.
						final int position = getAdapterPosition();
						if(position == RecyclerView.NO_POSITION) return;
						final Data data = values.get(position);
						// Preselects the current option. The single-choice callback returns true
						// so the choice can move. autoDismiss is off, so each button closes the
						// dialog itself.
						new MaterialDialog.Builder(WebSiteSettingsActivity.this).autoDismiss(false).cancelable(false).title(data.title).items(data.optionTexts).content(data.dialogNotes).itemsCallbackSingleChoice(data.getSelectedIndex(), (dialog, itemView, which, text) -> true).positiveText(R.string.action_ok).negativeText(R.string.action_cancel).onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, action) ->
						{
							// A choice is applied only when one is selected. The dialog index maps
							// to a stored code through options. For example, index 4 of the
							// user-agent row gives code 3.
							if(dialog.getSelectedIndex() != -1)
							{
								dirty = true;
								data.value = data.options[dialog.getSelectedIndex()];
								// Maps the row id to its setter. The mapping is not one-to-one by
								// number: id 28 sets Flag30, id 34 sets Flag36, and id 47 sets
								// Flag49. Every id that init creates has a case.
								switch(data.id)
								{
									case 1:
										settingsInfo.setFlag1(data.value);
										break;
									case 2:
										settingsInfo.setFlag2(data.value);
										break;
									case 3:
										settingsInfo.setFlag3(data.value);
										break;
									case 4:
										settingsInfo.setFlag4(data.value);
										break;
									case 5:
										settingsInfo.setFlag5(data.value);
										break;
									case 6:
										settingsInfo.setFieldAt0(data.value);
										// The field is already set to 3 before the text dialog
										// opens. That dialog cannot be cancelled and has only an
										// OK button. The input callback does nothing, and the text
										// is read in onPositive.
										if(data.customValue != null && data.customValue.getKey() == data.value)
										{
											//show custom user agent dialog
											new MaterialDialog.Builder(WebSiteSettingsActivity.this).cancelable(false).title(R.string.title_user_agent).input(null, data.customValue.getValue().first, (inputDialog, userAgent) ->
											{
											}).positiveText(R.string.action_ok).onPositive((inputDialog, inputAction) ->
											{
												if(inputDialog.getInputEditText() != null)
												{
													// The text is trimmed, or null when the input is
													// empty. It becomes both the edit text and the
													// summary of the row's custom pair, and is also
													// stored as the description.
													final String customUserAgent = inputDialog.getInputEditText().getText() == null ? null : inputDialog.getInputEditText().getText().toString().trim();
													data.customValue.setValue(new RepresentationInfo<>(customUserAgent, null, customUserAgent));
													settingsInfo.setDescription(customUserAgent);
													adapter.notifyItemChanged(position);
												}
											}).show();
										}
										break;
									case 7:
										settingsInfo.setFlag7(data.value);
										break;
									case 8:
										settingsInfo.setFieldAt4(data.value);
										break;
									case 9:
										settingsInfo.setFlag9(data.value);
										break;
									case 10:
										settingsInfo.setFlag10(data.value);
										break;
									case 11:
										settingsInfo.setFlag11(data.value);
										break;
									case 12:
										settingsInfo.setFlag12(data.value);
										break;
									case 13:
										settingsInfo.setFlag13(data.value);
										break;
									case 14:
										settingsInfo.setFlag14(data.value);
										break;
									case 15:
										settingsInfo.setFieldAt8(data.value);
										break;
									case 16:
										settingsInfo.setFlag16(data.value);
										break;
									case 17:
										settingsInfo.setFlag17(data.value);
										break;
									case 18:
										settingsInfo.setFlag18(data.value);
										break;
									case 19:
										settingsInfo.setFlag19(data.value);
										break;
									case 20:
										settingsInfo.setFlag20(data.value);
										break;
									case 21:
										settingsInfo.setFlag21(data.value);
										break;
									case 22:
										settingsInfo.setFlag22(data.value);
										break;
									case 23:
										settingsInfo.setFlag23(data.value);
										break;
									case 24:
										settingsInfo.setFlag24(data.value);
										break;
									case 25:
										settingsInfo.setFlag25(data.value);
										break;
									case 26:
										settingsInfo.setFlag26(data.value);
										break;
									case 27:
										settingsInfo.setFieldAt12(data.value);
										// The field is already set to 2 here. Cancel keeps the
										// previous extension and content-type texts. Clear empties
										// only the inputs, and nothing is stored until Save.
										if(data.customValue != null && data.customValue.getKey() == data.value)
										{
											//show custom additional file extension & content-type dialog
											final View contentView = getLayoutInflater().inflate(R.layout.dialog_additional_file_type_sniffer, null);
											contentView.findViewById(R.id.disable).setVisibility(View.GONE);
											final EditText contentExtension = contentView.findViewById(R.id.file_extension);
											final EditText contentType = contentView.findViewById(R.id.content_type);
											((TextView) contentView.findViewById(R.id.note_ignore_custom_type)).setTextColor(DownloadUtils.getSecondaryTextColor(WebSiteSettingsActivity.this));
											contentExtension.setHint(TextUtils.concat(getString(R.string.sniffer_extension_note), "\n", getString(R.string.custom_sniffer_ignore_extension)));
											contentType.setHint(TextUtils.concat(getString(R.string.sniffer_content_type_note), "\n", getString(R.string.custom_sniffer_ignore_content_type)));
											contentExtension.setText(data.customValue.getValue().first);
											contentType.setText(data.customValue.getValue().second);
											new MaterialDialog.Builder(WebSiteSettingsActivity.this).autoDismiss(false).cancelable(false).title(R.string.capture_additional_file_type_sniffer).customView(contentView, false).neutralText(R.string.clear).negativeText(R.string.action_cancel).positiveText(R.string.action_save).onNeutral((snifferDialog, snifferAction) ->
											{
												contentExtension.setText("");
												contentType.setText("");
											}).onNegative((snifferDialog, snifferAction) -> snifferDialog.dismiss()).onPositive((snifferDialog, snifferAction) ->
											{
												// Both texts are trimmed and lowercased before they
												// are stored. The summary is rebuilt from the
												// settings object after the setters run, so it
												// reflects the saved texts.
												final String contentExtensionText = contentExtension.getText().toString().trim().toLowerCase();
												final String contentTypeText = contentType.getText().toString().trim().toLowerCase();
												settingsInfo.setPrimaryText(contentExtensionText);
												settingsInfo.setSecondaryText(contentTypeText);
												data.customValue.setValue(new RepresentationInfo<String, String, CharSequence>(contentExtensionText, contentTypeText, settingsInfo.buildSummary(getString(R.string.file_extension), getString(R.string.content_type_mime_type), getString(R.string.ignore), getString(R.string.capture))));
												adapter.notifyItemChanged(position);
												snifferDialog.dismiss();
											}).show();
										}
										break;
									case 28:
										settingsInfo.setFlag30(data.value);
										break;
									case 29:
										settingsInfo.setFlag31(data.value);
										break;
									case 30:
										settingsInfo.setFlag32(data.value);
										break;
									case 31:
										settingsInfo.setFlag33(data.value);
										break;
									case 32:
										settingsInfo.setFlag34(data.value);
										break;
									case 33:
										settingsInfo.setFlag35(data.value);
										break;
									case 34:
										settingsInfo.setFlag36(data.value);
										break;
									case 35:
										settingsInfo.setFlag37(data.value);
										break;
									case 36:
										settingsInfo.setFlag38(data.value);
										break;
									case 37:
										settingsInfo.setFlag39(data.value);
										break;
									case 38:
										settingsInfo.setFlag40(data.value);
										break;
									case 39:
										settingsInfo.setFlag41(data.value);
										break;
									case 40:
										settingsInfo.setFlag42(data.value);
										break;
									case 41:
										settingsInfo.setFieldPairA(false, data.value);
										break;
									case 42:
										settingsInfo.setFieldPairC(false, data.value);
										break;
									case 43:
										settingsInfo.setFieldPairB(false, data.value);
										break;
									case 44:
										settingsInfo.setFieldPairA(true, data.value);
										break;
									case 45:
										settingsInfo.setFieldPairC(true, data.value);
										break;
									case 46:
										settingsInfo.setFieldPairB(true, data.value);
										break;
									case 47:
										settingsInfo.setFlag49(data.value);
										break;
									case 48:
										settingsInfo.setFlag50(data.value);
										break;
								}
								// Redraws the clicked row so its summary shows the new value.
								adapter.notifyItemChanged(position);
							}
							dialog.dismiss();
						}).show();
					}
				});
			}
		}
	}

	/**
	 * One settings row. id selects the setter. options and optionTexts are parallel arrays, with
	 * each code at the same index as its label. value holds the current code. customValue, when
	 * set, names the code whose custom texts replace the label.
	 */
	public class Data
	{
		public int id;
		public CharSequence title;
		public CharSequence titleEnglish;
		public int value;
		public int[] options;
		public CharSequence dialogNotes;
		public CharSequence[] optionTexts;
		public KeyValuePair<Integer, RepresentationInfo<String, String, CharSequence>> customValue;

		/**
		 * Sets the text shown as the dialog content when the row is clicked, and returns this for
		 * chaining.
		 */
		public Data setDialogNotes(CharSequence dialogNotes)
		{
			this.dialogNotes = dialogNotes;
			return this;
		}

		/**
		 * Default three-way row: -1 uses the browser setting, 1 means yes and 0 means no. The
		 * title comes from both the activity and the application context.
		 */
		public Data(int id, int resTitle, int value)
		{
			this(id, getString(resTitle), getApplicationContext().getString(resTitle), new int[]{-1, 1, 0}, new CharSequence[]{
					getString(R.string.use_browser_setting),
					getString(R.string.action_yes),
					getString(R.string.action_no)
			}, value, null);
		}

		public Data(int id, CharSequence title, CharSequence titleEnglish, int value)
		{
			this(id, title, titleEnglish, new int[]{-1, 1, 0}, new CharSequence[]{
					getString(R.string.use_browser_setting),
					getString(R.string.action_yes),
					getString(R.string.action_no)
			}, value, null);
		}

		public Data(int id, int resTitle, int[] options, CharSequence[] optionTexts, int value, KeyValuePair<Integer, RepresentationInfo<String, String, CharSequence>> customValue)
		{
			this(id, getString(resTitle), getApplicationContext().getString(resTitle), options, optionTexts, value, customValue);
		}

		public Data(int id, CharSequence title, CharSequence titleEnglish, int[] options, CharSequence optionTexts[], int value, KeyValuePair<Integer, RepresentationInfo<String, String, CharSequence>> customValue)
		{
			this.id = id;
			this.title = title;
			this.titleEnglish = titleEnglish;
			this.options = options;
			this.optionTexts = optionTexts;
			this.value = value;
			this.customValue = customValue;
		}

		/**
		 * A negative value, or a code missing from options, gives index 0, which holds -1 in every
		 * row built here. For example, value 2 with options {-1, 0, 1, 2, 3} gives index 3.
		 */
		public int getSelectedIndex()
		{
			if(value < 0) return 0;
			for(int i = 0; i < options.length; i++)
			{
				if(options[i] == value) return i;
			}
			return 0;
		}

		/**
		 * When the value equals the custom key, the third part of the custom pair is returned. For
		 * example, the user-agent row with value 3 shows its stored description. Otherwise the
		 * label of the selected option is returned.
		 */
		public CharSequence getSelectedText()
		{
			if(customValue != null && customValue.getKey() == value)
			{
				return customValue.getValue().third;
			}
			return optionTexts[getSelectedIndex()];
		}
	}
}
