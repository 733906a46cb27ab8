package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import app.download.BackgroundTask;
import app.download.ConnectTask;
import app.download.DownloadUtils;
import app.download.MediaLink;
import app.download.SocialMediaSite;

import idm.internet.download.manager.adm.lite.R;

import java.util.Map;

/**
 * Resolves a social media page link into a direct media link, or into a set of choices for
 * multi-post sites, before the usual connect step runs.
 */
public class SocialMediaLinkFetchTask extends BackgroundTask<Void> {

    public final SocialMediaSite site;
    public final DownloadButtonListener token;
    public StringBuilder logBuilder = new StringBuilder();
    public Map<String, Integer> resultMap;
    public int titleResId;

    public SocialMediaLinkFetchTask(DownloadButtonListener downloadButtonListener, SocialMediaSite site) {
        this.token = downloadButtonListener;
        this.site = site;
    }

    @Override
    public Void doInBackground() {
        try {
            // Stays null when a site returns several items or nothing. In that case the info of
            // the token is left unchanged.
            MediaLink mediaLink = null;
            if (site == SocialMediaSite.REDDIT) {
                titleResId = R.string.slide_number_x;
                // The Reddit lookup writes its diagnostics into logBuilder, which is later
                // attached to the connect step or to the choice dialog.
                resultMap = DownloadUtils.fetchRedditLinks(token.info.getLink(), token.secure, logBuilder);
                if (resultMap != null && resultMap.size() > 0) {
                    // A single post is downloaded directly instead of offering a choice
                    if (resultMap.size() == 1) {
                        mediaLink = new MediaLink(resultMap.keySet().iterator().next(), token.info.getLink(), logBuilder.toString());
                        // The map is cleared and set to null so that onPostExecute takes the
                        // direct-connect path instead of showing the chooser.
                        resultMap.clear();
                        resultMap = null;
                    }
                }
            } else {
                if (site == SocialMediaSite.PINTEREST) {
                    mediaLink = DownloadUtils.fetchPinterestLink(token.info.getLink(), token.secure);
                } else {
                    if (site == SocialMediaSite.GOOGLE_APP_IMAGE) {
                        mediaLink = DownloadUtils.fetchGoogleImage(token.info.getLink(), token.secure);
                    } else {
                        mediaLink = DownloadUtils.fetchGeneric(token.info.getLink(), token.secure, true);
                    }
                }
            }
            // The token info is only overwritten when a link was actually resolved. Otherwise the
            // original page link is connected as it is.
            if (mediaLink != null) {
                token.info.setUrl(mediaLink.getUrl());
                token.info.setAlternateName(mediaLink.getName());
                token.info.setComment(mediaLink.getLog());
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Any earlier task stored in taskRef is cancelled before a new one is stored, so that two
        // connect tasks never run for the same token.
        if (token.taskRef.get() != null) {
            token.taskRef.get().cancel();
        }
        // A title is only filled in when the user has not typed a name already.
        if (token.nameField.length() == 0) {
            token.nameField.setTextProgrammatically(token.info.getTitle());
        }
        // One result or none goes straight to ConnectTask. Two or more results open the multi-post
        // chooser.
        if (resultMap == null || resultMap.size() == 0) {
            ConnectTask connectTask = new ConnectTask(token.activity, null, token.info.getLink(), token.info.getUserAgent(), token.info.getCookies(), token.info.getSavePath(), token.info.getFileSize(), token.progressDialog, token.info.getHeaders(), token.info.isDirect(), true,
                    token.info.getMimeType(), token.info.getTitle(), token.info.getDescription(), token.info.getLocation(), DownloadUtils.formatMessage(token.info.getReferer(), logBuilder), token.info.getThumbnail(), token.info.getPriority());
            token.taskRef.set(connectTask);
            try {
                token.executor.execute(connectTask);
            } catch (Throwable t) {
                // The error toast is only shown when the host is not ready.
                if (!token.host.isHostReady()) {
                    DownloadUtils.showToast(token.activity.getApplicationContext(), t.getMessage());
                }
            }

        } else {
            MultiPostSocialMediaDownloadDialog dialog = new MultiPostSocialMediaDownloadDialog(token.info.getTitle(), site, token.checkBox.isChecked(), token.activity);
            dialog.showDialog(token.activity, resultMap, titleResId, DownloadUtils.formatMessage(token.info.getReferer(), logBuilder));
        }
    }
}
