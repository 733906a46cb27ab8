/*
 * Stores one solver row's coefficients as a singly linked list threaded through parallel arrays,
 * each slot holding a variable id, its coefficient and the index of the next slot. Entries stay in
 * ascending variable id order, so put and add first walk the list to find either a matching id or
 * the slot to link after. New slots come from tail while the arrays still have unused room. Once
 * full is set, freed slots are reused, and when no free slot is found the arrays double. Each
 * insertion or removal also updates the variable's usageInRowCount and calls addToRow or
 * removeFromRow on row, keeping the variable's own record in step with this list.
 */
package app.download;

import androidx.constraintlayout.solver.SolverVariable;

import java.util.Arrays;

// Coefficients of a row, kept as a linked list inside parallel arrays
public class ArrayRow implements androidx.constraintlayout.solver.ArrayRow.ArrayRowVariables {
    /**
     * Slot of the first entry, or -1 when the row is empty; every walk starts here.
     */
    public int head;

    /**
     * Coefficients with a magnitude below this count as zero in add.
     */
    public static float epsilon = 0.001f;
    /**
     * Number of linked entries; every walk from head takes at most this many steps.
     */
    public int size;
    /**
     * Length the arrays are copied to on growth; starts at 8 and doubles each time put or add runs
     * out of slots.
     */
    public int capacity;
    /**
     * nextIndices[s] is the slot after slot s in list order, and -1 follows the last entry.
     */
    public int[] nextIndices;
    /**
     * Variable id per slot; ids map back to SolverVariable objects through pool.indexedEntries.
     */
    public int[] variableIds;
    /**
     * Cleared by remove when the removed variable is this one.
     */
    public SolverVariable candidate;
    public float[] values;
    /**
     * Last slot handed out in sequence; while full is false the next new entry goes to tail + 1.
     * Once full is set, remove points it at the slot just freed so that slot is reused first.
     */
    public int tail;
    public final BufferPools pool;
    /**
     * Set when sequential allocation reaches the end of the arrays, and by put when size reaches
     * their length; reset by growth or clear.
     */
    public boolean full;
    /**
     * Solver row passed to addToRow and removeFromRow so each variable can track the rows it
     * appears in.
     */
    public final androidx.constraintlayout.solver.ArrayRow row;

    /**
     * Starts empty with room for 8 entries; head and tail at -1 make the first insert take slot 0.
     */
    public ArrayRow(androidx.constraintlayout.solver.ArrayRow solverRow, BufferPools pool) {
        this.size = 0;
        this.capacity = 8;
        this.candidate = null;
        this.variableIds = new int[capacity];
        this.nextIndices = new int[capacity];
        this.values = new float[capacity];
        this.head = -1;
        this.tail = -1;
        this.full = false;
        this.row = solverRow;
        this.pool = pool;
    }

    @Override
    public final void clear() {
        SolverVariable solverVariable;
        int pointer = head;

        // Detaches every listed variable from row before the list is dropped; the arrays are not
        // zeroed, since head = -1 and size = 0 make the old slots unreachable.
        for (int i = 0; pointer != -1 && i < size; i++) {
            solverVariable = pool.indexedEntries[variableIds[pointer]];
            if (solverVariable != null) {
                solverVariable.removeFromRow(row);
            }
            pointer = nextIndices[pointer];
        }

        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public String toString() {
        // Adds one " -> value : variable" piece per entry, in list order.
        String result = "";
        int pointer = head;
        for (int i = 0; pointer != -1 && i < size; i++) {
            result += " -> ";
            result += values[pointer] + " : ";
            result += pool.indexedEntries[variableIds[pointer]];
            pointer = nextIndices[pointer];
        }
        return result;
    }

    @Override
    public void divideByAmount(float value) {
        // Divides every coefficient in place; by float rules a zero divisor turns them into
        // infinities or NaN rather than throwing.
        int pointer = head;
        for (int i = 0; pointer != -1 && i < size; i++) {
            values[pointer] /= value;
            pointer = nextIndices[pointer];
        }
    }

    @Override
    public final float remove(SolverVariable solverVariable, boolean removeFromDefinition) {
        // The candidate is dropped even when the variable turns out not to be in the row.
        if (candidate == solverVariable) {
            candidate = null;
        }

        if (head == -1) {
            return 0;
        }

        int current = head;
        int previous = -1;

        // previous trails current by one step, so a match is unlinked by pointing previous past
        // it, or by moving head when the match is first.
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == solverVariable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }

                if (removeFromDefinition) {
                    solverVariable.removeFromRow(row);
                }

                // usageInRowCount drops whether or not removeFromDefinition unlinks the variable from
                // the row.
                solverVariable.usageInRowCount--;
                size--;
                // The -1 marks the slot free for the search in put and add.
                variableIds[current] = -1;

                // When full, tail now names the freed slot, so the next put or add finds
                // variableIds[tail] == -1 and reuses that slot without searching.
                if (full) {
                    tail = current;
                }

                // Returns the removed coefficient; the value stays in the array until the slot is
                // reused.
                return values[current];
            }

            previous = current;
            current = nextIndices[current];
        }

        // Not found: 0, the same value get reports for an absent variable.
        return 0;
    }

    @Override
    public int getCurrentSize() {
        return size;
    }

    @Override
    public void invert() {
        int pointer = head;
        // Negates each coefficient, e.g. 3·x - 2·y becomes -3·x + 2·y.
        for (int i = 0; pointer != -1 && i < size; i++) {
            values[pointer] *= -1;
            pointer = nextIndices[pointer];
        }
    }

    @Override
    public float getVariableValue(int targetIndex) {
        int currentIndex = head;
        int count = 0;
        // targetIndex counts list positions from head, not array slots; a position at or past size
        // gives 0.
        while (currentIndex != -1 && count < size) {
            if (count == targetIndex) {
                return values[currentIndex];
            }
            currentIndex = nextIndices[currentIndex];
            count++;
        }
        return 0;
    }

    @Override
    public final float get(SolverVariable solverVariable) {
        int variableId = solverVariable.id;
        int index = head;
        // Linear walk; 0 for an absent variable cannot be confused with a stored entry, because
        // put deletes on 0 and add unlinks sums within epsilon.
        for (int i = 0; index != -1 && i < size; i++) {
            if (variableIds[index] == variableId) {
                return values[index];
            }
            index = nextIndices[index];
        }
        return 0;
    }

    @Override
    public float use(androidx.constraintlayout.solver.ArrayRow solverRow, boolean removeFromDefinition) {
        // Substitutes the definition of solverRow's key variable: take its coefficient c here,
        // drop it, then add c times each coefficient of solverRow. Example: with 2·k here and
        // solverRow {y: 3, z: -1}, this row gains 6·y and -2·z, and 2 is returned. If k is absent,
        // c is 0 and every add is skipped under epsilon.
        float value = get(solverRow.getKey());
        remove(solverRow.getKey(), removeFromDefinition);
        final androidx.constraintlayout.solver.ArrayRow.ArrayRowVariables runVariables = solverRow.variables;
        final int count = runVariables.getCurrentSize();
        for (int i = 0; i < count; i++) {
            SolverVariable variable = runVariables.getVariable(i);
            float amount = runVariables.get(variable);
            add(variable, amount * value, removeFromDefinition);
        }
        return value;

    }

    @Override
    public final void put(SolverVariable solverVariable, float value) {
        // Zero deletes the entry instead of storing it. Unlike add, small nonzero values
        // are kept.
        if (value == 0) {
            remove(solverVariable, true);
            return;
        }

        int current = head;
        // Empty row: the entry takes slot 0 and becomes the whole list.
        if (current == -1) {
            head = 0;
            values[0] = value;
            variableIds[0] = solverVariable.id;
            nextIndices[0] = -1;
            solverVariable.usageInRowCount++;
            solverVariable.addToRow(row);
            size++;

            // Advances tail past slot 0; starting from -1 this makes tail 0.
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }

        // Looking for the first element matching our solver variable or the place
        // where we should insert the variable.
        int pointer = current;
        int previous = -1;

        for (int i = 0; pointer != -1 && i < size; i++) {
            // An existing entry is overwritten, where add would add to it.
            if (variableIds[pointer] == solverVariable.id) {
                values[pointer] = value;
                return;
            }
            // previous ends on the last entry with a smaller id, so ids stay ascending: inserting
            // 7 into 2 -> 5 -> 9 links it after 5.
            if (variableIds[pointer] < solverVariable.id) {
                previous = pointer;
            }
            pointer = nextIndices[pointer];
        }

        // needed for direct insertion
        int available = tail + 1;

        // When full, tail is reused only if remove freed it; an occupied tail forces the search
        // below.
        if (full) {
            if (variableIds[tail] != -1) {
                available = variableIds.length;
            } else {
                available = tail;
            }
        }

        // Searching for an available spot if available is out of bounds.
        if (available >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    available = i;
                    break;
                }
            }
        }

        // No free slot: the arrays double and the entry takes the first new slot. With capacity 8
        // and all slots used, it goes to slot 8, capacity becomes 16, and tail ends at 8 after the
        // increment below.
        if (available >= variableIds.length) {
            available = variableIds.length;
            capacity *= 2;
            full = false;
            tail = available - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[available] = solverVariable.id;
        values[available] = value;

        // Link after previous, or at the head when every existing id is larger.
        if (previous != -1) {
            nextIndices[available] = nextIndices[previous];
            nextIndices[previous] = available;
        } else {
            nextIndices[available] = head;
            head = available;
        }
        // Only new entries bump usageInRowCount and call addToRow; overwriting an existing one
        // returns earlier without them.
        solverVariable.usageInRowCount++;
        solverVariable.addToRow(row);

        size++;
        if (!full) {
            tail++;
        }
        // A row holding as many entries as slots counts as full even if tail has not reached the
        // end.
        if (size >= variableIds.length) {
            full = true;
        }
        // Clamp tail to the last slot so tail + 1 never indexes past the arrays while full.
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public SolverVariable getVariable(int index) {
        // As in getVariableValue, index is a list position; a position past the end gives null.
        int currentIndex = head;
        int currentCount = 0;
        while (currentIndex != -1 && currentCount < size) {
            if (currentCount == index) {
                return pool.indexedEntries[variableIds[currentIndex]];
            }
            currentIndex = nextIndices[currentIndex];
            currentCount++;
        }
        return null;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        int current = head;

        if (current == -1) {
            return false;
        }

        int pointer = current;

        for (int i = 0; pointer != -1 && i < size; i++) {
            if (variableIds[pointer] == variable.id) {
                return true;
            }
            pointer = nextIndices[pointer];
        }
        return false;
    }

    /**
     * Returns the slot holding the variable, or -1 when it is not in the row.
     */
    @Override
    public int indexOf(SolverVariable variable) {
        int pointer = head;
        for (int i = 0; pointer != -1 && i < size; i++) {
            if (variableIds[pointer] == variable.id) {
                return pointer;
            }
            pointer = nextIndices[pointer];
        }
        return -1;
    }

    @Override
    public void display() {
        System.out.print("{ " + toString() + " }");
    }

    /**
     * Bytes held by the three per-slot arrays.
     */
    @Override
    public int sizeInBytes() {
        // 4 bytes per int or float slot; at the starting capacity of 8 this is 96.
        return variableIds.length * 4 + nextIndices.length * 4 + values.length * 4;
    }

    @Override
    public void add(SolverVariable variable, float value, boolean removeFromDefinition) {
        // Contributions smaller than epsilon are dropped, so adding 0.0005 changes nothing.
        if (value > -epsilon && value < epsilon) {
            return;
        }

        int current = head;
        if (current == -1) {
            head = 0;
            values[0] = value;
            variableIds[0] = variable.id;
            nextIndices[0] = -1;
            variable.usageInRowCount++;
            variable.addToRow(row);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }

        int pointer = current;
        int previous = -1;

        for (int i = 0; pointer != -1 && i < size; i++) {
            if (variableIds[pointer] == variable.id) {
                // Sums into the existing entry; if the sum falls within epsilon the entry is
                // unlinked, e.g. 0.5 + -0.4996 = 0.0004.
                values[pointer] += value;
                if (values[pointer] > -epsilon && values[pointer] < epsilon) {
                    values[pointer] = 0;
                    if (pointer == head) {
                        head = nextIndices[pointer];
                    } else {
                        nextIndices[previous] = nextIndices[pointer];
                    }
                    if (removeFromDefinition) {
                        variable.removeFromRow(row);
                    }
                    // As in remove, a full row points tail at the slot just unlinked.
                    if (full) {
                        tail = pointer;
                    }
                    variable.usageInRowCount--;
                    size--;
                }
                return;
            }

            if (variableIds[pointer] < variable.id) {
                previous = pointer;
            }

            pointer = nextIndices[pointer];
        }

        // Slot choice and growth follow the same steps as in put.
        int available = tail + 1;

        if (full) {
            if (variableIds[tail] != -1) {
                available = variableIds.length;
            } else {
                available = tail;
            }
        }

        if (available >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    available = i;
                    break;
                }
            }
        }

        if (available >= variableIds.length) {
            available = variableIds.length;
            capacity *= 2;
            full = false;
            tail = available - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[available] = variable.id;
        values[available] = value;

        if (previous != -1) {
            nextIndices[available] = nextIndices[previous];
            nextIndices[previous] = available;
        } else {
            nextIndices[available] = head;
            head = available;
        }
        variable.usageInRowCount++;
        variable.addToRow(row);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }
}
