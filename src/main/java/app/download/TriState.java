package app.download;

/**
 * A yes / no / not known answer, as stored for a download's range (resume) support: NONE is
 * code 0, YES code 1 and NO code 2.
 */
public enum TriState {
    NONE(0), YES(1), NO(2);

    public final int code;

    TriState(int code) {
        this.code = code;
    }

    /**
     * The stored code of this answer.
     */
    public int getCode() {
        return code;
    }
}
