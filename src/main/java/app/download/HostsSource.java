/*
 * Describes one hosts list source: its id, name, path, size, last-update time and a type. The
 * five-argument constructor infers the type from the file name, while the six-argument one takes
 * the type as given.
 */
package app.download;

public class HostsSource {

    public int id;
    public String name;
    public String path;
    public long size;
    public long lastUpdated;
    public SourceType type = SourceType.NONE;


    public HostsSource(int id, String name, String path, long size, long lastUpdated) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastUpdated = lastUpdated;
        // the online hosts list is recognised by its file name
        try {
            // Any Throwable while building the StorageFile or reading its name, such as a bad
            // path, falls back to FILE instead of failing the constructor.
            StorageFile f = new StorageFile(path);
            if (f.getName().equalsIgnoreCase("hosts-online.txt")){
                type = SourceType.ONLINE;
            } else {
                type = SourceType.FILE;
            }
        } catch (Throwable e) {
            type = SourceType.FILE;
        }

    }


    public HostsSource(SourceType type, int id, String name, String path, long size, long lastUpdated) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastUpdated = lastUpdated;
        // No name check is made here, so this is the only constructor that can produce INTERNAL or
        // NONE.
        this.type = type;


    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SourceType getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getPath() {
        return path;
    }


    public enum SourceType {
        NONE(-1), INTERNAL(0), ONLINE(1), FILE(2);

        /**
         * Numeric code kept alongside each constant; NONE uses -1.
         */
        public final int code;

        SourceType(int code) {
            this.code = code;
        }
    }
}
