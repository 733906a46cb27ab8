/*
 * Forwards each item click in a download spinner to MainActivity, passing along the widgets,
 * buffers and download info captured at construction so that the activity's handler can act on
 * them.
 */
package app.download;

import android.view.View;
import android.widget.AdapterView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.MainActivity;

public final class DownloadSpinnerListener implements AdapterView.OnItemClickListener
{
	public final MainActivity activity;
	public final Integer[] integers;
	public final MaterialBetterSpinner spinner;
	public final StringBuilder firstBuilder;
	public final StringBuilder secondBuilder;
	public final DownloadInfo downloadInfo;
	public final MaterialEditText editText;


	public DownloadSpinnerListener( MainActivity activity, Integer[] integers, MaterialBetterSpinner spinner, StringBuilder firstBuilder, StringBuilder secondBuilder, DownloadInfo downloadInfo, MaterialEditText editText )
	{
		this.activity = activity;
		this.integers = integers;
		this.spinner = spinner;
		this.firstBuilder = firstBuilder;
		this.secondBuilder = secondBuilder;
		this.downloadInfo = downloadInfo;
		this.editText = editText;
	}

	@Override
	public final void onItemClick( AdapterView adapterView, View view, int position, long id )
	{
		// Does no handling itself. onDownloadSpinnerItemClick receives the captured objects in
		// constructor order, followed by the four click arguments.
		activity.onDownloadSpinnerItemClick( integers, spinner, firstBuilder, secondBuilder, downloadInfo, editText, adapterView, view, position, id );
	}
}
