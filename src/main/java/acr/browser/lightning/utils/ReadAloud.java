package acr.browser.lightning.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

import org.jsoup.Jsoup;

/**
 * Reads a page's text aloud with the system's text-to-speech engine: the browser's "Read webpage
 * aloud" (the shown page) and the tile of that name (the page whose link is copied, through
 * Downloader). The engine is let go once the last part is spoken.
 */
public final class ReadAloud {

    private ReadAloud() {
    }

    /**
     * Speaks the text of the page's HTML (its words as shown, without tags, scripts or styles), in
     * parts of the engine's longest input; an empty page is reported.
     */
    public static void speak(Context context, String html) {
        final Context app = context.getApplicationContext();
        final String text = TextUtils.isEmpty(html) ? "" : Jsoup.parse(html).text().trim();
        if (text.isEmpty()) {
            DownloadUtils.showError(app, app.getString(R.string.err_no_page_source));
            return;
        }
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(app, status -> {
            if (status != TextToSpeech.SUCCESS) {
                if (engine[0] != null) { // null when no engine binds: the failure comes inside the constructor
                    engine[0].shutdown();
                }
                return;
            }
            final String last = String.valueOf(text.length());
            engine[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (last.equals(utteranceId)) {
                        engine[0].shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    engine[0].shutdown();
                }
            });
            int max = TextToSpeech.getMaxSpeechInputLength();
            for (int start = 0; start < text.length(); start += max) {
                int end = Math.min(text.length(), start + max);
                engine[0].speak(text.substring(start, end), TextToSpeech.QUEUE_ADD, null, String.valueOf(end));
            }
        });
    }
}
