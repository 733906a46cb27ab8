/*
 * Resolves a social-media page URL held in clickListener.info into a media link in the background,
 * then either offers several posts in a dialog or starts a ConnectTask. doInBackground picks a
 * parser by siteType, fills resultBuilder and possibly mediaMap, and writes the found URL, referer
 * and short name back into info. onPostExecute cancels any earlier ConnectTask kept in connectRef
 * and fills an empty link field. It then chooses the dialog or the connect path from mediaMap.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import app.download.BackgroundTask;
import app.download.ConnectTask;
import app.download.DownloadUtils;
import app.download.MediaLink;
import app.download.SocialMediaSite;

import idm.internet.download.manager.adm.lite.R;

import java.util.Map;

public class SocialMediaResolveTask extends BackgroundTask<Void>
{

    /**
     * Text collected by the Reddit parser; shown in the multi-post dialog and resolved into the
     * ConnectTask's last URL argument.
     */
    public StringBuilder resultBuilder = new StringBuilder();
    public final SocialMediaSite siteType;
    /**
     * Set only on the Reddit path; used as the message resource of the multi-post dialog.
     */
    public int messageResId;
    /**
     * Holds entries at the end only when Reddit returned more than one post; otherwise it ends
     * null or empty, which selects the ConnectTask path.
     */
    public Map<String, Integer> mediaMap;
    public final ClickListener clickListener;

    public SocialMediaResolveTask(ClickListener clickListener,
                                   SocialMediaSite siteType)
    {
        super();
        this.clickListener = clickListener;
        this.siteType = siteType;
    }

    @Override
    public Void doInBackground()
    {
        try
        {
            MediaLink mediaLink = null;
            if (siteType == SocialMediaSite.REDDIT)
            {
                messageResId = R.string.slide_number_x;
                mediaMap = DownloadUtils.parseRedditLinks(clickListener.info.getUrl(),
                        clickListener.pendingTask, resultBuilder);
                if (mediaMap != null && mediaMap.size() > 0)
                {
                    // A single post is downloaded directly; several posts are offered in a dialog
                    if (mediaMap.size() == 1)
                    {
                        // Example: a map with one key becomes one MediaLink and is then cleared
                        // and nulled, so onPostExecute connects instead of showing the dialog; a
                        // map with three keys is kept and the dialog lists them.
                        String key = mediaMap.keySet().iterator().next();
                        mediaLink = new MediaLink(key, clickListener.info.getUrl(), resultBuilder.toString());
                        mediaMap.clear();
                        mediaMap = null;
                    }
                }
            }
            else if (siteType == SocialMediaSite.PINTEREST)
            {
                mediaLink = DownloadUtils.parsePinterestLink(clickListener.info.getUrl(), clickListener.pendingTask);
            }
            else if (siteType == SocialMediaSite.GOOGLE_APP_IMAGE)
            {
                mediaLink = DownloadUtils.parseGoogleImageLink(clickListener.info.getUrl(), clickListener.pendingTask);
            }
            else
            {
                mediaLink = DownloadUtils.parseGenericLink(clickListener.info.getUrl(), clickListener.pendingTask, true);
            }
            // A null result from a failed parse leaves info unchanged, so the original URL is
            // connected; an exception from any parser is swallowed below with the same effect.
            if (mediaLink != null)
            {
                clickListener.info.setUrl(mediaLink.getUrl());
                clickListener.info.setReferer(mediaLink.getTitle());
                clickListener.info.setShortName(DownloadUtils.resolveUrl(clickListener.referer, mediaLink.getLink()));
            }
        }
        catch (Throwable e)
        {
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // Any ConnectTask from an earlier run is cancelled before a new one may replace it in
        // connectRef.
        if (clickListener.connectRef.get() != null)
        {
            ((ConnectTask) clickListener.connectRef.get()).cancel();
        }
        if (clickListener.linkInput.length() == 0)
        {
            // The referer used here may just have been set from the media link's title in
            // doInBackground.
            this.clickListener.linkInput.setTextProgrammatically(clickListener.info.getReferer());
        }
        // An empty map, which Reddit can return, takes the connect path just like null.
        if (mediaMap != null && mediaMap.size() != 0)
        {
            new MultiPostSocialMediaDownloadDialog(clickListener.info.getReferer(), siteType,
                    clickListener.proxyBox.isChecked(), clickListener.downloader)
                    .showDialog(clickListener.downloader, mediaMap, messageResId, resultBuilder.toString());
        }
        else
        {
            // Builds the connection from info's current values; the short name is resolved against
            // resultBuilder, which only the Reddit parser fills.
            ConnectTask connectTask = new ConnectTask(clickListener.downloader, null, clickListener.info.getUrl(),
                    clickListener.info.getReferer(), clickListener.info.getDownloadedBytes(),
                    clickListener.info.getUsername(), clickListener.info.getPassword(),
                    clickListener.taskListener, clickListener.info.getName(), clickListener.info.getSourceName(),
                    true, clickListener.info.isTrackable(), clickListener.info.getCookie(), clickListener.info.getUserAgent(),
                    clickListener.info.isDefaultFlag(), DownloadUtils.resolveUrl(clickListener.info.getShortName(), resultBuilder),
                    clickListener.info.getPriority(), clickListener.info.getHeaders());
            // Stored in connectRef before execute so that a later run can cancel it, even if
            // execute throws.
            clickListener.connectRef.set(connectTask);
            try
            {
                clickListener.executor.execute(connectTask);
            }
            catch (Throwable e)
            {
                // A refused execute is reported as a toast only while the activity is not
                // finishing.
                if (!clickListener.downloader.isFinishing())
                {
                    DownloadUtils.showErrorToast(clickListener.downloader.getApplicationContext(), e.getMessage());
                }
            }
        }
    }
}
