/*
 * Turns a page URL into a direct media link in the background, choosing the parser by site, and
 * writes the result into token.info. logBuilder, resultMap and titleResId are filled on the
 * background side and read in onPostExecute. On the main thread it cancels the previous connect
 * task and fills an empty name field. It then starts a new ConnectTask, unless Reddit returned
 * more than one post, in which case a multi-post picker dialog opens.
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

public class SocialMediaLinkFetchTask extends BackgroundTask<Void> {

    public final SocialMediaSite site;
    public final DownloadButtonListener token;
    public StringBuilder logBuilder = new StringBuilder();
    /**
     * Only the Reddit branch assigns this, so for every other site it stays null and onPostExecute
     * connects directly.
     */
    public Map<String, Integer> resultMap;
    public int titleResId;

    public SocialMediaLinkFetchTask(DownloadButtonListener downloadButtonListener, SocialMediaSite site) {
        this.token = downloadButtonListener;
        this.site = site;
    }

    @Override
    public Void doInBackground() {
        // Any failure is swallowed, so token.info keeps its earlier values and onPostExecute still
        // connects with them.
        try {
            MediaLink mediaLink = null;
            if (site == SocialMediaSite.REDDIT) {
                titleResId = R.string.slide_number_x;
                resultMap = DownloadUtils.parseRedditLinks(token.info.getUrl(), token.secure, logBuilder);
                if (resultMap != null && resultMap.size() > 0) {
                    // A single post is downloaded directly instead of offering a choice
                    if (resultMap.size() == 1) {
                        mediaLink = new MediaLink(resultMap.keySet().iterator().next(), token.info.getUrl(), logBuilder.toString());
                        // Cleared and set to null so onPostExecute takes the direct-connect
                        // branch. For example, 1 parsed post gives a single link, while 3 posts
                        // leave the map for the picker dialog.
                        resultMap.clear();
                        resultMap = null;
                    }
                }
            } else {
                if (site == SocialMediaSite.PINTEREST) {
                    mediaLink = DownloadUtils.parsePinterestLink(token.info.getUrl(), token.secure);
                } else {
                    if (site == SocialMediaSite.GOOGLE_APP_IMAGE) {
                        mediaLink = DownloadUtils.parseGoogleImageLink(token.info.getUrl(), token.secure);
                    } else {
                        mediaLink = DownloadUtils.parseGenericLink(token.info.getUrl(), token.secure, true);
                    }
                }
            }
            // A null result from any parser leaves URL, referer and short name as they were.
            if (mediaLink != null) {
                token.info.setUrl(mediaLink.getUrl());
                token.info.setReferer(mediaLink.getName());
                // The short name now carries the parser's log, and onPostExecute feeds it to
                // resolveUrl.
                token.info.setShortName(mediaLink.getLog());
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Cancels the task held in taskRef before a new one replaces it. The cast expects that
        // slot to hold a ConnectTask.
        if (token.taskRef.get() != null) {
            ((ConnectTask) token.taskRef.get()).cancel();
        }
        // Fills the name only if the user left it empty, using the referer that the media link may
        // have just set.
        if (token.nameField.length() == 0) {
            token.nameField.setTextProgrammatically(token.info.getReferer());
        }
        if (resultMap == null || resultMap.size() == 0) {
            ConnectTask connectTask = new ConnectTask(token.mainActivity, null, token.info.getUrl(), token.info.getReferer(), token.info.getDownloadedBytes(), token.info.getUsername(), token.info.getPassword(), token.progressDialog, token.info.getName(), token.info.getSourceName(), true,
                    token.info.isTrackable(), token.info.getCookie(), token.info.getUserAgent(), token.info.isDefaultFlag(), DownloadUtils.resolveUrl(token.info.getShortName(), logBuilder), token.info.getPriority(), token.info.getHeaders());
            // Stored before execute, so even if starting fails the slot points at the new task.
            token.taskRef.set(connectTask);
            try {
                token.executor.execute(connectTask);
            } catch (Throwable t) {
                // The error toast is only shown while the screen is still there.
                if (!token.mainActivity.isActivityDestroyed()) {
                    // Shows the executor's failure message instead of letting the exception
                    // escape.
                    DownloadUtils.showToast(token.mainActivity.getApplicationContext(), t.getMessage());
                }
            }

        } else {
            // Reached only on the Reddit path with two or more posts, which is also the only path
            // that sets titleResId.
            MultiPostSocialMediaDownloadDialog dialog = new MultiPostSocialMediaDownloadDialog(token.info.getReferer(), site, token.checkBox.isChecked(), token.mainActivity);
            dialog.showDialog(token.mainActivity, resultMap, titleResId, DownloadUtils.formatMessage(token.info.getShortName(), logBuilder));
        }
    }
}
