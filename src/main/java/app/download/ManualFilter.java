/*
 * Gson-mapped pair of an integer type and a string value, serialized under the short keys "a" and
 * "b"; only value can change after construction.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ManualFilter {
    @SerializedName("a")
    @Expose
    private int type;
    @SerializedName("b")
    @Expose
    private String value;

    public ManualFilter() {
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ManualFilter(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
