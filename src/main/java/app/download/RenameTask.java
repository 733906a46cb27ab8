/*
 * Runs a rename as a LoadingTask: setName stores the target name and must be called before
 * execute, doInBackground gives that name to the FileNameCallback and casts the result to String,
 * and onSuccess2 passes the string on.
 */
package app.download;

public class RenameTask extends LoadingTask<String> {
    private final RenameClickListener listener;
    private final FileNameCallback callback;
    private String newName;
    private final ResultCallback result;

    RenameTask(RenameClickListener l, TaskHost host, FileNameCallback c, ResultCallback r) {
        super(host);
        listener = l;
        callback = c;
        result = r;
    }

    public LoadingTask<String> setName(String name) {
        newName = name;
        return this;
    }

    @Override
    public String doInBackground() {
        return (String) callback.run(newName);
    }

    @Override
    public void onSuccess2(String s) throws Exception {
        // The result callback is optional; when it is null, the outcome is dropped.
        if (result != null)
            result.run(s);
    }
}
