/*
 * Contract for reporting validity, exposing an int table and serializing to a CodedStream.
 */
package app.download;

public interface Filter {
	boolean isValid();

	int[][] getTable();

	void writeTo(CodedStream output);

	int getSerializedSize();
}
