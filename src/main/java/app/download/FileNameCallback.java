package app.download;

/**
 * Work done with a file name chosen in the rename dialog: RenameTask runs it off the UI thread with
 * the new name and hands its result (an error message, or null when the rename worked) to the
 * dialog's result callback.
 */
public interface FileNameCallback<T, R> {

    R run(T name);
}
