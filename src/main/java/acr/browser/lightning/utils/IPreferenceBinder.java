/*
 * Keeps each preference's summary text in step with its value through one shared change listener.
 * Binding attaches that listener and then calls it once with the value read from the settings, so
 * the summary is right before any change is made. The listener picks a format first by preference
 * type (list, ringtone), then by key, and falls back to yes/no for booleans or the raw text.
 * Proxy-type and link-retention changes also have side effects: one enables or disables the proxy
 * fields, the other writes the day count into the download settings.
 */
package acr.browser.lightning.utils;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.text.Html;
import android.text.TextUtils;

import app.download.DownloadUtils;

import idm.internet.download.manager.ERingtonePreference;
import idm.internet.download.manager.ESwitchPreference;
import idm.internet.download.manager.adm.lite.R;

public class IPreferenceBinder {

    /**
     * A single static instance serves every bound preference; it keeps no per-preference state, so
     * all it needs comes from the preference and value passed in.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value, for example a missing setting read with a null default, leaves the
            // summary untouched.
            if (value == null) return true;

            // Booleans become "true" or "false" here; the raw value is still kept for the final
            // Boolean check.
            String stringValue = value.toString();

            // Type checks come before key checks, so a ListPreference or ringtone preference never
            // reaches the key-specific branches below.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for an unknown value, which clears the summary instead
                // of indexing out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

                // Exceptions are swallowed, so a missing proxy field or a null key leaves the rest
                // of the branch running.
                try {
                    if (preference.getKey().equals("idm_pref_proxy_type")) {
                        // Index 0, the first list entry, disables the host, port, user and
                        // password fields; any later entry enables them all.
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_host").setEnabled(index > 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_port").setEnabled(index > 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_user").setEnabled(index > 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_pass").setEnabled(index > 0);
                    }
                } catch (Throwable e) {
                }

                try {
                    if (preference.getKey().equals("idm_pref_customize_progress_bar")) {
                        // Replaces the entry-based summary set above. An unparsable value becomes
                        // 0: 4 and 3 give the percent-plus-size text marked fixed or dynamic, 2
                        // and 1 give the single-progress text marked fixed or dynamic, and
                        // anything else gives the other progress text.
                        int progressBar = DownloadUtils.parseIntOrDefault(stringValue, 0);
                        if (progressBar == 4) {
                            preference.setSummary(TextUtils.concat(preference.getContext().getString(R.string.display_progress_x, "%% + MB / MB"), " (", DownloadUtils.normalizeLabel(preference.getContext().getString(R.string.fixed)), ")"));
                        } else if (progressBar == 3) {
                            preference.setSummary(TextUtils.concat(preference.getContext().getString(R.string.display_progress_x, "%% + MB / MB"), " (", DownloadUtils.normalizeLabel(preference.getContext().getString(R.string.dynamic)), ")"));
                        } else if (progressBar == 2) {
                            preference.setSummary(TextUtils.concat(preference.getContext().getString(R.string.display_progress_1), " (", DownloadUtils.normalizeLabel(preference.getContext().getString(R.string.fixed)), ")"));
                        } else if (progressBar == 1) {
                            preference.setSummary(TextUtils.concat(preference.getContext().getString(R.string.display_progress_1), " (", DownloadUtils.normalizeLabel(preference.getContext().getString(R.string.dynamic)), ")"));
                        } else {
                            preference.setSummary(preference.getContext().getString(R.string.display_progress_2));
                        }
                    }
                } catch (Throwable e) {
                }
            } else if (preference instanceof RingtonePreference || preference instanceof ERingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // The stored string is parsed as a URI and resolved to a Ringtone to get its
                    // display name.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        try {
                            // If getting the title throws, the summary keeps its previous text.
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                        } catch (Exception e) {
                        }
                    }
                }

            } else if (preference.getKey().equals("idm_pref_delete_links_after_days")) {
                // Falls back to -1 when parsing fails. "7" shows a bolded 7 in the retention text;
                // "" or "abc" give -1 and show the "no" label.
                int days = DownloadUtils.parseIntOrDefault(stringValue, -1);
                if (days >= 0) {
                    preference.setSummary(Html.fromHtml(preference.getContext().getString(R.string.remove_links_after_desc, "<b>" + days + "</b>")));
                } else {
                    preference.setSummary(preference.getContext().getString(R.string.action_no));
                }
                // Stores the parsed count, -1 included, whatever summary was chosen; no other
                // branch writes settings.
                DownloadUtils.getDownloadSettings(preference.getContext()).setDeleteLinksAfterDays(days);
            } else if (preference.getKey().equals("idm_pref_proxy_pass")) {

                if (!DownloadUtils.isBlank(stringValue)) {
                    // A non-blank password of any length shows the same eight stars, so the
                    // summary does not reveal its length.
                    preference.setSummary(getStars(stringValue.length()));
                } else {
                    preference.setSummary("");
                }

            } else if (preference.getKey().equals("idm_pref_retry_interval") || preference.getKey().equals("idm_pref_timeout")) {

                // Blank input shows as "0" seconds; any other text is inserted unchanged,
                // unparsed.
                preference.setSummary(preference.getContext().getString(R.string.n_seconds, DownloadUtils.isBlank(stringValue) ? "0" : stringValue));

            } else if (preference.getKey().equals("idm_pref_retry_count")) {

                // Zero, negative or unparsable counts mean unlimited retries; "5" is shown as "5".
                if (DownloadUtils.parseIntOrDefault(stringValue, 0) <= 0) {
                    preference.setSummary(preference.getContext().getString(R.string.unlimited_retries));
                } else {
                    preference.setSummary(stringValue);
                }

            } else {
                // For all other preferences, show yes/no for booleans, otherwise the raw value.
                if (value instanceof Boolean) {
                    // Only a real Boolean value reaches here; the string "true" from a string
                    // preference is shown as raw text.
                    preference.setSummary(((Boolean) value) ? preference.getContext().getString(R.string.action_yes) : preference.getContext().getString(R.string.action_no));
                } else {
                    preference.setSummary(stringValue);
                }
            }

            // Returns true on every path that completes, so the preference framework accepts and
            // saves the new value.
            return true;
        }

        // Returns an empty string for zero or negative lengths and eight stars otherwise.
        private String getStars(int length) {
            if (length <= 0) {
                return "";
            }
            return "********";
        }

    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        // Delegates to the boolean overload with false, so an unset switch reads as false and
        // shows the "no" label.
        bindPreferenceSummaryToValue(preference, false);
    }


    /**
     * Reads the stored string with the given default. Any exception from reading or summarizing is
     * swallowed, leaving the summary as it was.
     */
    public static void bindPreferenceSummaryToValue(Preference preference, String defaultValue) {

        if (preference == null) return;

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        try {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    DownloadUtils.getSettings(preference.getContext())
                            .getString(preference.getKey(), defaultValue));
        } catch (Throwable e) {
        }

    }

    /**
     * ESwitchPreference values are read as booleans, which reach the yes/no fallback unless the
     * key matches an earlier branch. Other preferences are read as strings defaulting to "", and
     * defaultValue is ignored. Unlike the String overload, exceptions here propagate to the
     * caller.
     */
    public static void bindPreferenceSummaryToValue(Preference preference, boolean defaultValue) {

        if (preference == null) return;

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        if (preference instanceof ESwitchPreference) {
            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    DownloadUtils.getSettings(preference.getContext()).getBoolean(preference.getKey(), defaultValue));
        } else {
            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    DownloadUtils.getSettings(preference.getContext()).getString(preference.getKey(), ""));
        }
    }

}
