package app.download;

/**
 * Fixes the column value type to Integer.
 */
public abstract class IntegerColumnSetter<T> extends ColumnSetter<T, Integer> {

    /**
     * Instantiate the setter for the specified column.
     *
     * @param columnName Column name.
     */
    public IntegerColumnSetter(String columnName) {
        super(Integer.class, columnName);
    }

    @Override
    public final void set(T object, Integer value) {
        // Unboxes into setValue's int, so a null value throws NullPointerException.
        setValue(object, value);
    }

    /**
     * Set a new value to the specified field of the {@code object}.
     *
     * @param object Object containing the field to be changed.
     * @param value Value to be set to the field of the {@code object}.
     */
    public abstract void setValue(T object, int value);
}
