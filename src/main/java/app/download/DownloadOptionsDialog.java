/*
 * Shows a dialog that lists the streams of an M3U8 playlist and turns the stream the user picks
 * into a DownloadInfo, which it hands to DownloadCallback.showAddDialog. From each row the user
 * can also remove, preview or stream that link. The constructor sorts the streams and, depending
 * on a setting, reverts TS conversion on them. It then puts an empty header entry in front and
 * builds the adapter. show() inflates the layout, attaches the RecyclerView, swipe-to-delete and
 * the row click listener, and opens the dialog. Dismissing the dialog runs release(), which nulls
 * the activity and callback, so code that needs them must run before dismissal. The inner adapter
 * draws row 0 as the header and every other row as a link, so adapter positions index its list
 * directly.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import acr.browser.lightning.view.CircularTextView;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.OnRecyclerViewItemClickListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.ETextView;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the request settings chosen before the dialog opened and copies them into every
 * DownloadInfo it builds. It also owns the adapter, the cached header view and the subtitle cache
 * that the row menu and SubtitleLoadTask share.
 */
public class DownloadOptionsDialog {
    public DownloadCallback callback;
    public Activity activity;

    /**
     * Built once in the constructor over the list that has the header entry at index 0, and reused
     * by every show() call.
     */
    public final DownloadLinksAdapter linksAdapter;

    public String fileName;
    public String sourceUrl;
    public String alternateName;
    public boolean useCookies;
    public boolean useDirectLink;
    public boolean allowResume;

    public int threads;
    public boolean ignoreSsl;
    public boolean skipCheck;
    public int bufferSize;
    public String userAgent;
    public int chunkSize;
    public int maxConnections;
    public boolean secureMode;

    /**
     * Inflated once by HeaderOptionsAdapter.createHeaderView and returned on every later bind, so
     * the header checkboxes keep their state and listeners when rows are recycled.
     */
    public View headerView;
    /**
     * Maps a subtitle URL to the bytes fetched for its preview. SubtitleLoadTask fills it only
     * with non-empty results, LinkMenuListener reads it before starting a new fetch, and release()
     * empties it.
     */
    public final Map<String, byte[]> subtitleCache = new HashMap<>();

    public DownloadOptionsDialog(Activity activity, List<M3u8Segment> links,
                                 String fileName,
                                 String sourceUrl,
                                 String alternateName,
                                 boolean useCookies,
                                 boolean useDirectLink,
                                 boolean allowResume,
                                 boolean ignoreSsl,
                                 boolean skipCheck,
                                 int threads,
                                 int bufferSize,
                                 String userAgent,
                                 int chunkSize,
                                 int maxConnections,
                                 boolean secureMode,
                                 DownloadCallback callback
    ) {
        this.activity = activity;
        // Sorts the caller's list in place before the header entry is added, so the header stays
        // at index 0 whatever order ScoreComparator gives.
        Collections.sort(links, new ScoreComparator());

        boolean convertedTS = DownloadUtils.getSettings(activity).isConvertTsFiles();

        // When the saved setting is off, links already marked for conversion go back to .ts names
        // and mp2t MIME types. When it is on, the links are left as they came.
        if (!convertedTS) {
            applyTsConversion(links, false);
        }

        // The empty segment stands in for row 0, so links.get(position) matches the adapter
        // position of every link row. The capacity of size + 1 holds the header plus all links.
        List<M3u8Segment> linksWithHeader = new ArrayList<>(links.size() + 1);
        linksWithHeader.add(new M3u8Segment(""));
        linksWithHeader.addAll(links);
        this.secureMode = secureMode;
        linksAdapter = new HeaderOptionsAdapter(this, linksWithHeader, activity);

        this.fileName = fileName;
        this.sourceUrl = sourceUrl;
        this.alternateName = alternateName;
        this.useCookies = useCookies;
        this.useDirectLink = useDirectLink;
        this.allowResume = allowResume;
        this.ignoreSsl = ignoreSsl;
        this.skipCheck = skipCheck;
        this.threads = threads;
        this.bufferSize = bufferSize;
        this.userAgent = userAgent;
        this.chunkSize = chunkSize;
        this.maxConnections = maxConnections;
        this.callback = callback;
    }

    /**
     * Handler for the Close button. It tells the callback first and then dismisses, and the
     * dismissal in turn fires the dismiss listener and release().
     */
    private void onCancel(MaterialDialog dialog, DialogAction dialogAction) {
        if (callback != null) {
            callback.onCancel();
        }
        dialog.dismiss();
    }

    /**
     * Cancel-event handler. It only notifies the callback, because a cancelled Android dialog is
     * dismissed by the framework, which still reaches release() through the dismiss listener.
     */
    private void onDialogCancel(DialogInterface dialog) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Any exception raised while building the DownloadInfo becomes an error toast with its message
     * instead of escaping the click handler.
     */
    private void onLinkClicked(int position, M3u8Segment link) {
        try {
            prepareAndShowAddDialog(link);
        } catch (Exception e) {
            DownloadUtils.showErrorToast(activity, e.getMessage());
        }
    }

    /**
     * Does nothing once callback is null, for example after release(). The title keeps the link's
     * own extension on the user's name. With link name "clip.mp4", fileName "Trip" gives
     * "Trip.mp4" and fileName "Trip.mp4" stays "Trip.mp4". A link name without a dot gives plain
     * "Trip". An empty fileName keeps the link's own name.
     */
    public final void prepareAndShowAddDialog(M3u8Segment link) {
        if (callback != null) {
            String title = link.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                int dot = title.lastIndexOf('.');
                if (dot != -1) {
                    String ext = title.substring(dot);
                    if (!fileName.endsWith(ext)) {
                        title = fileName + ext;
                    } else {
                        title = fileName;
                    }
                } else {
                    title = fileName;
                }
            }
            // Most builder values come straight from the dialog's fields. The folder comes from
            // resolveStoragePath for the link's track type, and the retry limit is read from the
            // download config for this activity.
            DownloadInfo downloadInfo = new DownloadInfo(true).setUrl(link.getBaseUrl(true))
                    .setTag(link.getAudioUrl(true))
                    .setFileName(title)
                    .setTotalSize(link.getTotalSize())
                    .setDisplayName(link.getTitle())
                    .setFolder(resolveStoragePath(link.getTrackType()))
                    .setFileType(link.getTrackType())
                    .setMimeType(link.getMimeType())
                    .setReferer(alternateName)
                    .setWifiOnly(useDirectLink)
                    .setRetry(allowResume)
                    .setHidden(ignoreSsl)
                    .setAdvanceDownloadMethod(skipCheck)
                    .setUseReferer(bufferSize)
                    .setProxy(useCookies)
                    .setCookies(userAgent)
                    .setDefaultThreads(threads, true)
                    .setSecureUri(secureMode)
                    .setRetryLimit(DownloadUtils.getDownloadConfig(activity, false).getConfigValue())
                    .refreshLimits(activity)
                    .setOriginalName(link.getFileName())
                    .setShortName(fileName)
                    .setHasNoAudio(link.isNoAudio())
                    .setLinkType(chunkSize)
                    .setSpecialType(maxConnections)
                    .setConversionNeeded(link.isTsConversionEnabled())
                    .setRuntime(link.getDuration())
                    .setM3u8(true)
                    .setIdentifier(link.getLanguage())
                    .setAdditionalHeaders(link.getQuality())
                    .setM3u8KeyReq(link.hasLinkNote())
                    .setM3u8Encrypted(link.isEncrypted())
                    .setSplitType(link.hasSeparateAudio())
                    .setPartCount(link.getThreadCount())
            ;
            downloadInfo.setMetadataJson(link.getMetadataJson());

            // Gives every part of the link the new download's key, so the parts handed over
            // together with downloadInfo belong to it. This changes the segment's own ThreadInfo
            // objects, so picking the same link again re-keys the same objects.
            for (ThreadInfo ti : link.getThreads()) {
                ti.setKey(downloadInfo.getKey());
            }

            callback.showAddDialog(downloadInfo, link.getThreads(), fileName, false);
        }
    }

    /**
     * Returns true only when the visibility actually changed. A null view returns false, and an
     * unchanged view gets no setVisibility call during binds.
     */
    public static boolean setVisibilityIfChanged(View view, int visibility) {
        if (view == null) {
            return false;
        }

        if ((view.getVisibility() != visibility)) {
            view.setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * Called from the dismiss listener. Afterwards clicks reach no listener and
     * prepareAndShowAddDialog returns at once. Methods that read activity, such as
     * resolveStoragePath and show, need it non-null and so must not run after this.
     */
    public final void release() {
        linksAdapter.destroy();
        subtitleCache.clear();
        callback = null;
        activity = null;
    }

    /**
     * The phone storage folder is tried only when phone storage is not the current storage and
     * M3U8 downloads are set to go to phone storage. If those settings don't hold, or that lookup
     * gives null or empty, the regular download folder is used. The result can still be empty if
     * both lookups return empty.
     */
    public final String resolveStoragePath(int type) {
        String storagePath = null;
        if (!DownloadUtils.getSettings(activity).isUsingPhoneStorage() && DownloadUtils.getSettings(activity).isM3u8DownloadOnPhoneStorage()) {
            storagePath = DownloadUtils.getFolderForType(activity, DownloadUtils.getSettings(activity).getPhoneStorageFolder(true),
                    type, ignoreSsl);
        }

        if (TextUtils.isEmpty(storagePath)) {
            storagePath = DownloadUtils.getFolderForType(activity, DownloadUtils.getSettings(activity).getDownloadFolder(),
                    type, ignoreSsl);
        }

        return storagePath;
    }

    /**
     * Builds a new dialog on each call and needs activity to be set, so it only works before
     * release().
     */
    public void show() {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.download_option, null);
        ETextView header = dialogView.findViewById(R.id.title);
        header.setTextColor(ContextCompat.getColor(activity, DownloadUtils.isDarkTheme(activity) ?
                R.color.white : R.color.black));

        // Hides the general settings section, because per-link options live in the header and in
        // each row's menu.
        dialogView.findViewById(R.id.download_settings).setVisibility(View.GONE);

        RecyclerView linksRecyclerView = dialogView.findViewById(R.id.download_list);
        linksRecyclerView.setFocusable(false);
        // Without an item animator, swipe removals and the full refresh after a conversion toggle
        // redraw at once.
        linksRecyclerView.setItemAnimator(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        linksRecyclerView.setLayoutManager(layoutManager);
        linksRecyclerView.setAdapter(linksAdapter);

        // Back presses and outside taps are turned off. Every ending of the dialog goes through
        // the dismiss listener, which notifies the callback and then releases the dialog's
        // references.
        final MaterialDialog linkDialog = new MaterialDialog.Builder(activity)
                .cancelable(false)
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .customView(dialogView, false)
                .negativeText(activity.getString(R.string.close))
                .onNegative(this::onCancel)
                .cancelListener(this::onDialogCancel)
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                        release();
                    }
                })
                .build();

        // 12 = swipe left | swipe right
        ItemTouchHelper deleteSwipe = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, 12) {
                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // The header row reports no swipe directions, so it cannot be removed.
                        // Removing it would shift every link onto row 0 and break the
                        // header-at-index-0 mapping.
                        if (viewHolder instanceof DownloadLinksAdapter.HeaderViewHolder) {
                            return 0;
                        }
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        // Uses the holder's current adapter position, which is also the index in
                        // links. The adapter removes that entry and notifies only that row.
                        int position = viewHolder.getAdapterPosition();
                        linksAdapter.remove(position);
                        if (linksAdapter.getItemCount() == 0) {
                            linkDialog.dismiss();
                        }
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Returning false refuses any drag to reorder, and the drag flags given to
                        // SimpleCallback are already 0.
                        return false;
                    }
                }
        );

        deleteSwipe.attachToRecyclerView(linksRecyclerView);
        linksAdapter.setOnItemClickListener(this::onLinkClicked);
        linkDialog.show();
    }

    /**
     * Only touches links that are TS, not live, have no separate audio and whose conversion flag
     * differs from enable. Audio links switch between .aac with audio/aac and .ts with audio/mp2t.
     * Video links switch between .mp4 with video/mp4 and .ts with video/mp2t, and other stream
     * types are skipped. For example, a video "a.ts" with the flag off and enable true becomes
     * "a.mp4" with video/mp4. Returns whether any link changed, so callers can skip a refresh.
     */
    public final boolean applyTsConversion(List<M3u8Segment> links, boolean enable) {
        boolean changed = false;
        for (M3u8Segment link : links) {
            if (!link.hasSeparateAudio() && !link.isLive() && link.isTsStream() && link.isTsConversionEnabled() != enable) {
                if (link.getStreamType(false) == M3u8Segment.StreamType.AUDIO) {
                    if (enable) {
                        link.setMimeType("audio/aac");
                        link.setFileName(DownloadUtils.replaceExtension(link.getFileName(), ".aac"));
                    } else {
                        link.setMimeType("audio/mp2t");
                        link.setFileName(DownloadUtils.replaceExtension(link.getFileName(), ".ts"));
                    }
                    link.setTsConversionEnabled(enable);
                    changed = true;
                } else if (link.getStreamType(false) == M3u8Segment.StreamType.VIDEO) {
                    if (enable) {
                        link.setMimeType("video/mp4");
                        link.setFileName(DownloadUtils.replaceExtension(link.getFileName(), ".mp4"));
                    } else {
                        link.setMimeType("video/mp2t");
                        link.setFileName(DownloadUtils.replaceExtension(link.getFileName(), ".ts"));
                    }
                    link.setTsConversionEnabled(enable);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Abstract so a subclass can supply the header row. It is an inner class, so its code reads
     * the dialog's activity, secureMode and applyTsConversion directly.
     */
    public abstract class DownloadLinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public OnRecyclerViewItemClickListener<M3u8Segment> itemClickListener;
        public final List<M3u8Segment> links;

        public final int paddingPx;

        // Owning dialog, reached by the row listeners declared in their own files
        final DownloadOptionsDialog dialog = DownloadOptionsDialog.this;

        public DownloadLinksAdapter(List<M3u8Segment> links) {
            this.links = links;
            // Six dp in pixels, worked out once and used as the icon's top and right padding when
            // the match badge is shown.
            paddingPx = DownloadUtils.dpToPx(activity, 6);
        }

        public void setOnItemClickListener(OnRecyclerViewItemClickListener<M3u8Segment> itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Only drops the click listener, so row taps afterwards do nothing while the list and its
         * data stay in place.
         */
        public void destroy() {
            itemClickListener = null;
        }

        public abstract View createHeaderView(DownloadLinksAdapter adapter, LayoutInflater layoutInflater, ViewGroup parent);

        /**
         * True as soon as any entry is a TS stream. HeaderOptionsAdapter uses this to decide
         * whether the convert checkbox is shown.
         */
        public boolean isConversionNeeded() {
            boolean conversionNeeded = false;
            for (M3u8Segment link : links) {
                if (link.isTsStream()) {
                    conversionNeeded = true;
                    break;
                }
            }
            return conversionNeeded;
        }

        /**
         * Expects an adapter position, which equals the list index because of the header entry. An
         * index outside the list throws, which LinkMenuListener turns into a toast.
         */
        public void remove(int position) {
            links.remove(position);
            notifyItemRemoved(position);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class LinkViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView nameView, linkView, sizeView, linkNoteView, noAudioView;
            public ETextView additionalInfoView;
            public CircularTextView matchBadge;
            public LinearLayout moreLayout;

            // Enclosing adapter, reached by the popup menu listener
            final DownloadLinksAdapter adapter = DownloadLinksAdapter.this;

            public LinkViewHolder(View itemView) {
                super(itemView);
                // Parsed once per holder. Color.parseColor throws IllegalArgumentException if the
                // note color string is not a valid color.
                final int noteColor = Color.parseColor(DownloadUtils.getNoteColor(activity));
                matchBadge = itemView.findViewById(R.id.match);
                nameView = itemView.findViewById(R.id.name);
                noAudioView = itemView.findViewById(R.id.no_audio);
                linkNoteView = itemView.findViewById(R.id.link_note);
                additionalInfoView = (ETextView) itemView.findViewById(R.id.additional_info);
                sizeView = itemView.findViewById(R.id.size);
                linkView = itemView.findViewById(R.id.link);
                iconView = itemView.findViewById(R.id.icon);
                moreLayout = itemView.findViewById(R.id.moreLayout);

                noAudioView.setTextColor(noteColor);
                linkNoteView.setTextColor(noteColor);

                matchBadge.setStrokeWidth(1);
                int conversionNoteColor = DownloadUtils.toColorInt(DownloadUtils.getSettings(activity).getAccentColor());
                matchBadge.setStrokeColor(conversionNoteColor);
                matchBadge.setSolidColor(conversionNoteColor);

                // The position can be -1 (NO_POSITION) or past the end while a row is being
                // removed. In that case the whole list is refreshed instead of reading a wrong
                // index.
                itemView.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position >= 0 && position < links.size()) {
                            itemClickListener.onItemClick(position, links.get(position));
                        } else {
                            notifyDataSetChanged();
                        }
                    }
                });

                // In secure mode the copy, share and show-link entries are hidden and only preview
                // is offered. Otherwise stream is offered, except for subtitles, together with
                // preview. Links with separate audio that are not audio-only get an extra audio
                // entry, and the titles are suffixed with "Video" and "Audio".
                moreLayout.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position >= 0 && position < links.size()) {
                        M3u8Segment link = links.get(position);
                        PopupMenu popupMenu = new PopupMenu(activity, v);
                        activity.getMenuInflater().inflate(R.menu.captured_download_row, popupMenu.getMenu());
                        if (secureMode) {
                            popupMenu.getMenu().findItem(R.id.action_copy_link).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_share_link).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_show_link).setVisible(false);
                            MenuItem action_preview = popupMenu.getMenu().findItem(R.id.action_preview);
                            action_preview.setVisible(true);
                            if (link.hasSeparateAudio() && !link.isAudioOnly()) {
                                MenuItem action_preview_audio = popupMenu.getMenu().findItem(R.id.action_preview_audio);
                                action_preview_audio.setVisible(true);
                                action_preview.setTitle(TextUtils.concat(
                                        activity.getString(R.string.preview),
                                        " ",
                                        activity.getString(R.string.video)
                                ));
                                action_preview_audio.setTitle(TextUtils.concat(
                                        activity.getString(R.string.preview),
                                        " ",
                                        activity.getString(R.string.audio)
                                ));
                            }
                        } else {
                            MenuItem action_stream = popupMenu.getMenu().findItem(R.id.action_stream);
                            MenuItem action_preview = popupMenu.getMenu().findItem(R.id.action_preview);
                            if (link.getStreamType(false) != M3u8Segment.StreamType.SUBTITLE) {
                                action_stream.setVisible(true);
                            }
                            action_preview.setVisible(true);
                            if (link.hasSeparateAudio() && !link.isAudioOnly()) {
                                MenuItem action_stream_audio = popupMenu.getMenu().findItem(R.id.action_stream_audio);
                                MenuItem action_preview_audio = popupMenu.getMenu().findItem(R.id.action_preview_audio);
                                action_stream_audio.setVisible(true);
                                action_preview_audio.setVisible(true);

                                action_stream.setTitle(TextUtils.concat(
                                        activity.getString(R.string.action_stream),
                                        " ",
                                        activity.getString(R.string.video)
                                ));
                                action_stream_audio.setTitle(TextUtils.concat(
                                        activity.getString(R.string.action_stream),
                                        " ",
                                        activity.getString(R.string.audio)
                                ));

                                action_preview.setTitle(TextUtils.concat(
                                        activity.getString(R.string.preview),
                                        " ",
                                        activity.getString(R.string.video)
                                ));
                                action_preview_audio.setTitle(TextUtils.concat(
                                        activity.getString(R.string.preview),
                                        " ",
                                        activity.getString(R.string.audio)
                                ));
                            }
                        }
                        // The listener keeps the position from the moment the menu opened and uses
                        // it later for delete.
                        popupMenu.setOnMenuItemClickListener(new LinkMenuListener(this, link, position));
                        popupMenu.show();
                    } else {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Rewrites names and MIME types of the links in place and redraws every row only when at
         * least one link changed.
         */
        public void setTSConversionAndNotify(boolean enable) {
            boolean changed = applyTsConversion(links, enable);
            if (changed) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 marks the header at position 0, and every other row keeps the default
            // type 0 from RecyclerView.Adapter.
            return position == 0 ? 1 : super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                // For HeaderOptionsAdapter this returns the view cached on the dialog, so it is
                // the same header view each time.
                return new HeaderViewHolder(createHeaderView(this, layoutInflater, parent));
            } else {
                return new LinkViewHolder(layoutInflater.inflate(R.layout.download_link_row, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Header holders are skipped because their content is set up once when the header is
            // created.
            if (viewHolder instanceof LinkViewHolder) {
                LinkViewHolder holder = (LinkViewHolder) viewHolder;
                M3u8Segment link = links.get(position);
                holder.nameView.setText(link.getFileName());
                holder.iconView.setImageDrawable(activity.getResources().getDrawable(AppUtils.getFileTypeIcon(link.getTrackType(), DownloadUtils.isDarkTheme(activity), false, false)));

                // Holders are recycled, so both branches set the badge and the padding explicitly.
                // The paddingTop check skips setPadding when the padding is already right.
                if (link.isMatched()) {
                    holder.matchBadge.setVisibility(View.VISIBLE);
                    if (holder.iconView.getPaddingTop() != paddingPx) {
                        holder.iconView.setPadding(0, paddingPx, paddingPx, 0);
                    }
                } else {
                    holder.matchBadge.setVisibility(View.GONE);
                    if (holder.iconView.getPaddingTop() != 0) {
                        holder.iconView.setPadding(0, 0, 0, 0);
                    }
                }

                // Subtitles never show a note. Otherwise "no audio" wins over "experimental",
                // which marks links with separate audio.
                boolean isSubtitle = link.getStreamType(false) == M3u8Segment.StreamType.SUBTITLE;
                if (isSubtitle) {
                    holder.noAudioView.setVisibility(View.GONE);
                } else if (link.isNoAudio()) {
                    holder.noAudioView.setText(R.string.no_audio);
                    holder.noAudioView.setVisibility(View.VISIBLE);
                } else if (link.hasSeparateAudio()) {
                    holder.noAudioView.setText(R.string.experimental);
                    holder.noAudioView.setVisibility(View.VISIBLE);
                } else {
                    holder.noAudioView.setVisibility(View.GONE);
                }

                final int threads = link.getThreadCount();

                // Known size with parts gives "~" + size + a parts line, and known size without
                // parts gives the plain size. With no known size, a positive estimate gives "~" +
                // estimate + a parts line even when the count is 0. With no estimate, "Unknown"
                // gets a parts line only when there are parts.
                if (link.getTotalSize() <= 0) {
                    long estimatedBytes = link.estimateSize(false);
                    if (estimatedBytes > 0) {
                        holder.sizeView.setText(TextUtils.concat(
                                "~", DownloadUtils.formatSize(false, estimatedBytes, 1), "\n",
                                activity.getString(R.string.n_parts, threads)));
                    } else {
                        holder.sizeView.setText(threads > 0 ? TextUtils.concat(activity.getString(R.string.unknown), "\n",
                                activity.getString(R.string.n_parts, threads)) : activity.getString(R.string.unknown));
                    }
                } else {
                    holder.sizeView.setText(threads > 0 ? TextUtils.concat(
                            "~", DownloadUtils.formatSize(false, link.getTotalSize(), 1), "\n",
                            activity.getString(R.string.n_parts, threads)) : DownloadUtils.formatSize(false, link.getTotalSize(), 1));
                }

                // In secure mode the row shows a fixed message instead of the URL.
                holder.linkView.setText(secureMode ? activity.getString(R.string.this_is_secure_url) : link.getBaseUrl(true));
                setVisibilityIfChanged(holder.linkNoteView, link.hasLinkNote() ? View.VISIBLE : View.GONE);
                holder.additionalInfoView.setTextWithVisibility(AppUtils.buildAdditionalInfo(activity,
                        link.getBandwidth(), link.getDuration(), link.getResolution()));
            }
        }

        @Override
        public int getItemCount() {
            return links.size();
        }
    }
}
