package app.download;

public class BufferPools {

  /**
   * Public and non-final, so any holder can replace a pool after construction.
   */
  public Pool<Entry> primaryPool;
  public Pool<Entry> secondaryPool;
  public Pool<IndexedEntry> tertiaryPool;
  public IndexedEntry[] indexedEntries;

  public BufferPools() {
    this.primaryPool = new SimplePool<>(256);
    this.secondaryPool = new SimplePool<>(256);
    this.tertiaryPool = new SimplePool<>(256);
    // A new array holds 32 null slots until entries are stored.
    this.indexedEntries = new IndexedEntry[32];
  }
}
