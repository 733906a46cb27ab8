package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView that also handles a header and/or a footer view.
 */
public class HeaderFooterRecyclerView extends RecyclerView {

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * This is final because it runs from the constructors, and an override would run before
     * subclass fields are set.
     */
    public final void initAttributes(@NonNull Context context, @Nullable AttributeSet attrs, int style) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.HeaderFooterRecyclerView, style, 0);
        try {
            final Drawable divider = typedArray.getDrawable(
                    R.styleable.HeaderFooterRecyclerView_divider);
            // An explicit divider drawable takes precedence, and when one is given, dividerHeight
            // and dividerColor are ignored.
            if (divider != null) {
                final DividerItemDecoration divider1 = new DividerItemDecoration(context, 1);
                divider1.setDrawable(divider);
                addItemDecoration(divider1);
            } else {
                final int dividerHeight = typedArray.getDimensionPixelSize(
                        R.styleable.HeaderFooterRecyclerView_dividerHeight, 0);
                // A height of 0 or less, or an unset height, adds no divider.
                if (dividerHeight > 0) {
                    final int color = typedArray.getColor(
                            R.styleable.HeaderFooterRecyclerView_dividerColor, -1);
                    // A color of -1 is the same as the default. So an opaque white dividerColor,
                    // whose int value is -1, is treated as unset and no divider is added.
                    if (color != -1) {
                        // A two-stop gradient with the same color at both ends gives a solid
                        // strip.
                        GradientDrawable drawable = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{color, color});
                        // The width is 0 and only the height is set, giving a strip dividerHeight
                        // pixels tall.
                        drawable.setSize(0, dividerHeight);
                        final DividerItemDecoration divider1 = new DividerItemDecoration(context, 1);
                        divider1.setDrawable(drawable);
                        addItemDecoration(divider1);
                    }
                }
            }
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading an
            // attribute throws.
            typedArray.recycle();
        }
    }

    public static final class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public static final class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public static class InternalViewHolder extends ViewHolder {
        public final WrappedViewHolder wrapper;

        public InternalViewHolder(WrappedViewHolder wrapper, View itemView) {
            super(itemView);
            this.wrapper = wrapper;
        }

        public static WrappedViewHolder getWrapper(InternalViewHolder holder) {
            return holder.wrapper;
        }
    }

    public static class WrappedViewHolder {
        private final InternalViewHolder mViewHolder;
        private HeaderFooterAdapter.ViewType mType;

        public WrappedViewHolder(@NonNull View itemView) {
            this.mViewHolder = new InternalViewHolder(this, itemView);
        }

        private WrappedViewHolder setType(HeaderFooterAdapter.ViewType type) {
            mType = type;
            return this;
        }

        @NonNull
        public View getItemView() {
            return mViewHolder.itemView;
        }

        public final int getAdapterPosition() {
            final int adapterPosition = mViewHolder.getAdapterPosition();
            // NO_POSITION is passed through unshifted, so a header offset never turns it into
            // another negative value.
            if (adapterPosition == NO_POSITION) {
                return NO_POSITION;
            }
            // Converts the inner adapter position to a data position. When a header occupies
            // adapter position 0, data index 0 is at adapter position 1, so adapter position 5
            // maps to data index 4.
            return mType == HeaderFooterAdapter.ViewType.HEADER_FOOTER
                    || mType == HeaderFooterAdapter.ViewType.HEADER
                    ? adapterPosition - 1 : adapterPosition;
        }
    }

    /**
     * Wraps a RecyclerView adapter and adds header and/or footer entries.
     *
     * @see Adapter
     */
    public static abstract class HeaderFooterAdapter<T> {

        public enum ViewType {
            HEADER_FOOTER, HEADER, FOOTER
        }

        /**
         * Reserved inner view types for the header and footer. Subclass view types must never
         * equal these two values, and getItemViewTypeSafe enforces that.
         */
        private static final int VIEW_HOLDER_HEADER = -99999;
        private static final int VIEW_HOLDER_FOOTER = -99998;
        private final List<T> mAdapterData;
        private final List<T> mValues;
        /**
         * Keep a copy of all items if {@code filterable == true}
         */
        @Nullable
        private final List<T> mOriginalValues;
        private final Adapter<ViewHolder> mAdapter;
        private final ViewType mType;

        public HeaderFooterAdapter(@NonNull ViewType type, @NonNull List<T> values) {
            this(type, values, false);
        }

        public HeaderFooterAdapter(@NonNull ViewType type, @NonNull List<T> values, boolean filterable) {
            mType = type;

            // Capacity is the value count plus up to two placeholder slots, one for a header and
            // one for a footer.
            mAdapterData = new ArrayList<T>(values.size() + 2);

            if (type == ViewType.HEADER_FOOTER || type == ViewType.HEADER) {
                // A placeholder item from getItemInstance() holds the header slot so that adapter
                // positions line up with mAdapterData indices. It is called from the constructor,
                // so a subclass implementation runs before the subclass's own fields are
                // initialised.
                mAdapterData.add(getItemInstance());
            }

            mAdapterData.addAll(values);

            if (type == ViewType.HEADER_FOOTER || type == ViewType.FOOTER) {
                mAdapterData.add(getItemInstance());
            }

            if (type == ViewType.HEADER_FOOTER) {
                // mValues is a live subList view over mAdapterData with the header and footer
                // slots excluded, so adding to or removing from mValues changes the backing list
                // between them. For example, with two values and HEADER_FOOTER, mAdapterData is
                // [header, a, b, footer] and mValues covers indices 1 to 3, exclusive of 3.
                // Structural changes made to mAdapterData directly, other than through this view,
                // invalidate the view.
                mValues = mAdapterData.subList(1, mAdapterData.size() - 1);
            } else if (type == ViewType.HEADER) {
                mValues = mAdapterData.subList(1, mAdapterData.size());
            } else if (type == ViewType.FOOTER) {
                mValues = mAdapterData.subList(0, mAdapterData.size() - 1);
            } else {
                mValues = mAdapterData;
            }

            // The filter snapshot is a separate copy of the values only, so header and footer
            // placeholders never take part in filtering.
            mOriginalValues = filterable ? new ArrayList<>(mValues) : null;

            mAdapter = new Adapter<ViewHolder>() {
                @Override
                public int getItemCount() {
                    return mAdapterData.size();
                }

                @Override
                public int getItemViewType(int position) {
                    if (mType == ViewType.HEADER_FOOTER) {
                        if (position == 0) {
                            return VIEW_HOLDER_HEADER;
                        } else if (position == mAdapterData.size() - 1) {
                            return VIEW_HOLDER_FOOTER;
                        } else {
                            // The header sits at adapter position 0, so the subclass sees data
                            // indices. For example, adapter position 3 is queried as data index 2.
                            return getItemViewTypeSafe(position - 1);
                        }
                    } else if (mType == ViewType.HEADER) {
                        if (position == 0) {
                            return VIEW_HOLDER_HEADER;
                        } else {
                            return getItemViewTypeSafe(position - 1);
                        }
                    } else if (mType == ViewType.FOOTER) {
                        if (position == mAdapterData.size() - 1) {
                            return VIEW_HOLDER_FOOTER;
                        } else {
                            // With only a footer, adapter positions and data indices are the same.
                            return getItemViewTypeSafe(position);
                        }
                    }
                    // Reached for any type other than the three header and footer combinations,
                    // and positions are used as is.
                    return getItemViewTypeSafe(position);
                }

                @Override
                public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
                    HeaderFooterAdapter.this.onAttachedToRecyclerView(recyclerView);
                }

                @Override
                public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
                    HeaderFooterAdapter.this.onDetachedFromRecyclerView(recyclerView);
                }

                @Override
                public void onViewRecycled(@NonNull ViewHolder holder) {
                    if (holder instanceof InternalViewHolder) {
                        HeaderFooterAdapter.this.onViewRecycled(
                                InternalViewHolder.getWrapper((InternalViewHolder) holder));
                    }
                }

                @Override
                public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
                    if (holder instanceof InternalViewHolder) {
                        return HeaderFooterAdapter.this.onFailedToRecycleView(
                                InternalViewHolder.getWrapper((InternalViewHolder) holder));
                    }
                    return super.onFailedToRecycleView(holder);
                }

                @Override
                public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
                    if (holder instanceof InternalViewHolder) {
                        HeaderFooterAdapter.this.onViewAttachedToWindow(
                                InternalViewHolder.getWrapper((InternalViewHolder) holder));
                    }
                }

                @Override
                public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
                    if (holder instanceof InternalViewHolder) {
                        HeaderFooterAdapter.this.onViewDetachedFromWindow(
                                InternalViewHolder.getWrapper((InternalViewHolder) holder));
                    }
                }

                @Override
                public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                    // Header and footer holders are not InternalViewHolder instances, so they are
                    // never passed to the subclass for binding.
                    if (holder instanceof InternalViewHolder) {
                        HeaderFooterAdapter.this.onBindViewHolder(HeaderFooterAdapter.this,
                                InternalViewHolder.getWrapper((InternalViewHolder) holder),
                                mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER
                                        ? position - 1 : position);
                    }
                }

                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    final LayoutInflater li = LayoutInflater.from(parent.getContext());
                    if (viewType == VIEW_HOLDER_HEADER) {
                        return new HeaderViewHolder(HeaderFooterAdapter.this.getHeaderView(
                                HeaderFooterAdapter.this, li, parent));
                    } else if (viewType == VIEW_HOLDER_FOOTER) {
                        return new FooterViewHolder(HeaderFooterAdapter.this.getFooterView(
                                HeaderFooterAdapter.this, li, parent));
                    } else {
                        // setType records the layout type so WrappedViewHolder.getAdapterPosition
                        // can remove the header offset. RecyclerView receives the inner
                        // InternalViewHolder, not the wrapper.
                        return HeaderFooterAdapter.this.onCreateViewHolder(HeaderFooterAdapter.this,
                                parent, viewType).setType(mType).mViewHolder;
                    }
                }
            };
        }

        public abstract View getHeaderView(HeaderFooterAdapter<T> adapter, LayoutInflater li,
                                           ViewGroup parent);

        public abstract View getFooterView(HeaderFooterAdapter<T> adapter, LayoutInflater li,
                                           ViewGroup parent);

        @NonNull
        public abstract T getItemInstance();

        public abstract void onBindViewHolder(HeaderFooterAdapter<T> adapter,
                                              WrappedViewHolder holder, int position);

        public abstract WrappedViewHolder onCreateViewHolder(HeaderFooterAdapter<T> adapter,
                                                             ViewGroup parent, int viewType);

        /**
         * Override to decide whether an item is filtered out by {@link #filter()}.<br>
         * Throws by default.
         *
         * @param item the item
         * @return true if the item should be removed from the filtered list
         */
        @SuppressWarnings("unused")
        public boolean shouldFilterItem(T item) {
            // Only reached when filter() runs on a filterable adapter and a subclass has not
            // overridden this method.
            throw new RuntimeException("Filtering is enabled but shouldFilterItem is not overridden");
        }

        /**
         * Returns the view type of the item at position for the purposes of view recycling.
         *
         * <p>The default implementation of this method returns 0, making the assumption of
         * a single view type for the adapter. Unlike ListView adapters, types need not
         * be contiguous. Consider using id resources to uniquely identify item view types.
         *
         * @param position position to query
         * @return integer value identifying the type of the view needed to represent the item at
         * <code>position</code>. Type codes need not be contiguous.
         */
        @SuppressWarnings("unused")
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Accessor function for the inner adapter.
         *
         * @return inner RecyclerView {@link Adapter}
         */
        public final Adapter<ViewHolder> getAdapter() {
            return mAdapter;
        }

        @CallSuper
        @SuppressWarnings("UnusedParameters")
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        @CallSuper
        @SuppressWarnings("UnusedParameters")
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        @CallSuper
        @SuppressWarnings("UnusedParameters")
        public void onViewRecycled(WrappedViewHolder holder) {
        }

        @CallSuper
        @SuppressWarnings("UnusedParameters")
        public boolean onFailedToRecycleView(WrappedViewHolder holder) {
            return false;
        }

        @CallSuper
        @SuppressWarnings("UnusedParameters")
        public void onViewAttachedToWindow(WrappedViewHolder holder) {
        }

        @CallSuper
        @SuppressWarnings("UnusedParameters")
        public void onViewDetachedFromWindow(WrappedViewHolder holder) {
        }

        public final T getItem(int index) {
            return mValues.get(index);
        }

        public final void add(T object, boolean notify) {
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            }
            mValues.add(object);
            if (notify) {
                // Data index size - 1 is notified, and notifyItemInserted adds the header offset
                // when a header exists.
                notifyItemInserted(getItemCount() - 1);
            }
        }

        public final void add(int position, T object, boolean notify) {
            if (mOriginalValues != null) {
                // The insertion point in the snapshot is the snapshot index of the item currently
                // at this position, found by equality. When position equals the current size, the
                // object is appended to the snapshot instead, and with duplicate
                // items the first equal one is chosen. The snapshot must be updated before
                // mValues, because afterwards getItem(position) would return the new object.
                mOriginalValues.add(position == getItemCount() ? mOriginalValues.size()
                        : getOriginalPosition(getItem(position)), object);
            }
            mValues.add(position, object);
            if (notify) {
                notifyItemInserted(position);
            }
        }

        public final void addAll(Collection<T> collection, boolean notify) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
            }
            // The old size is read before the add, so the inserted range starts right after the
            // existing items.
            final int oldSize = getItemCount();
            mValues.addAll(collection);
            if (notify) {
                notifyItemRangeInserted(oldSize, collection.size());
            }
        }

        public final void update(int position, T object, boolean notify) {
            if (mOriginalValues != null) {
                // Updates the snapshot entry equal to the current item before mValues is
                // overwritten. The lookup uses indexOf, so with duplicates the first equal entry
                // is the one replaced.
                mOriginalValues.set(getOriginalPosition(getItem(position)), object);
            }
            mValues.set(position, object);
            if (notify) {
                notifyItemChanged(position);
            }
        }

        public final void remove(int position, boolean notify) {
            if (mOriginalValues != null) {
                // The snapshot entry is removed by index, found by value before the item leaves
                // mValues. An index of -1 throws here.
                mOriginalValues.remove(getOriginalPosition(getItem(position)));
            }
            mValues.remove(position);
            if (notify) {
                notifyItemRemoved(position);
            }
        }

        public final void clear(boolean notify) {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }
            // The size is captured before clearing so the removal notice covers every former item.
            // Header and footer stay in place.
            final int size = getItemCount();
            mValues.clear();
            if (notify) {
                notifyItemRangeRemoved(0, size);
            }
        }

        /**
         * Clears all stored items, including the header and footer entries.
         */
        public void destroy() {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }
            mValues.clear();
            // This also removes the header and footer placeholders, after which the inner adapter
            // reports zero items.
            mAdapterData.clear();
        }

        /**
         * Filter the current list if enabled.<br> See {@link #shouldFilterItem(Object)}.
         */
        public final void filter() {
            // Filtering is a no-op unless the adapter was built with filterable set to true.
            if (mOriginalValues == null) {
                return;
            }
            // The list is rebuilt from the snapshot each time, so successive filters do not
            // compound. An empty snapshot leaves an empty list.
            mValues.clear();
            for (T item : mOriginalValues) {
                if (!shouldFilterItem(item)) {
                    mValues.add(item);
                }
            }
            // A full refresh is sent because the filtered result is not diffed against the
            // previous list.
            notifyDataSetChanged();
        }

        private int getOriginalPosition(T value) {
            // Returns -1 when filtering is off or when the value is not in the snapshot.
            return mOriginalValues == null ? -1 : mOriginalValues.indexOf(value);
        }

        /**
         * Items count.
         *
         * @return the items count
         */
        public final int getItemCount() {
            // The count covers data items only. getAdapter().getItemCount() also counts the header
            // and footer.
            return mValues.size();
        }

        private int getItemViewTypeSafe(int position) {
            final int viewType = getItemViewType(position);
            // A subclass type that collides with a reserved value would make onCreateViewHolder
            // build a header or footer in place of an item, so it is rejected.
            if (viewType == VIEW_HOLDER_HEADER || viewType == VIEW_HOLDER_FOOTER) {
                throw new RuntimeException(TextUtils.concat("ViewType ",
                        String.valueOf(VIEW_HOLDER_HEADER),
                        " and ", String.valueOf(VIEW_HOLDER_FOOTER),
                        " are reserved for header and footer").toString());
            }
            return viewType;
        }

        public final List<T> getValues() {
            // The returned list is the live view, so changes made through it change the adapter
            // data without any notification.
            return mValues;
        }

        /**
         * Used to determine whether there is at least one data observer of this <code>Adapter</code>.
         *
         * @return True if there is at least one object observing this Adapter.
         * @see #registerAdapterDataObserver(AdapterDataObserver)
         * @see #unregisterAdapterDataObserver(AdapterDataObserver)
         */
        public final boolean hasObservers() {
            return mAdapter.hasObservers();
        }

        /**
         * @return True if this adapter uses stable ids.
         * @see #setHasStableIds(boolean)
         * @see #getItemId(int)
         */
        public final boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        /**
         * Notify any registered observers that the data set has changed.
         *
         * @see #notifyItemRangeChanged(int, int)
         * @see #notifyItemRangeInserted(int, int)
         * @see #notifyItemRangeRemoved(int, int)
         * @see #notifyDataSetChanged()
         */
        public final void notifyDataSetChanged() {
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Notify any registered observers that the item at <code>position</code> has changed.
         * Equivalent to calling <code>notifyItemChanged(position, null);</code>.
         * <p>
         * <p>This is an item change event, not a structural change event. It indicates that any
         * reflection of the data at <code>position</code> is out of date and should be updated.
         * The item at <code>position</code> retains the same identity.</p>
         *
         * @param position Position of the item that has changed
         * @see #notifyItemRangeChanged(int, int)
         */
        public final void notifyItemChanged(int position) {
            // Callers pass data indices. The inner adapter needs the header slot added, so data
            // index 0 becomes adapter position 1. The other notify methods below shift their
            // positions the same way.
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                position += 1;
            }
            mAdapter.notifyItemChanged(position);
        }

        /**
         * Notify any registered observers that the item at <code>position</code> has changed with an
         * optional payload object.
         * <p>
         * <p>This is an item change event, not a structural change event. It indicates that any
         * reflection of the data at <code>position</code> is out of date and should be updated.
         * The item at <code>position</code> retains the same identity.
         * </p>
         *
         * @param position Position of the item that has changed
         * @param payload Optional parameter, use null to identify a "full" update
         * @see #notifyItemRangeChanged(int, int)
         */
        public final void notifyItemChanged(int position, Object payload) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                position += 1;
            }
            mAdapter.notifyItemChanged(position, payload);
        }

        /**
         * Notify any registered observers that the <code>itemCount</code> items starting at
         * position <code>positionStart</code> have changed.
         * Equivalent to calling <code>notifyItemRangeChanged(position, itemCount, null);</code>.
         * <p>
         * <p>This is an item change event, not a structural change event. It indicates that
         * any reflection of the data in the given position range is out of date and should
         * be updated. The items in the given range retain the same identity.</p>
         *
         * @param positionStart Position of the first item that has changed
         * @param itemCount     Number of items that have changed
         * @see #notifyItemChanged(int)
         */
        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                positionStart += 1;
            }
            mAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        /**
         * Notify any registered observers that the {@code itemCount} items starting at
         * position{@code positionStart} have changed. An optional payload can be
         * passed to each changed item.
         *
         * <p>This is an item change event, not a structural change event. It indicates
         * that any reflection of the data in the given position range is out of date
         * and should be updated. The items in the given range retain the same identity.
         * </p>
         *
         * @param positionStart Position of the first item that has changed
         * @param itemCount     Number of items that have changed
         * @param payload       Optional parameter, use null to identify a "full" update
         * @see #notifyItemChanged(int)
         * @see #notifyItemRangeInserted(int, int)
         */
        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                positionStart += 1;
            }
            mAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        /**
         * Notify any registered observers that the item reflected at <code>position</code>
         * has been newly inserted. The item previously at <code>position</code> is now at
         * position <code>position + 1</code>.
         * <p>
         * <p>This is a structural change event. Representations of other existing items in the
         * data set are still considered up to date and will not be rebound, though their
         * positions may be altered.</p>
         *
         * @param position Position of the newly inserted item in the data set
         * @see #notifyItemRangeInserted(int, int)
         */
        public final void notifyItemInserted(int position) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                position += 1;
            }
            mAdapter.notifyItemInserted(position);
        }

        /**
         * Notify any registered observers that the item reflected at <code>fromPosition</code>
         * has been moved to <code>toPosition</code>.
         * <p>
         * <p>This is a structural change event. Representations of other existing items in the
         * data set are still considered up to date and will not be rebound, though their
         * positions may be altered.</p>
         *
         * @param fromPosition Previous position of the item.
         * @param toPosition   New position of the item.
         */
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                // Both ends are shifted so a move stays within the data region and never lands on
                // the header.
                fromPosition += 1;
                toPosition += 1;
            }
            mAdapter.notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Notify any registered observers that the currently reflected <code>itemCount</code>
         * items starting at <code>positionStart</code> have been newly inserted. The items
         * previously located at <code>positionStart</code> and beyond can now be found starting
         * at position <code>positionStart + itemCount</code>.
         * <p>
         * <p>This is a structural change event. Representations of other existing items in the
         * data set are still considered up to date and will not be rebound, though their positions
         * may be altered.</p>
         *
         * @param positionStart Position of the first item that was inserted
         * @param itemCount     Number of items inserted
         * @see #notifyItemInserted(int)
         */
        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                positionStart += 1;
            }
            mAdapter.notifyItemRangeInserted(positionStart, itemCount);
        }

        /**
         * Notify any registered observers that the item previously located at <code>position</code>
         * has been removed from the data set. The items previously located at and after
         * <code>position</code> may now be found at <code>oldPosition - 1</code>.
         * <p>
         * <p>This is a structural change event. Representations of other existing items in the
         * data set are still considered up to date and will not be rebound, though their positions
         * may be altered.</p>
         *
         * @param position Position of the item that has now been removed
         * @see #notifyItemRangeRemoved(int, int)
         */
        public final void notifyItemRemoved(int position) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                position += 1;
            }
            mAdapter.notifyItemRemoved(position);
        }

        /**
         * Notify any registered observers that the {@code itemCount} items previously
         * located at {@code positionStart} have been removed from the data set. The items
         * previously located at and after {@code positionStart + itemCount} may now be found
         * at {@code oldPosition - itemCount}.
         * <p>
         * <p>This is a structural change event. Representations of other existing items in the data
         * set are still considered up to date and will not be rebound, though their positions
         * may be altered.</p>
         *
         * @param positionStart Previous position of the first item that was removed
         * @param itemCount     Number of items removed from the data set
         */
        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            if (mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER) {
                positionStart += 1;
            }
            mAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }

        /**
         * Register a observer to listen for data change events.
         *
         * @param observer Observer to register
         * @see #unregisterAdapterDataObserver(AdapterDataObserver)
         */
        public void registerAdapterDataObserver(@NonNull AdapterDataObserver observer) {
            mAdapter.registerAdapterDataObserver(observer);
        }

        /**
         * Sets whether the inner adapter uses stable ids.
         */
        public void setHasStableIds(boolean hasStableIds) {
            mAdapter.setHasStableIds(hasStableIds);
        }

        /**
         * Returns the inner adapter's id for the item, shifted past the header if there is one.
         */
        public long getItemId(int position) {
            // The position is shifted past the header before it is passed to the inner adapter.
            return mType == ViewType.HEADER_FOOTER || mType == ViewType.HEADER
                    ? mAdapter.getItemId(position + 1) : mAdapter.getItemId(position);
        }

        /**
         * Unregister a previously registered observer.
         *
         * @param observer Observer to unregister
         * @see #registerAdapterDataObserver(AdapterDataObserver)
         */
        public void unregisterAdapterDataObserver(@NonNull AdapterDataObserver observer) {
            mAdapter.unregisterAdapterDataObserver(observer);
        }
    }

}
