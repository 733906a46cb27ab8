package app.download;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import idm.internet.download.manager.adm.lite.R;

/**
 * The media files of a social-media post, each row with its icon, title and address and a check
 * box; a click on a row flips its choice. The rows use the file row of the MEGA list (icon, name,
 * check box, and the address in its second text). useProxy is whether the post was read through
 * the proxy, kept with the list.
 */
public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ItemHolder> {
    public final Activity activity;
    public final boolean useProxy;
    public final List<MediaItem> items;

    public MediaListAdapter(Activity activity, boolean useProxy, List<MediaItem> items) {
        this.activity = activity;
        this.useProxy = useProxy;
        this.items = items;
    }

    /** Chooses or clears every file. */
    public void selectAll(boolean selected) {
        for (MediaItem item : items) {
            item.setSelected(selected);
        }
        // Every row's check box has to show the new state, so the whole list is drawn again.
        notifyDataSetChanged();
    }

    /** The addresses of the chosen files, in list order. */
    public List<String> getSelectedUrls() {
        List<String> urls = new ArrayList<>();
        for (MediaItem item : items) {
            if (item.isSelected()) {
                urls.add(item.getUrl());
            }
        }
        return urls;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(activity).inflate(R.layout.row_mega_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        MediaItem item = items.get(position);
        holder.iconView.setImageResource(item.getIconRes());
        holder.nameView.setText(item.getTitle());
        holder.urlView.setText(item.getUrl());
        // The listener is cleared before setChecked. Otherwise, setting the box of a recycled row
        // would write this state into the item the row showed before.
        holder.selectBox.setOnCheckedChangeListener(null);
        holder.selectBox.setChecked(item.isSelected());
        holder.selectBox.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            // The position is read when the box changes, not taken at bind time, because rows are
            // recycled. Without a position the row is no longer bound, so the change is dropped.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                items.get(pos).setSelected(checked);
            }
        });
        // A row click goes through setChecked, so the listener above records it in the item.
        holder.itemView.setOnClickListener(v -> holder.selectBox.setChecked(!holder.selectBox.isChecked()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView nameView;
        public final TextView urlView;
        public final CompoundButton selectBox;

        public ItemHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            // The address is shown in the text the MEGA file row uses for the size.
            urlView = itemView.findViewById(R.id.size);
            selectBox = itemView.findViewById(R.id.select);
        }
    }
}
