/*
 * Carries a separate CharSequence message in a public field.
 */
package app.download;

public class MessageException extends Exception {

    /**
     * Stays null until set, apart from Exception's getMessage.
     */
    public CharSequence message = null;


    public CharSequence getMessageText() {
        return message;
    }
}
