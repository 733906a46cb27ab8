package app.download;

/**
 * A setting of type T read once from its store: transform tells what the value means for the
 * setting, read tells whether an entry asks for it.
 */
public abstract class Setting<T> {
    public final T value;

    public Setting(T value) {
        this.value = value;
    }

    public abstract boolean transform(T data);

    public abstract boolean read(DownloadEntry3 data);
}
