package acr.browser.lightning.view;

/**
 * Typed click callback for list rows.
 */
public interface OnRecyclerViewItemClickListener<T> {
    /**
     * Callback that is called when item was clicked
     *
     * @param position clicked item's position
     * @param item     clicked item
     */
    void onItemClick(int position, T item);
}
