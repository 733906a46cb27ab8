/*
 * Holds six distinct int constants filled in by the static block.
 */
package androidx.fragment;

public final class R$animator {

    public static final int ANIMATOR_1;
    public static final int ANIMATOR_2;
    public static final int ANIMATOR_3;
    public static final int ANIMATOR_4;
    public static final int ANIMATOR_5;
    public static final int ANIMATOR_6;

    static {
        // Values are not in name order: ANIMATOR_5 is lowest at 2130837507 and ANIMATOR_2 highest
        // at 2130837512.
        ANIMATOR_1 = 2130837511;
        ANIMATOR_2 = 2130837512;
        ANIMATOR_3 = 2130837510;
        ANIMATOR_4 = 2130837508;
        ANIMATOR_5 = 2130837507;
        ANIMATOR_6 = 2130837509;
    }
}
