package app.download;

/**
 * Sets the value of one named column, of type V, on an object of type T.
 */
public abstract class ColumnSetter<T, V> {
    /**
     * Erasure drops V at runtime, so this is the only runtime record of the value type.
     */
    public final Class<V> valueType;
    public final String columnName;

    public ColumnSetter(Class<V> valueType, String columnName) {
        this.valueType = valueType;
        this.columnName = columnName;
    }

    public abstract void set(T object, V value);
}
