package acr.browser.lightning.view;

/**
 * Interface to notify an item ViewHolder of touch state changes.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when the item starts being moved or swiped.
     */
    void onItemSelected();


    /**
     * Called when the move or swipe has finished and the active item state should be cleared.
     */
    void onItemClear();
}
