/*
 * Holds a hit's url, src and title. The constructor and each setter store an empty string as null,
 * so callers need only test for null.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class HitResult {
    private String src;
    private String url;
    private String title;


    public HitResult() {
    }

    public HitResult(@Nullable String url, @Nullable String src, @Nullable String title) {
        this.url = TextUtils.isEmpty(url) ? null : url;
        this.src =TextUtils.isEmpty(src) ? null : src;
        this.title= TextUtils.isEmpty(title) ? null : title;
    }

    @Nullable
    public String getSrc() {
        return src;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setSrc(@Nullable String src) {
        this.src = TextUtils.isEmpty(src) ? null : src;
    }

    public void setTitle(@Nullable String title) {
        this.title = TextUtils.isEmpty(title) ? null : title;
    }

    public void setUrl(@Nullable String url) {
        this.url = TextUtils.isEmpty(url) ? null : url;
    }
}
