/*
 * Shows and edits per-domain limits on how many parts a download may use, kept in the download
 * manager's domain store. Each change (add, edit, delete, delete all, import) ends by running
 * LoadDomainsTask. For add, edit and the deletes, the store write is the task's callback, so it
 * runs in the background before the task reloads every config, sorts them by domain and refills
 * the list adapter on the UI thread. Export and import go through a folder picker started for
 * result with request codes 128 and 129, using a text file of comma-separated lines: domain, part
 * count, and 1 or 0 for the subdomain flag. When the screen is destroyed, a job marks the limits
 * as changed and asks DownloadService to refresh them.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DomainShardConfig;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.NameComparator;
import app.download.StorageFile;
import app.download.SuccessCallback;

import carbon.widget.CheckBox;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DomainPartLimitActivity extends MyAppCompatActivity {

	/**
	 * Caches a row's subviews once, when the row is inflated, and is stored as the row's tag so
	 * recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public MyTextView serial;
		public MyTextView domain;

		public MyTextView limit;
		public MyTextView use4Subdomain;
		public LinearLayout moreLayout;
	}

	/**
	 * Created empty in onCreate; only LoadDomainsTask.onPostExecute fills it, by clearing it and
	 * re-adding the sorted configs.
	 */
	public class DomainLimitAdapter extends ArrayAdapter<DomainShardConfig> {
		public DomainLimitAdapter(List<DomainShardConfig> domains) {
			super(DomainPartLimitActivity.this, 0, domains);
		}

		/**
		 * The popup is inflated from menu_password_row, but onRowMenuItemClick acts on just two of
		 * its ids: action_update and action_delete.
		 */
		private void showRowMenu(final DomainShardConfig domainShardConfig, View view) {
			final PopupMenu menu = new PopupMenu(DomainPartLimitActivity.this, view);

			getMenuInflater().inflate(R.menu.menu_password_row, menu.getMenu());

			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {

					return onRowMenuItemClick(domainShardConfig, menuItem);
				}
			});

			menu.show();
		}

		/**
		 * Returns true for every item, so the click counts as handled even for ids that do nothing
		 * here.
		 */
		private boolean onRowMenuItemClick(final DomainShardConfig domainShardConfig, MenuItem menuItem) {
			if (menuItem.getItemId() == R.id.action_update) {
				showDomainDialog(domainShardConfig);
			} else if (menuItem.getItemId() == R.id.action_delete) {
				// The dialog is not cancelable, so it closes only through its Yes or No buttons,
				// and only Yes deletes.
				new MaterialDialog.Builder(DomainPartLimitActivity.this).title(R.string.confirm).cancelable(false)
						.content(Html.fromHtml(getString(R.string.delete_limit_site,
								"\"<b>" + domainShardConfig.getDomain() + "</b>\"")))
						.positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no))
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								deleteDomainConfig(domainShardConfig, dialog, which);
							}
						}).show();
			}
			return true;
		}

		private void deleteDomainConfig(final DomainShardConfig domainShardConfig, MaterialDialog dialog,
				DialogAction which) {
			try {
				// The delete runs as the task's callback, so it finishes on the background thread
				// before the reload reads the store, and the refreshed list no longer shows the
				// entry.
				new LoadDomainsTask(new SuccessCallback() {
					@Override
					public void run() throws Exception {
						// Deletion is keyed by the domain string, not by the record id.
						DownloadManager.getInstance().getDomainStore().deleteDomainPartLimit(domainShardConfig.getDomain());
					}
				}).execute();
			} catch (Exception e) {
				DownloadUtils.showErrorToast(getApplicationContext(), e.getMessage());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final DomainShardConfig domainShardConfig = getItem(position);

			ViewHolder holder = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.domain_part_limit_row, null, false);

				holder = new ViewHolder();
				holder.serial = (MyTextView) convertView.findViewById(R.id.serial);
				holder.domain = (MyTextView) convertView.findViewById(R.id.domain);

				holder.limit = (MyTextView) convertView.findViewById(R.id.limit);
				holder.use4Subdomain = (MyTextView) convertView.findViewById(R.id.use4Subdomain);
				holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The serial is the 1-based position, so the first row shows 1, and numbers follow the
			// sorted order instead of being stored values.
			holder.serial.setText(String.valueOf(position + 1));
			holder.domain.setText(domainShardConfig.getDomain());

			// Html.fromHtml renders the count in bold; the label comes from resources and the
			// number is appended inside <b> tags.
			holder.limit.setText(Html.fromHtml(getString(R.string.number_parts) + " <b>"
					+ domainShardConfig.getNumberOfParts() + "</b>"));
			holder.use4Subdomain.setText(Html.fromHtml(getString(R.string.use_subdomains_aswell) + ": <b>"
					+ (domainShardConfig.isUseForSubDomain() ? getString(R.string.action_yes) : getString(R.string.action_no)) + "</b>"));

			// The listener is set again on every bind, so a recycled row opens the menu for the
			// item it now shows rather than the one it was first inflated for.
			holder.moreLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showRowMenu(domainShardConfig, v);
				}
			});
			return convertView;
		}

	}

	/**
	 * Runs an optional write (callback), then reloads all domain configs. callback is null for a
	 * plain reload, and it is cleared when the write fails, which onPostExecute reads as "no
	 * success message".
	 */
	public class LoadDomainsTask extends BackgroundTask<Void> {
		public SuccessCallback callback;
		public List<DomainShardConfig> domains = new ArrayList<DomainShardConfig>();

		public LoadDomainsTask(SuccessCallback callback) {
			this.callback = callback;
		}

		/**
		 * Hiding the list, empty view and fab leaves only the progress wheel, so no new add can
		 * start from the fab while the reload runs.
		 */
		@Override
		public void onPreExecute() {
			// show progress while loading
			progressWheel.setVisibility(View.VISIBLE);
			noRecordView.setVisibility(View.GONE);
			fab.setVisibility(View.GONE);
			domainList.setVisibility(View.GONE);
		}

		@Override
		public Void doInBackground() {
			// If the write throws, callback is set to null and an error toast is shown. The reload
			// below still runs, so the list shows whatever the store holds after the failure.
			if (callback != null) {
				try {
					callback.run();
				} catch (Throwable e) {
					callback = null;
					DownloadUtils.showErrorToast(DomainPartLimitActivity.this, e.getMessage());
				}
			}

			// The store is read after the callback, so the list includes the write just made.
			domains.addAll(DownloadManager.getInstance().getDomainStore().getDomains().values());
			final NameComparator nameComparator = new NameComparator();
			// Any exception from the name comparison makes that pair compare as equal (0), so the
			// sort finishes instead of failing.
			Collections.sort(domains, new Comparator<DomainShardConfig>() {
				@Override
				public int compare(DomainShardConfig lval, DomainShardConfig rval) {
					try {
						return nameComparator.compare(lval.getDomain(), rval.getDomain());
					} catch (Exception e) {
					}
					return 0;
				}
			});

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// A success message appears only when a callback was given and did not fail. The first
			// load and post-import reloads pass null and show nothing.
			if (callback != null) {
				DownloadUtils.showMessage(getApplicationContext(), getString(R.string.success_action));
			}

			progressWheel.setVisibility(View.GONE);

			// also clear items from list view
			adapter.clear();
			for (DomainShardConfig domain : domains) {
				adapter.add(domain);
			}
			// The task's own list is emptied once its items are copied into the adapter, so the
			// task keeps no references afterwards.
			domains.clear();

			// With no configs, the empty-state view replaces the list. Otherwise the list is shown
			// and the empty view hidden.
			if (adapter.getCount() == 0) {
				noRecordView.setVisibility(View.VISIBLE);
				domainList.setVisibility(View.GONE);
			} else {
				noRecordView.setVisibility(View.GONE);
				domainList.setVisibility(View.VISIBLE);
			}

			adapter.notifyDataSetChanged();
			fab.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These views are looked up in onCreate and are read by LoadDomainsTask to switch between
	 * progress, list and empty states.
	 */
	public FloatingActionButton fab;;
	public MaterialProgressBar progressWheel;

	public ListView domainList;

	public DomainLimitAdapter adapter;
	public MyTextView noRecordView;

	private void deleteAllDomains(MaterialDialog dialog, DialogAction which) {

		try {
			// Same pattern as the single delete: the store is cleared in the background, then the
			// empty result reloads and shows the no-record view.
			new LoadDomainsTask(new SuccessCallback() {
				@Override
				public void run() throws Exception {
					DownloadManager.getInstance().getDomainStore().clearDomainPartLimit();
				}
			}).execute();

		} catch (Exception e) {
			DownloadUtils.showErrorToast(getApplicationContext(), e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == android.app.Activity.RESULT_OK) {
				// The picker returns the chosen path in the "result" extra. A missing Intent gives
				// a null path and takes the invalid-path branch below.
				String filePath = (data == null) ? null : data.getStringExtra("result");


				if (DownloadUtils.isEmptyString(filePath)) {
					// An empty path reports invalid_file for an import (129) and invalid_path for
					// anything else, such as an export (128).
					DownloadUtils.showErrorToast(getApplicationContext(), requestCode == 129 ? getString(R.string.invalid_file) : getString(R.string.invalid_path));
				} else {
					if (requestCode == 128) {
						final String folderPath = filePath;

						new DialogTask(this) {
							public String filePath;


							@Override
							public Void doInBackground() throws Throwable {
								OutputStream out = null;
								try {
									// The name is the folder, a fixed prefix, the current time
									// formatted by fileDateFormat, and .txt, so exports made at
									// different times get different files.
									filePath = folderPath + "/1DM_Domain_part_limit_" + DownloadUtils.fileDateFormat.format(new Date()) + ".txt";

									out = new StorageFile(filePath).openOutputStream();

									// Export reads DownloadStore directly rather than the adapter.
									// A stored config for example.com with 4 parts and the
									// subdomain flag on is written as the line "example.com,4,1".
									final Map<String, DomainShardConfig> domains = DownloadStore.getInstance(getApplicationContext()).getDomains();

									final byte[] del = ",".getBytes();
									final byte[] NEWLINE = "\n".getBytes();

									for (DomainShardConfig domainShardConfig : domains.values()) {
										out.write(domainShardConfig.getDomain().getBytes());
										out.write(del);
										out.write(String.valueOf(domainShardConfig.getNumberOfParts()).getBytes());
										out.write(del);
										out.write((domainShardConfig.isUseForSubDomain() ? "1" : "0").getBytes());
										out.write(NEWLINE);
									}

									// The stream is flushed on success, and the finally block
									// closes it on every path, including a failed write.
									out.flush();
								}finally {
									DownloadUtils.closeQuietly(out);
								}

								return null;
							}

							@Override
							public void onPostExecute(Void result) {
								super.onPostExecute(result);

								// The full path of the written file is shown in bold so the user
								// can find it.
								DownloadUtils.showMessage(getApplicationContext(), Html.fromHtml(getString(R.string.export_file_success, "<b>" + filePath + "</b>")));
							}
						}.execute();


					} else if (requestCode == 129) {

						try {


							new DialogTask(this) {
								@Override
								public Void doInBackground() throws Throwable {

									StorageFile file = new StorageFile(filePath);

									BufferedReader reader = null;
									SQLiteDatabase database = null;
									boolean endTransactionRequired = false;

									try {

										// A missing file throws before beginTransaction, so
										// endTransactionRequired is still false and the finally
										// block does not call endTransaction.
										if (file.exists()) {
											reader = new BufferedReader(new InputStreamReader(file.openInputStream()));
										} else {
											throw new Exception(getString(R.string.file_does_not_exist));
										}
										database = DownloadStore.getInstance(getApplicationContext()).getWritableDatabase();
										// All inserts share one transaction, which is committed
										// only if setTransactionSuccessful is reached before
										// endTransaction.
										database.beginTransaction();
										endTransactionRequired = true;

										String line = null; String[] tmp;
										boolean atleastOne = false;
										while ((line = reader.readLine()) != null) {
											try {
												// A limit of -1 keeps trailing empty fields. So
												// "a.com,3," gives three fields with an empty third
												// one, which stores a subdomain flag of 0 instead of
												// skipping the line.
												tmp = line.split(",", -1);
												// A line is kept only if it has at least three
												// fields and a first field containing a dot. The
												// domain is lowercased, a part count that is not a
												// number becomes 0, and only "1" sets the flag:
												// "Example.COM,5,1" inserts ("example.com", 5, 1).
												if (tmp.length >=  3) {
													if (tmp[0].contains(".")){
														atleastOne = true;

														// A failed insert for one line is ignored and the
														// loop goes on to the next line. atleastOne is
														// already set, so a file whose lines all fail to
														// insert still counts as having records.
														try {
															database.execSQL("insert into domain_part_limit(domain, part_limit, use_for_subdomain) values(?, ?, ?)",
																	new Object[]{tmp[0].toLowerCase(), DownloadUtils.parseIntOrDefault(tmp[1], 0),
																			tmp[2].equals("1") ? 1 : 0});
														} catch (Throwable e) {
														}
													}
												}
											} catch (Throwable r) {
											}

										}
										// The commit is marked before the empty check. When no
										// line qualified, nothing was inserted, so the thrown
										// no_records_found exception only reports that.
										database.setTransactionSuccessful();

										if (!atleastOne) {
											throw new Exception(getString(R.string.no_records_found));
										}
									} finally {
										DownloadUtils.closeQuietly(reader);
										// endTransaction is called only after beginTransaction
										// succeeded, which the flag tracks.
										if (endTransactionRequired){
											database.endTransaction();
										}
									}
									return null;
								}

								@Override
								public void onPostExecute(Void result) {
									super.onPostExecute(result);
									DownloadUtils.showMessage(getApplicationContext(), getString(R.string.success_action));

									// The reload gets a null callback because the inserts are
									// already done, and this avoids a second success message.
									new LoadDomainsTask(null).execute();
								}
							}.execute();
						} catch (Throwable e) {
							DownloadUtils.showErrorToast(getApplicationContext(), e.getMessage());
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain_part_limit);

		progressWheel = (MaterialProgressBar) findViewById(R.id.progressWheel);
		// The wheel is shown straight away and stays until the first LoadDomainsTask finishes.
		progressWheel.setVisibility(View.VISIBLE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		domainList = (ListView) findViewById(R.id.domain_list);
		noRecordView = (MyTextView) findViewById(R.id.noRecord);
		noRecordView.setTextColor(DownloadUtils.getThemeTextColor(getApplicationContext()));

		fab = (FloatingActionButton) findViewById(R.id.fab);

		adapter = new DomainLimitAdapter(new ArrayList<DomainShardConfig>());

		domainList.setAdapter(adapter);

		toolbar.setTitle(getString(R.string.limit_number_of_part_for_domains));

		// A failure to install the toolbar as the action bar is ignored; the title, icon and back
		// handler below are still set on the toolbar itself.
		try{
			setSupportActionBar(toolbar);
		}catch (Exception e){}


		toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);

		toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				try {
					finish();
				} catch (Exception e) {

				}
			}

		});

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null config opens the editor with blank fields and saves with record id 0.
				showDomainDialog(null);
			}
		});

		new LoadDomainsTask(null).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Clearing first stops duplicate items when the menu is rebuilt.
		menu.clear();

		getMenuInflater().inflate(R.menu.menu_domain_part_limit, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// restartDownloads is handed to JsonHelper's executor rather than run inline in onDestroy.
		JsonHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				restartDownloads();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_delete_all) {
			// confirm deletion
			if (adapter.getCount() == 0) {
				DownloadUtils.showMessage(getApplicationContext(), getString(R.string.no_records_found));
				return true;
			}

			new MaterialDialog.Builder(this).cancelable(false).content(getString(R.string.delete_all_limits))
					.positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							deleteAllDomains(dialog, which);
						}
					}).show();

		} else if (item.getItemId() == R.id.action_export) {
			if (adapter.getCount() == 0) {
				DownloadUtils.showMessage(getApplicationContext(), getString(R.string.no_records_found));
				return true;
			}
			// The picker's result comes back to onActivityResult with request code 128 (export
			// folder); import below uses 129 (file).
			startActivityForResult(
					new Intent(this, FolderPicker.class).putExtra("type", 140), 128);

		} else if (item.getItemId() == R.id.action_import) {
			startActivityForResult(
					new Intent(this, FolderPicker.class).putExtra("type", 114), 129);
		}

		// Returns true for any item, handled or not.
		return true;
	}

	private void restartDownloads() {
		DownloadUtils.setDomainLimitsChanged(true);
		DownloadService.refreshDomainPartLimit(getApplicationContext());
	}

	private void saveDomain(MaterialEditText domainText, MaterialEditText limitText, DomainShardConfig config,
			CheckBox useSubdomain, MaterialDialog dialog, DialogAction which) {

		// Only the domain is trimmed. The limit text goes to parseIntOrDefault as typed, so
		// non-numeric input saves 0 parts.
		String domainName = domainText.getText().toString().trim();
		String limitStr = limitText.getText().toString();

		if (domainName.length() > 0) {
			// normalizeDomain can turn non-empty input into an empty string. That case gets the
			// same error as blank input, and the editor stays open because it does not
			// auto-dismiss.
			domainName = DownloadUtils.normalizeDomain(domainName);
			if (DownloadUtils.isEmptyString(domainName)) {
				new MaterialDialog.Builder(this)
						.title(getString(R.string.title_error) + "!")
						.content(getString(R.string.please_enter_valid_x, getString(R.string.title_domain)))
						.positiveText(getString(R.string.action_ok)).show();
			} else {

				// The editor is closed only once the domain is valid.
				dialog.dismiss();

				final String newDomain = domainName;
				int value = DownloadUtils.parseIntOrDefault(limitStr, 0);
				final int limit = value;
				// Record id 0 is passed for a new entry; when editing, the existing config's id is
				// passed (a config with id 7 saves as savePartLimit(7, …)).
				final long domainRecordId = config != null ? config.getId() : 0;
				final boolean isCheck = useSubdomain.isChecked();

				new LoadDomainsTask(new SuccessCallback() {
					@Override
					public void run() throws Exception {
						DownloadManager.getInstance().getDomainStore().savePartLimit(domainRecordId, newDomain,
								limit, isCheck, true);
					}
				}).execute();
			}
		} else {
			new MaterialDialog.Builder(this)
					.title(getString(R.string.title_error) + "!")
					.content(getString(R.string.please_enter_valid_x, getString(R.string.title_domain)))
					.positiveText(getString(R.string.action_ok)).show();
		}

	}

	/**
	 * A null config means a new entry; otherwise the fields are filled from it. autoDismiss(false)
	 * keeps the dialog open after Save so saveDomain can reject bad input, which is why Cancel has
	 * to dismiss it itself.
	 */
	public void showDomainDialog(DomainShardConfig config) {

		LayoutInflater inflater = getLayoutInflater();
		View viewInflated = inflater.inflate(R.layout.dialog_save_domain_part_limit, null);

		final MaterialEditText domainText = (MaterialEditText) viewInflated.findViewById(R.id.domain);
		MaterialEditText limitText = (MaterialEditText) viewInflated.findViewById(R.id.limit);
		final CheckBox useSubdomain = (CheckBox) viewInflated.findViewById(R.id.use4Subdomain);

		limitText.setHint(DownloadUtils.appendSeparator(getString(R.string.number_parts), ":"));

		if (config != null) {
			if (!DownloadUtils.isEmptyString(config.getDomain())) {
				domainText.setText(config.getDomain());
			}

			// The part count is always written into the field, even when it is 0.
			limitText.setText(String.valueOf(config.getNumberOfParts()));

			useSubdomain.setChecked(config.isUseForSubDomain());
		}

		boolean wrapInScrollView = false;

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(this).autoDismiss(false).canceledOnTouchOutside(false)
				.title(getString(R.string.limit_number_of_part_for_domains)).customView(viewInflated, wrapInScrollView)
				.positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						saveDomain(domainText, limitText, config, useSubdomain, dialog, which);
					}
				}).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				});

		builder.show();

	}

}
