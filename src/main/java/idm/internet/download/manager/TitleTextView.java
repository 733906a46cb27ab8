/*
 * A title text view that takes the appearance text color when one is set and switches to a color
 * supplied by the caller while disabled.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DownloadUtils;

public class TitleTextView extends MyTextView
{
	public Integer textColor;

	public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void init(Context context, AttributeSet attrs)
	{
		try
		{
			Integer color = DownloadUtils.getAppearance(context).getTextColor();
			textColor = color;

			if (color != null)
			{
				setTextColor(color);
			}
			else
			{
				// Without an appearance color, the view's own default color is remembered so that
				// setEnabled can restore it after showing a disabled color.
				textColor = getTextColors().getDefaultColor();
			}
		}
		catch (Throwable e)
		{

		}
	}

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

	public TitleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
