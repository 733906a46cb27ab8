/*
 * Shows a list of `App` entries as single-choice radio rows and remembers the chosen package name
 * plus an optional class name. It can also filter the rows by a text query. The displayed list
 * `values` is the same list object the caller passed in, and `search` clears and refills it from
 * `originalValues`, a copy taken at construction. A row click moves the selection and redraws only
 * the old and new rows. `noRecord` is shown or hidden only by `search`.
 */
package acr.browser.lightning.adapters;

import acr.browser.lightning.utils.App;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.StringPair;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    private final TextView noRecord;
    /**
     * This is the caller's list itself, not a copy, so `search` changes the caller's list as well.
     */
    private final List<App> values;
    private String selectedPackageName;
    /**
     * Every search filters this snapshot, so items added to `data` after construction are dropped
     * by the next `search`.
     */
    private final List<App> originalValues;
    private String selectedClassName;

    public AppListAdapter(@NonNull TextView noRecord, @NonNull List<App> data, String selectedPackageName) {
        this.noRecord = noRecord;
        values = data;
        originalValues = new ArrayList<>(data);
        // A stored selection can carry a class name after the "`~>" separator. For example,
        // "com.a`~>com.a.Main" gives package "com.a" and class "com.a.Main". Without the separator
        // the whole string is the package and `selectedClassName` stays null.
        if(!TextUtils.isEmpty(selectedPackageName)&&selectedPackageName.contains("`~>")){
            String[] values = selectedPackageName.split(Pattern.quote("`~>"));
            this.selectedPackageName = values[0];
            this.selectedClassName = values[1];
        }else{
            this.selectedPackageName = selectedPackageName;

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView packageName;
        public RadioButton selection;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            name = itemView.findViewById(R.id.name);
            packageName = itemView.findViewById(R.id.packageName);
            selection = itemView.findViewById(R.id.selection);
            // The position is read when the click happens because the holder is reused across
            // rows; NO_POSITION means the row is no longer bound to adapter data.
            itemView.setOnClickListener(v -> {
                int oldPosition = RecyclerView.NO_POSITION;
                int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION)
                    return;

                App app = values.get(position);
                // Clicking the row that is already selected (same package and same class) changes
                // nothing and triggers no redraw.
                if(app.getPackageName().equals(selectedPackageName)
                        && TextUtils.equals(app.getClassName(), selectedClassName))
                    return;

                // The previous row is found by package name only, scanning the current filtered
                // list; if it is filtered out, `oldPosition` stays NO_POSITION and only the new
                // row is notified.
                if(!TextUtils.isEmpty(selectedPackageName)){
                    for (int i=0;i<values.size();i++){
                        App temp = values.get(i);
                        if(temp.getPackageName().equals(selectedPackageName)) {
                            oldPosition = i;
                            break;
                        }
                    }
                }
                selectedPackageName = app.getPackageName();
                selectedClassName = app.getClassName();
                // Both rows are notified so that `onBindViewHolder` unchecks the old radio button
                // and checks the new one.
                if(oldPosition != RecyclerView.NO_POSITION)
                    notifyItemChanged(oldPosition);
                notifyItemChanged(position);
            });
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * The class part is null when the selection was given without a class or the chosen `App` has
     * none.
     */
    public StringPair getSelectedPackageAndClassName() {
        return new StringPair(selectedPackageName, selectedClassName);
    }

    public String getSelectedPackageName() {
        return selectedPackageName;
    }

    /**
     * Removal of the old rows is announced before the list is refilled, and the matching rows are
     * then announced as a fresh insert at 0. Matching is a case-insensitive substring test on the
     * app name or the package. For example, the query "Mail" matches an app named "Gmail" or a
     * package "com.mail.app". A null or empty query restores the whole snapshot.
     */
    public void search(String query) {
        final int size = values.size();
        values.clear();
        if (size > 0) {
            notifyItemRangeRemoved(0, size);
        }
        if (TextUtils.isEmpty(query)) {
            values.addAll(originalValues);
        } else {
            query = query.toLowerCase();
            List<App> list = new ArrayList<>(originalValues.size());
            for (App item : originalValues) {
                if ((item.getAppName() != null && item.getAppName().toLowerCase().contains(query))
                        || (item.getPackageName() != null && item.getPackageName().toLowerCase().contains(query))) {
                    list.add(item);
                }
            }
            values.addAll(list);
            list.clear();
        }
        if (values.size() > 0) {
            notifyItemRangeInserted(0, values.size());
        }
        noRecord.setVisibility(values.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        App data = values.get(position);
        holder.icon.setImageDrawable(data.getIcon());
        holder.name.setText(data.getAppName());
        holder.packageName.setText(data.getPackageName());
        // The checked state compares package names only; the class name plays no part here.
        holder.selection.setChecked(data.getPackageName().equals(selectedPackageName));
    }

    @NonNull
    @Override
    public AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app, parent, false);
        return new ViewHolder(rootView);
    }
}
