/*
 * Text view that applies the text color from DownloadUtils when init runs; a null color keeps the
 * view's existing one.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.AppSettings;
import app.download.DownloadUtils;

/**
 * Text view using the configured text color.
 */
public class ATextView extends MyTextView {

  public ATextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ATextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context,attrs,defStyleAttr);
  }

  @Override
  public void init (Context context, AttributeSet attrs) {
    try {
      final Integer textColor = DownloadUtils.getInstance(context).getTextColor();
      if (textColor != null)
        setTextColor(textColor);
    }
    catch (Throwable e) {
      // Any error while reading or applying the color is ignored, leaving the view as styled.
      ;
    }
  }
}
