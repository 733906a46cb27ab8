/*
 * Bundles public object pools for solver rows and variables with a 32-slot variable array, all
 * allocated empty by the constructor.
 */
package app.download;

import androidx.constraintlayout.solver.ArrayRow;
import androidx.constraintlayout.solver.SolverVariable;
import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

public class BufferPools {

  public Pool<ArrayRow> primaryPool;
  public Pool<ArrayRow> secondaryPool;
  public Pool<SolverVariable> tertiaryPool;
  public SolverVariable[] indexedEntries;

  public BufferPools() {
    // Each pool holds up to 256 released objects; acquire returns null while empty.
    this.primaryPool = new SimplePool<>(256);
    this.secondaryPool = new SimplePool<>(256);
    this.tertiaryPool = new SimplePool<>(256);
    this.indexedEntries = new SolverVariable[32];
  }
}
