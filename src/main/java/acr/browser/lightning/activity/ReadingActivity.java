package acr.browser.lightning.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.download.DownloadUtils;
import app.download.LoadingTask;
import idm.internet.download.manager.adm.lite.R;

/**
 * Reading mode: loads the page at the "ReadingUrl" extra and shows its title and the text of its
 * paragraphs (the whole body text when the page has no paragraphs) as plain, selectable text.
 */
public class ReadingActivity extends MyAppCompatActivity {

    private TextView titleView;
    private TextView bodyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A failure here is ignored. The toolbar still gets its back arrow below, and that arrow
        // finishes the screen.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.readingTitle);
        bodyView = findViewById(R.id.readingBody);

        // A missing intent, a missing extra or an empty URL shows the invalid-URL error and closes
        // the screen before any load starts.
        final String url = getIntent() == null ? null : getIntent().getStringExtra("ReadingUrl");
        if (TextUtils.isEmpty(url)) {
            DownloadUtils.showError(this, getString(R.string.err_invalid_url));
            finish();
            return;
        }
        new LoadingTask<String[]>(this, true) {
            @Override
            public String[] doInBackground() throws Throwable {
                // The fetch runs in doInBackground, and the page is reduced to two strings there,
                // so only text reaches the views.
                return extract(Jsoup.connect(url).get());
            }

            @Override
            public void onSuccess2(String[] page) throws Exception {
                // Index 0 is the title and index 1 is the text, as extract returns them.
                titleView.setText(page[0]);
                bodyView.setText(page[1]);
            }
        }.execute();
    }

    /** The page's title and its readable text: one paragraph per block, separated by a blank line. */
    public static String[] extract(Document document) {
        StringBuilder text = new StringBuilder();
        // Blank paragraphs are skipped, so no empty gap appears: paragraphs "A", " ", "B" give
        // "A\n\nB".
        for (Element paragraph : document.select("p")) {
            String value = paragraph.text().trim();
            if (value.length() > 0) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(value);
            }
        }
        // The whole body is used only when no paragraph had text, and then as one block without
        // separators.
        if (text.length() == 0 && document.body() != null) {
            text.append(document.body().text());
        }
        return new String[]{document.title(), text.toString()};
    }
}
