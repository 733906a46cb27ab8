/*
 * Builds a dialog where the user composes a custom ad-block filter, and disables filters that
 * matched a request. showFilterConfiguration fills five spinners and a text field, and every
 * spinner change rewrites the field through updateFilter. Pressing Create checks the text with
 * BitUtil.classify. A LoadingTask then stores it in FilterDatabase and adds it to the AdBlock
 * engine. disableMatchingFilter works out a filter id and text, either from an AdBlockResult or
 * from its caller, and in a LoadingTask records it as a bad filter in both the database and the
 * manual engine. Both flows call the optional SuccessCallback only after the task succeeds.
 */
package acr.browser.lightning.dialog;

import app.download.DialogTaskHost;
import acr.browser.lightning.utils.AdBlock;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.BitUtil;
import app.download.CosmeticFilterRule;
import app.download.DownloadUtils;
import app.download.FilterDatabase;
import app.download.FilterType;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.NetworkFilter;
import app.download.SnackbarUtils;
import app.download.SpinnerArrayAdapter;
import app.download.SuccessCallback;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

public class AdblockerHelper {
    /**
     * Returns an empty string for a null view instead of throwing. Spinner selections and the
     * filter field are all read through this method, and their text is compared after trimming.
     */
    public static String getTrimmedText(TextView textView) {
        return textView != null ? textView.getText().toString().trim() : "";
    }

    /**
     * Unpacks the result's request info. Its type name goes in as pattern, which becomes the "$"
     * option text. Its label goes in as displayName, which is shown in the type spinner. Its
     * initiator supplies the origin options, and its URL supplies the URL options.
     */
    public static void showFilterConfiguration(final Activity activity, final AdBlock adBlock, final AdBlockResult value, final boolean allow, final SuccessCallback onSuccess) {
        showFilterConfiguration(activity, adBlock, value.getRequestInfo().getTypeName(), value.getRequestInfo().getLabel(activity),
                value.getRequestInfo().getInitiator(), value.getRequestInfo().getUrl(), allow, onSuccess);
    }

    public static void showFilterConfiguration(final Activity activity, final AdBlock adBlock, final String pattern, final String displayName,
                                               String origin, String exceptTo, boolean allow, final SuccessCallback onSuccess) {
        // The same accent colour is handed to each of the five adapters.
        final Integer accentColor = DownloadUtils.getInstance(activity).getAccentColor();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_create_filter, null);

        final MaterialBetterSpinner actionSpinner = (MaterialBetterSpinner) view.findViewById(R.id.action);
        final MaterialBetterSpinner typeSpinner = (MaterialBetterSpinner) view.findViewById(R.id.type);
        final MaterialBetterSpinner urlSpinner = (MaterialBetterSpinner) view.findViewById(R.id.url);
        final MaterialBetterSpinner originSpinner = (MaterialBetterSpinner) view.findViewById(R.id.origin);
        final MaterialBetterSpinner exceptSpinner = (MaterialBetterSpinner) view.findViewById(R.id.except);
        final EditText filterText = (EditText) view.findViewById(R.id.filter);

        // updateFilter compares the selected spinner text against these two strings. An origin
        // equal to anywhere adds no domain option, and a URL equal to allUrls becomes "*".
        final String anywhere = activity.getString(R.string.filter_label_anywhere);
        final String allUrls = activity.getString(R.string.all_urls);

        SpinnerArrayAdapter actionAdapter = new SpinnerArrayAdapter(activity, accentColor,
                new String[]{activity.getString(R.string.action_block), activity.getString(R.string.action_allow)});

        // Index 0 is the request's own type and index 1 is any type. The listeners pass index 1 to
        // updateFilter as anyType=true.
        SpinnerArrayAdapter typeAdapter = new SpinnerArrayAdapter(activity, accentColor,
                new String[]{displayName, activity.getString(R.string.filter_label_any_type)});

        SpinnerArrayAdapter urlAdapter = new SpinnerArrayAdapter(activity, accentColor,
                BitUtil.getUrlOptions(exceptTo, allUrls));

        SpinnerArrayAdapter originAdapter = new SpinnerArrayAdapter(activity, accentColor,
                BitUtil.getOriginOptions(origin, anywhere));

        // Index 1 of this spinner is passed on as the important flag. updateFilter only honours it
        // for block rules.
        SpinnerArrayAdapter exceptAdapter = new SpinnerArrayAdapter(activity, accentColor,
                new String[]{activity.getString(R.string.filter_label_except_when),
                        activity.getString(R.string.filter_label_except_if)});

        actionSpinner.setAdapter(actionAdapter);
        typeSpinner.setAdapter(typeAdapter);
        urlSpinner.setAdapter(urlAdapter);
        originSpinner.setAdapter(originAdapter);
        exceptSpinner.setAdapter(exceptAdapter);

        // Index 0 is block and index 1 is allow. The listeners compute block as "index != 1", so a
        // true allow preselects the allow entry.
        actionSpinner.setSelectedIndexAndText(allow ? 1 : 0);
        typeSpinner.setSelectedIndexAndText(0);
        urlSpinner.setSelectedIndexAndText(0);
        originSpinner.setSelectedIndexAndText(0);
        exceptSpinner.setSelectedIndexAndText(0);

        // Each listener stores the clicked position before calling updateFilter, because
        // updateFilter reads getSelectedIndex straight away and would otherwise see the old
        // choice. Any spinner change rebuilds the whole text, which discards edits the user typed
        // into the field.
        actionSpinner.setOnItemClickListener((parent, view1, position, id) -> {
            actionSpinner.setSelectedIndex(position);
            updateFilter(filterText, allUrls, anywhere, pattern, actionSpinner.getSelectedIndex() != 1,
                    typeSpinner.getSelectedIndex() == 1, getTrimmedText(urlSpinner), getTrimmedText(originSpinner), exceptSpinner.getSelectedIndex() == 1);
        });
        typeSpinner.setOnItemClickListener((parent, view1, position, id) -> {
            typeSpinner.setSelectedIndex(position);
            updateFilter(filterText, allUrls, anywhere, pattern, actionSpinner.getSelectedIndex() != 1,
                    typeSpinner.getSelectedIndex() == 1, getTrimmedText(urlSpinner), getTrimmedText(originSpinner), exceptSpinner.getSelectedIndex() == 1);
        });
        urlSpinner.setOnItemClickListener((parent, view1, position, id) -> {
            urlSpinner.setSelectedIndex(position);
            updateFilter(filterText, allUrls, anywhere, pattern, actionSpinner.getSelectedIndex() != 1,
                    typeSpinner.getSelectedIndex() == 1, getTrimmedText(urlSpinner), getTrimmedText(originSpinner), exceptSpinner.getSelectedIndex() == 1);
        });
        originSpinner.setOnItemClickListener((parent, view1, position, id) -> {
            originSpinner.setSelectedIndex(position);
            updateFilter(filterText, allUrls, anywhere, pattern, actionSpinner.getSelectedIndex() != 1,
                    typeSpinner.getSelectedIndex() == 1, getTrimmedText(urlSpinner), getTrimmedText(originSpinner), exceptSpinner.getSelectedIndex() == 1);
        });
        exceptSpinner.setOnItemClickListener((parent, view1, position, id) -> {
            exceptSpinner.setSelectedIndex(position);
            updateFilter(filterText, allUrls, anywhere, pattern, actionSpinner.getSelectedIndex() != 1,
                    typeSpinner.getSelectedIndex() == 1, getTrimmedText(urlSpinner), getTrimmedText(originSpinner), exceptSpinner.getSelectedIndex() == 1);
        });

        // Fills the field once with the default choices, so a rule is shown before any spinner is
        // touched.
        updateFilter(filterText, allUrls, anywhere, pattern, actionSpinner.getSelectedIndex() != 1,
                typeSpinner.getSelectedIndex() == 1, getTrimmedText(urlSpinner), getTrimmedText(originSpinner), exceptSpinner.getSelectedIndex() == 1);

        // autoDismiss(false) keeps the dialog open after Create. That way a field error or
        // snackbar can be shown on it, and only onSuccess2 closes it.
        new MaterialDialog.Builder(activity)
                .title(R.string.create_filter)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .customView(view, false)
                .negativeText(R.string.action_cancel)
                .positiveText(R.string.create)
                .onNegative(((dialog, which) -> dialog.dismiss()))
                .onPositive((dialog, which) -> {
                    try {
                        String text = getTrimmedText(filterText);
                        StringBuilder domain = new StringBuilder();
                        // classify may write a domain into this builder. That domain is used only
                        // by the last branch, which adds a host entry.
                        FilterType filterType = BitUtil.classify(text, domain);
                        // Unsupported text sets an error on the field and leaves the dialog open.
                        // Nothing is stored.
                        if (filterType == FilterType.NOT_SUPPORTED) {
                            filterText.setError(activity.getString(R.string.err_provide_valid_filter));
                        } else {
                            new LoadingTask<Void>(DialogTaskHost.of(dialog)) {
                                @Override
                                public Void doInBackground() throws Throwable {
                                    FilterDatabase database = AppUtils.getFilterDatabase(activity);
                                    if (database == null) {
                                        throw new Exception("Unable to open database");
                                    }
                                    // Text identical to an existing manual filter is rejected
                                    // before any parsing or writing.
                                    if (database.hasManualFilter(text)) {
                                        throw new Exception(activity.getString(R.string.filter_exists));
                                    } else if (filterType == FilterType.NETWORK) {
                                        // The rule is parsed before anything is stored, so text
                                        // that fails to parse is never written. The database write
                                        // comes before the engine update, and the engine gets the
                                        // parsed rule carrying the raw text.
                                        NetworkFilter rule = NetworkFilter.parse(text);
                                        if (rule == null) {
                                            throw new Exception("Invalid filter rule");
                                        }
                                        database.addManualFilter(text);
                                        adBlock.addFilterToTempEngine(rule.setRawText(text));
                                    } else if (filterType == FilterType.COSMETIC) {
                                        CosmeticFilterRule rule = CosmeticFilterRule.parse(text);
                                        if (rule == null) {
                                            throw new Exception("Invalid filter rule");
                                        }
                                        database.addManualFilter(text);
                                        adBlock.addFilterToTempEngine(rule.setRawLine(text));
                                    } else {
                                        database.addManualFilter(text);
                                        adBlock.addDomainToManualEngineHosts(domain.toString());
                                    }
                                    return null;
                                }

                                @Override
                                public void onSuccess2(Void v) throws Exception {
                                    // The dialog closes only here, after the background work has
                                    // finished without throwing.
                                    dialog.dismiss();
                                    if (onSuccess != null) {
                                        onSuccess.run();
                                    }
                                }
                            }.execute();
                        }
                    } catch (Throwable e) {
                        // Catches failures that happen while the task is built and started. The
                        // message is shown as a snackbar on the dialog.
                        SnackbarUtils.make(dialog.getView(), e.getMessage()).show();
                    }
                }).show();
    }

    private static void updateFilter(EditText filterText, String allUrls, String anywhere, String displayName,
                                     boolean block, boolean anyType, String pattern, String origin, boolean important) {
        StringBuilder text = new StringBuilder();
        text.append(block ? "||" : "@@||");
        // A trailing slash gets "*" so everything under that path matches. A path without a
        // trailing slash is kept exactly. A bare host gets the "^" separator, so "example.com"
        // becomes "example.com^".
        if (allUrls.equals(pattern)) {
            text.append("*");
        } else if (pattern.endsWith("/")) {
            text.append(pattern).append("*");
        } else if (pattern.contains("/")) {
            text.append(pattern);
        } else {
            text.append(pattern).append("^");
        }
        // Records whether the "$" option list has started, so later options know to use ","
        // instead.
        boolean needComma = false;
        if (!anyType) {
            text.append("$").append(displayName);
            needComma = true;
        }
        if (!anywhere.equals(origin)) {
            if (!needComma) {
                text.append("$domain=").append(origin);
                needComma = true;
            } else {
                text.append(",domain=").append(origin);
            }
        }
        // Allow rules never receive important, whatever the except spinner shows.
        if (important && block) {
            text.append(needComma ? ",important" : "$important");
        }
        filterText.setText(text);
        // Moves the cursor to the end of the regenerated text.
        filterText.setSelection(filterText.length());
    }

    /**
     * Disables the filter that matched the given result. The id and text passed here are replaced
     * inside the task, because value is non-null.
     */
    public static void disableMatchingFilter(final TaskHost host, final AdBlock adBlock, final AdBlockResult value,
                                             boolean disableWhitelistingFilter, final SuccessCallback onSuccess) {
        disableMatchingFilter(host, adBlock, value, disableWhitelistingFilter, 0, null, onSuccess);
    }

    /**
     * Disables a filter known by id and text. Since value is null, these are stored unchanged as
     * the bad filter.
     */
    public static void disableMatchingFilter(final TaskHost host, final AdBlock adBlock, final int filterId,
                                             final String filterText, final SuccessCallback onSuccess) {
        disableMatchingFilter(host, adBlock, null, false, filterId, filterText, onSuccess);
    }

    private static void disableMatchingFilter(final TaskHost host, final AdBlock adBlock, final AdBlockResult value, final boolean disableWhitelistingFilter,
                                              final int filterIdDef, final String filterDef, final SuccessCallback onSuccess) {
        // The activity is taken from the host before the task starts. It is used for database
        // access and for error display.
        Activity activity = host.getActivity();
        try {
            new LoadingTask<Void>(host) {
                @Override
                public Void doInBackground() throws Throwable {
                    FilterDatabase database = AppUtils.getFilterDatabase(activity);
                    if (database == null) {
                        throw new Exception("Unable to open database");
                    }
                    int filterId = filterIdDef;
                    String filterText = filterDef;
                    if (value != null) {
                        // Filter data is loaded on the background thread before getFilterType or
                        // the filter getters are read.
                        value.loadFilterData(activity);
                        // For a hosts match, the id comes from the request host's domain id and
                        // the text is the host itself.
                        if (value.getFilterType() == FilterType.HOSTS) {
                            filterId = DownloadUtils.getDomainId(value.getRequestInfo().getRequestHost());
                            filterText = value.getRequestInfo().getRequestHost();
                            // Disabling a hosts-type whitelist removes the domain from the manual
                            // engine hosts and returns early. No bad filter is recorded in this
                            // case.
                            if (disableWhitelistingFilter) {
                                adBlock.removeDomainFromManualEngineHosts(activity, database, filterId, filterText);
                                return null;
                            }
                        } else {
                            // Otherwise, disabling a whitelist targets the exception filter and
                            // disabling a block targets the block filter. The filter's hash is
                            // used as the id.
                            if (disableWhitelistingFilter) {
                                filterId = value.getExceptionFilter().getHash();
                                filterText = value.getExceptionFilter().getRawText();
                            } else {
                                filterId = value.getBlockFilter().getHash();
                                filterText = value.getBlockFilter().getRawText();
                            }
                        }
                    }
                    // The database is written before the engine, so an engine failure leaves the
                    // bad filter already stored.
                    database.addBadFilter(filterId, filterText);
                    adBlock.addBadFilterToManualEngine(filterId);
                    return null;
                }

                @Override
                public void onSuccess2(Void v) throws Exception {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }.execute();
        } catch (Throwable e) {
            // Failures while starting the task are reported through DownloadUtils.showError on the
            // host's activity.
            DownloadUtils.showError(activity, e.getMessage());
        }
    }
}
