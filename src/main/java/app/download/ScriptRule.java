/*
 * Plain data for a script rule that Gson reads and writes through the @Expose fields under their
 * snake_case JSON names. Each field has a getter and a setter. The AV-capture flag is stored as an
 * int and also read back as a boolean.
 */
package app.download;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScriptRule {
    /**
     * Defaults to 0 when the JSON omits script_id.
     */
    @Expose
    @SerializedName("script_id")
    private int scriptId;

    @Nullable
    @Expose
    @SerializedName("url")
    private String url;

    @Nullable
    @Expose
    @SerializedName("script")
    private String script;

    @Nullable
    @Expose
    @SerializedName("domain")
    private String domain;

    /**
     * Stored as the raw JSON number; an absent key leaves it at Java's default of 0, which reads
     * as disabled.
     */
    @Expose
    @SerializedName("disable_def_av_capture")
    private int disableDefAvCapture;

    @Nullable
    @Expose
    @SerializedName("match_condition")
    private String matchCondition;

    public ScriptRule() {
    }

    public void setUrl(@Nullable String value) {
        url = value;
    }

    public void setScript(@Nullable String value) {
        script = value;
    }

    public void setScriptId(int value) {
        scriptId = value;
    }

    public int getScriptId() {
        return scriptId;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getScript() {
        return script;
    }

    public void setDomain(@Nullable String value) {
        domain = value;
    }

    public void setMatchCondition(@Nullable String optionName) {
        matchCondition = optionName;
    }


    /**
     * Only the exact value 1 counts as enabled, so 0, 2 and -1 all return false.
     */
    public boolean isDisableDefAvCaptureEnabled() {
        return disableDefAvCapture == 1;
    }

    public void setDisableDefAvCapture(int value) {
        disableDefAvCapture = value;
    }

    @Nullable
    public String getDomain() {
        return domain;
    }

    public int getDisableDefAvCapture() {
        return disableDefAvCapture;
    }

    @Nullable
    public String getMatchCondition() {
        return matchCondition;
    }
}
