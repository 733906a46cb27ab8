/*
 * Callback that receives a BookMarkItem to be saved.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;

public interface IBookMarkListener {

	 void saveBookMark(final BookMarkItem obj);
	
}
