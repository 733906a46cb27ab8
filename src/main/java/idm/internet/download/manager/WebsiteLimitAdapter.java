/*
 * Binds each website limit to a row that shows its position, URL, concurrent limit and two yes/no
 * flags. The row's more area opens the per-row popup. Rows are recycled through a ViewHolder kept
 * in the view's tag.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.download.WebsiteLimit;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

class WebsiteLimitAdapter extends ArrayAdapter<WebsiteLimit> {
    /**
     * Kept as the concrete activity type so the row listeners can call showLimitDialog and read
     * its views.
     */
    final WebsiteDownloadLimit activity;

    public WebsiteLimitAdapter(WebsiteDownloadLimit context, List<WebsiteLimit> records) {
        super(context, 0, records);
        this.activity = context;
    }

    @Override
    public View getView(final int position, View rootView, ViewGroup parent) {
        final WebsiteLimit limit = getItem(position);
        ViewHolder holder;
        // A new row is inflated and its holder built only when no recycled view is passed in;
        // otherwise the holder comes back from the tag.
        if (rootView == null) {
            rootView = activity.getLayoutInflater().inflate(R.layout.website_limit_row, null, false);
            holder = new ViewHolder();
            holder.serial = rootView.findViewById(R.id.serial);
            holder.domain = rootView.findViewById(R.id.domain);
            holder.limit = rootView.findViewById(R.id.limit);
            holder.downloadLink = rootView.findViewById(R.id.download_link);
            holder.refererLink = rootView.findViewById(R.id.referer_link);
            holder.moreLayout = rootView.findViewById(R.id.moreLayout);
            rootView.setTag(holder);
        } else {
            holder = (ViewHolder) rootView.getTag();
        }

        // Numbers start at one, so position 0 shows 1.
        holder.serial.setText(String.valueOf(position + 1));
        holder.domain.setText(limit.getUrl());
        holder.limit.setText(Html.fromHtml(activity.getString(R.string.concurrent_download_limit) + ": <b>" + limit.getLimit() + "</b>"));
        holder.downloadLink.setText(Html.fromHtml(activity.getString(R.string.download_link) + ": <b>" + (limit.isDownloadLink() ? activity.getString(R.string.action_yes) : activity.getString(R.string.action_no)) + "</b>"));
        holder.refererLink.setText(Html.fromHtml(activity.getString(R.string.download_page) + ": <b>" + (limit.isDownloadPage() ? activity.getString(R.string.action_yes) : activity.getString(R.string.action_no)) + "</b>"));
        // A new listener is set on each bind, so a recycled row opens the menu for the limit it
        // now shows and not an earlier one.
        holder.moreLayout.setOnClickListener(new RowClickListener(this, limit));
        return rootView;
    }
}
