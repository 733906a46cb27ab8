/*
 * Stores a solver row's sparse map from variable to coefficient in parallel arrays indexed by
 * slot. variableIds marks a free slot with -1 and values holds the coefficients. prev/next form a
 * doubly linked list that starts at head and keeps ascending id order. A fixed 16-bucket hash
 * table, chained through hashNext, finds a variable's slot by id. put, add and remove keep the
 * list, the hash chains, count and each variable's row registration in step, while positional
 * accessors walk the list from head. Coefficients within epsilon of zero are removed instead of
 * stored, and the slot arrays double when nearly full.
 */
package app.download;

import androidx.constraintlayout.solver.ArrayRow;
import androidx.constraintlayout.solver.SolverVariable;

import java.util.Arrays;

public class ArrayLinkedVariables implements ArrayRow.ArrayRowVariables {
    /**
     * Shared by every instance: any coefficient whose magnitude is below 0.001 counts as zero in
     * put and add, so changing it affects all rows.
     */
    public static float epsilon = 0.001f;
    public final BufferPools pool;
    public final ArrayRow row;
    public final int invalidIndex = -1;
    public int arraySize = 16;
    public int hashSize = 16;
    /**
     * Bucket heads keyed by variable.id % hashSize, each holding a slot or -1; growArrays never
     * resizes this table, so chains lengthen as rows grow.
     */
    public int[] hashTable = new int[hashSize];
    /**
     * Next slot in the same hash chain, or -1 at the chain's end.
     */
    public int[] hashNext = new int[arraySize];
    public int[] variableIds = new int[arraySize];
    public float[] values = new float[arraySize];
    /**
     * prev and next link occupied slots in ascending variable id order, with -1 ending the list at
     * either side.
     */
    public int[] prev = new int[arraySize];
    public int[] next = new int[arraySize];
    public int count = 0;
    /**
     * First slot of the list, -1 when empty.
     */
    public int head = -1;

    public ArrayLinkedVariables(ArrayRow row, BufferPools pool) {
        this.row = row;
        this.pool = pool;
        clear();
    }

    @Override
    public void clear() {
        // Detaches the row from each variable first, while variableIds can still resolve them;
        // wiping the arrays before this would lose those references.
        for (int i = 0, count = this.count; i < count; i++) {
            SolverVariable variable = getVariable(i);
            if (variable != null) {
                variable.removeFromRow(row);
            }
        }
        for (int i = 0; i < arraySize; i++) {
            variableIds[i] = -1;
            hashNext[i] = -1;
        }
        for (int i = 0; i < hashSize; i++) {
            hashTable[i] = -1;
        }
        count = 0;
        head = -1;
    }

    @Override
    public void divideByAmount(float amount) {
        // Walks the list rather than the arrays so free slots are skipped; dividing by zero gives
        // infinities or NaN without an exception.
        for (int i = 0, count = this.count, current = head; i < count && current != -1; i++) {
            values[current] /= amount;
            current = next[current];
        }
    }

    @Override
    public float remove(SolverVariable v, boolean removeFromDefinition) {
        int index = indexOf(v);
        if (index == -1) {
            return 0;
        }
        // Must run before variableIds[index] is reset, since the hash chain is searched by
        // comparing stored ids.
        removeFromHashTable(v);
        float value = values[index];
        if (head == index) {
            head = next[index];
        }
        variableIds[index] = -1;
        // Splices the slot out of the list; its own prev/next are left as they are and are
        // overwritten by initEntry when the slot is reused.
        if (prev[index] != -1) {
            next[prev[index]] = next[index];
        }
        if (next[index] != -1) {
            prev[next[index]] = prev[index];
        }
        count--;
        v.usageInRowCount--;
        if (removeFromDefinition) {
            v.removeFromRow(row);
        }
        return value;
    }

    @Override
    public int getCurrentSize() {
        return count;
    }

    @Override
    public void invert() {
        for (int i = 0, count = this.count, current = head; i < count && current != -1; i++) {
            values[current] *= -1;
            current = next[current];
        }
    }

    @Override
    public float getVariableValue(int index) {
        // Position-based lookup: index 0 is head, so cost grows with index; positions past the end
        // return 0.
        for (int i = 0, count = this.count, current = head; i < count && current != -1; i++) {
            if (i == index) {
                return values[current];
            }
            current = next[current];
        }
        return 0;
    }

    @Override
    public float get(SolverVariable variable) {
        int index = indexOf(variable);
        return index != -1 ? values[index] : 0f;
    }

    @Override
    public float use(ArrayRow row, boolean removeFromDefinition) {
        // Substitutes row's definition for its key variable: if this holds 2·x and row has key x
        // with variables {y: 3}, value is 2, x is removed, and 3 × 2 = 6 is added to y.
        float value = get(row.getKey());
        remove(row.getKey(), removeFromDefinition);
        // row.variables must itself be an ArrayLinkedVariables, or the cast throws
        // ClassCastException.
        ArrayLinkedVariables variables = (ArrayLinkedVariables) row.variables;
        // Scans slots in array order and skips free ones. Only i counts occupied slots, so the
        // loop stops after getCurrentSize() entries.
        for (int i = 0, count = variables.getCurrentSize(), j = 0; i < count; j++) {
            if (variables.variableIds[j] == -1) {
                continue;
            }
            final float amount = variables.values[j];
            // pool.indexedEntries maps a stored id back to its SolverVariable; add may cancel an
            // existing term to zero and remove it.
            add(pool.indexedEntries[variables.variableIds[j]], amount * value, removeFromDefinition);
            i++;
        }
        return value;
    }

    @Override
    public void put(SolverVariable variable, float value) {
        // A near-zero value deletes the entry instead of storing it, which also unregisters the
        // row from the variable.
        if (value > -epsilon && value < epsilon) {
            remove(variable, true);
            return;
        }
        // The first entry goes straight into slot 0 as the list head.
        if (count == 0) {
            initEntry(0, variable, value);
            addToHashTable(variable, 0);
            head = 0;
        } else {
            int index = indexOf(variable);
            if (index != -1) {
                values[index] = value;
                return;
            } else if (this.count + 1 >= arraySize) {
                growArrays();
            }
            int current = head;
            int previous = -1;

            // Tracks the last entry with a smaller id to keep ascending order; previous stays -1
            // when the new id is the smallest, making the new entry the head.
            for (int i = 0, count = this.count; i < count && current != -1; i++) {
                if (variableIds[current] == variable.id) {
                    values[current] = value;
                    return;
                }
                if (variableIds[current] < variable.id) {
                    previous = current;
                }
                current = next[current];
            }
            insertEntry(previous, variable, value);
        }
    }

    @Override
    public SolverVariable getVariable(int index) {
        if (count == 0) {
            return null;
        }
        for (int i = 0, count = this.count, current = head; i < count && current != -1; i++) {
            if (i == index && current != -1) {
                return pool.indexedEntries[variableIds[current]];
            }
            current = next[current];
        }
        return null;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        return indexOf(variable) != -1;
    }

    @Override
    public void add(SolverVariable v, float value, boolean removeFromDefinition) {
        // Adding a near-zero amount changes nothing.
        if (value > -epsilon && value < epsilon) {
            return;
        }
        int index = indexOf(v);
        if (index == -1) {
            put(v, value);
        } else {
            values[index] += value;
            // A sum that cancels, such as 0.5 + -0.5, drops the entry; removeFromDefinition
            // decides whether the variable also drops this row.
            if (values[index] > -epsilon && values[index] < epsilon) {
                values[index] = 0;
                remove(v, removeFromDefinition);
            }
        }
    }

    @Override
    public String toString() {
        String str = hashCode() + " { ";
        for (int i = 0, count = this.count; i < count; i++) {
            SolverVariable variable = getVariable(i);
            if (variable != null) {
                str += variable + " = " + getVariableValue(i) + " ";

                // getVariable and getVariableValue each walk from head, so building this string is
                // quadratic in count.
                int index = indexOf(variable);
                str += "[p: ";
                if (prev[index] != -1) {
                    str += pool.indexedEntries[variableIds[prev[index]]];
                } else {
                    str += "none";
                }
                str += ", n: ";
                if (next[index] != -1) {
                    str += pool.indexedEntries[variableIds[next[index]]];
                } else {
                    str += "none";
                }
                str += "]";
            }
        }

        str += " }";
        return str;
    }

    @Override
    public void display() {
        System.out.print(toString());
    }

    /**
     * Bytes held by the per-slot arrays and the hash table.
     */
    @Override
    public int sizeInBytes() {
        // Each element is a 4-byte int or float, so a fresh instance reports 6 × 16 × 4 = 384.
        return (variableIds.length + values.length + prev.length + next.length + hashNext.length + hashTable.length) * 4;
    }

    /**
     * The caller passes the slot that should come before the new one, or -1 to make it the head;
     * the new slot is also appended to its hash chain.
     */
    public final void insertEntry(int previous, SolverVariable variable, float value) {
        int freeIndex = findEmptySlot();

        initEntry(freeIndex, variable, value);
        if (previous != -1) {
            prev[freeIndex] = previous;
            next[freeIndex] = next[previous];
            next[previous] = freeIndex;
        } else {
            prev[freeIndex] = -1;
            if (count > 0) {
                next[freeIndex] = head;
                head = freeIndex;
            } else {
                next[freeIndex] = -1;
            }
        }
        // Back-links the successor, whether that is previous's old next or the former head.
        if (next[freeIndex] != -1) {
            prev[next[freeIndex]] = freeIndex;
        }
        addToHashTable(variable, freeIndex);
    }

    public final void addToHashTable(SolverVariable variable, int index) {
        // Example: id 35 with 16 buckets lands in bucket 3, and a new slot is appended at the tail
        // of that bucket's chain.
        int key = variable.id % hashSize;
        int entry = hashTable[key];
        if (entry == -1) {
            hashTable[key] = index;
        } else {
            while (hashNext[entry] != -1) {
                entry = hashNext[entry];
            }
            hashNext[entry] = index;
        }
        // Ends the chain at the new slot, clearing any stale link left from an earlier use of that
        // slot.
        hashNext[index] = -1;
    }

    public int indexOf(SolverVariable variable) {
        if (count == 0 || variable == null) {
            return -1;
        }
        int key = variable.id;
        int hash = key % hashSize;
        int entry = hashTable[hash];
        if (entry == -1) {
            return -1;
        }
        // Checks the bucket head first, then follows hashNext comparing the next slot's id, so a
        // miss walks the whole chain.
        if (variableIds[entry] == key) {
            return entry;
        }
        while (hashNext[entry] != -1 && variableIds[hashNext[entry]] != key) {
            entry = hashNext[entry];
        }
        if (hashNext[entry] != -1 && variableIds[hashNext[entry]] == key) {
            return hashNext[entry];
        }
        return -1;
    }

    public final void removeFromHashTable(SolverVariable v) {
        int key = v.id;
        int hash = key % hashSize;
        int entry = hashTable[hash];
        if (entry == -1) {
            return;
        }
        // When the bucket head matches, the bucket now points to its successor.
        if (variableIds[entry] == key) {
            hashTable[hash] = hashNext[entry];
            hashNext[entry] = -1;
            return;
        }
        while (hashNext[entry] != -1 && variableIds[hashNext[entry]] != key) {
            entry = hashNext[entry];
        }
        // Otherwise unlinks the matching slot from inside the chain; with no match the table is
        // left unchanged.
        if (hashNext[entry] != -1 && variableIds[hashNext[entry]] == key) {
            int oldNext = hashNext[entry];
            hashNext[entry] = hashNext[oldNext];
            hashNext[oldNext] = -1;
        }
    }

    /**
     * Registers the row on the variable and increments usageInRowCount and count; remove reverses both
     * counters.
     */
    public final void initEntry(int freeIndex, SolverVariable variable, float value) {
        variableIds[freeIndex] = variable.id;
        values[freeIndex] = value;
        prev[freeIndex] = -1;
        next[freeIndex] = -1;
        variable.addToRow(row);
        variable.usageInRowCount++;
        count++;
    }

    public final void growArrays() {
        int newSize = arraySize * 2;
        variableIds = Arrays.copyOf(variableIds, newSize);
        values = Arrays.copyOf(values, newSize);
        prev = Arrays.copyOf(prev, newSize);
        next = Arrays.copyOf(next, newSize);
        hashNext = Arrays.copyOf(hashNext, newSize);
        // New slots are marked free, and initEntry sets their prev/next before use; hashTable
        // keeps its size because it is keyed by id, not by slot.
        for (int i = arraySize; i < newSize; i++) {
            variableIds[i] = -1;
            hashNext[i] = -1;
        }
        arraySize = newSize;
    }

    public final int findEmptySlot() {
        // Returns the lowest free slot, or -1 when every slot is taken.
        for (int i = 0; i < arraySize; i++) {
            if (variableIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }
}
