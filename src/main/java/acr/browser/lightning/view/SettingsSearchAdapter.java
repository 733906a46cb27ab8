/*
 * Lists settings entries in a RecyclerView and filters them by a search term. The constructor
 * keeps a copy of the given list as the full set, while search() clears and refills the given list
 * object in place, which the caller shares. Each search announces removal of every row and then
 * insertion of the new ones, and shows the noRecord label when nothing matches. Rows show group,
 * title and description, hiding empty ones, and a click passes the current position and entry to
 * the listener.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.EImageView;

import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsSearchAdapter extends RecyclerView.Adapter<SettingsSearchAdapter.ViewHolder> {
    private final List<AppSettingInfo> originalValues;
    private final OnItemClickListener listener;
    private final boolean darkTheme;
    private final TextView noRecord;
    /**
     * The caller's list, edited in place by search(); it always holds the rows on screen.
     */
    private final List<AppSettingInfo> values;

    public SettingsSearchAdapter(TextView noRecord, List<AppSettingInfo> values, boolean darkTheme, OnItemClickListener listener) {
        this.noRecord = noRecord;
        this.values = values;
        // Copy of the starting entries; every search filters this copy, so an earlier filter never
        // narrows a later one.
        this.originalValues = new ArrayList<>(values);
        this.darkTheme = darkTheme;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_settings_search, parent, false));
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * E.g. ten entries and a term matching two: removal of rows 0 to 9 is announced, then
     * insertion of rows 0 and 1, and the noRecord label goes GONE.
     */
    public void search(String searchTerm) {
        int count = values.size();
        values.clear();
        if (count > 0) {
            notifyItemRangeRemoved(0, count);
        }
        // A null or empty term restores every original entry in its original order.
        if (TextUtils.isEmpty(searchTerm)) {
            values.addAll(originalValues);
        } else {
            // Matching is a case-insensitive substring test over eight text fields, skipping null
            // ones; an entry is added once even if several fields match, and the original order is
            // kept.
            searchTerm = searchTerm.toLowerCase();
            List<AppSettingInfo> list = new ArrayList<>(originalValues.size());
            for (AppSettingInfo setting : originalValues) {
                if (setting.getTitle() != null && setting.getTitle().toLowerCase().contains(searchTerm) ||
                        setting.getAltTitle() != null && setting.getAltTitle().toLowerCase().contains(searchTerm) ||
                        setting.getDescription() != null && setting.getDescription().toLowerCase().contains(searchTerm) ||
                        setting.getAltDescription() != null && setting.getAltDescription().toLowerCase().contains(searchTerm) ||
                        setting.getGroup() != null && setting.getGroup().toLowerCase().contains(searchTerm) ||
                        setting.getAltGroup() != null && setting.getAltGroup().toLowerCase().contains(searchTerm) ||
                        setting.getSearchKeywords() != null && setting.getSearchKeywords().toLowerCase().contains(searchTerm) ||
                        setting.getAltSearchKeywords() != null && setting.getAltSearchKeywords().toLowerCase().contains(searchTerm)) {
                    list.add(setting);
                }
            }
            values.addAll(list);
            list.clear();
        }
        // The range notification is skipped for an empty result; the empty-state label depends on
        // the final size alone.
        if (values.size() > 0)
            notifyItemRangeInserted(0, values.size());
        noRecord.setVisibility(values.size() != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Null or empty text hides the view, any other text shows it; visibility is written only when
     * it differs.
     */
    public void setTextWithVisibility(TextView textView, CharSequence text) {
        textView.setText(text);
        int visibility = (TextUtils.isEmpty(text)) ? View.GONE : View.VISIBLE;
        if (textView.getVisibility() != visibility) {
            textView.setVisibility(visibility);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppSettingInfo info = values.get(position);
        // The icon tells browser settings apart from other app settings, in a light or dark
        // variant chosen by the theme flag given at construction.
        if (info.isBrowserSetting()) {
            holder.icon.setImageResource(darkTheme ? R.drawable.ic_action_browser_small_dark : R.drawable.ic_action_browser_small_light);
        } else {
            holder.icon.setImageResource(darkTheme ? R.drawable.idm_notification_white : R.drawable.idm_notification);
        }
        setTextWithVisibility(holder.group, info.getGroup());
        setTextWithVisibility(holder.title, info.getTitle());
        setTextWithVisibility(holder.desc, info.getDescription());
    }

    public interface OnItemClickListener {
        void onItemClick(int position, AppSettingInfo info);
    }

    /**
     * An inner class, so its click handler reads the adapter's listener and current list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public EImageView icon;
        public TextView group;
        public TextView title;
        public TextView desc;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            group = itemView.findViewById(R.id.group);
            title = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
            desc = itemView.findViewById(R.id.desc);
            // Without a listener, rows get no click handler at all.
            if (listener != null) {
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // Ignores clicks on rows being removed, or whose position lies past the end of
                    // the list after a search shrank it.
                    if (position == RecyclerView.NO_POSITION || position >= values.size()) return;
                    listener.onItemClick(position, values.get(position));
                });
            }
        }
    }
}
