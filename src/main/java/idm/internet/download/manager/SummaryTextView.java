/*
 * A summary text view whose normal color is the appearance text color, or the view's default
 * color, blended through DownloadUtils.blendColor. While disabled it switches to a color supplied
 * by the caller.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DownloadUtils;

public class SummaryTextView extends MyTextView
{
	public Integer textColor;

	public SummaryTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void init(Context context, AttributeSet attrs)
	{
		try
		{
			Integer baseColor = DownloadUtils.getAppearance(context).getTextColor();

			if (baseColor != null)
			{
				textColor = DownloadUtils.blendColor(baseColor, 0.7f, 0.2f);
			}
			else
			{
				textColor = DownloadUtils.blendColor(getTextColors().getDefaultColor(), 0.7f, 0.2f);
			}

			setTextColor(textColor);
		}
		catch (Throwable e)
		{

		}
	}

	/**
	 * Enabling restores the color saved by init. If init failed, textColor is null and the current
	 * color stays.
	 */
	public void setEnabled(boolean enabled, int color)
	{
		super.setEnabled(enabled);

		try
		{
			if (!enabled)
			{
				setTextColor(color);
			}
			else
			{
				if (textColor != null)
				{
					setTextColor(textColor);
				}
			}
		}
		catch (Exception e) {}
	}

	public SummaryTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
