/*
 * Callbacks through which an adapter reports and permits row drag moves and swipe dismissals.
 */
package acr.browser.lightning.view;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);
    void onItemIdle();
    void onItemDismiss(int position);
    boolean isMovable(int position);
    boolean isItemViewSwipeEnabled();
    boolean isLongPressDragEnabled();
}
