/*
 * Keeps a solver goal row as an id-sorted array of variables, each carrying a 9-entry
 * goalStrengthVector whose index 8 weighs most in comparisons. addError seeds a variable,
 * updateFromRow substitutes a pivot row by folding the pivot's scaled vector into the row's
 * variables, and getPivotCandidate picks the smallest negative vector. The shared RowCursor is
 * repointed with setVariable before each vector operation, so its methods act on the variable set
 * last.
 */
package app.download;

import androidx.constraintlayout.solver.ArrayRow;
import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.SolverVariable;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Goal row that keeps its variables ordered by id and picks the pivot by comparing their value vectors.
 */
public class SimplexSolver extends ArrayRow {

  /**
   * Initial array length; addVariable doubles it when full, e.g. 128 to 256.
   */
  public int capacity = 128;

  public SolverVariable[] variables = new SolverVariable[capacity];
  public SolverVariable[] tempVariables = new SolverVariable[capacity];
  /**
   * Slots 0..variableCount-1 are live and kept in ascending id order.
   */
  public int variableCount = 0;
  public BufferPools pool;

  public RowCursor cursor = new RowCursor(this);

  public SimplexSolver(BufferPools pool) {
    super(pool);
    this.pool = pool;
  }

  /**
   * Every method except toString reads variable.goalStrengthVector, so setVariable must come
   * first.
   */
  public class RowCursor {
     public SimplexSolver solver;

    public SolverVariable variable;
    public RowCursor(SimplexSolver parent){
      this.solver = parent;

    }

    public void setVariable(SolverVariable variable) {
      this.variable = variable;
    }

    /**
     * If the variable is already in the goal, v's scaled vector is added, entries under 0.0001 in
     * magnitude snap to 0, and an all-zero result removes it. Otherwise the scaled vector
     * overwrites the old one and true tells the caller to add it, e.g. v[3] = 2, coef = 0.5 gives
     * 1 at index 3.
     */
    public boolean updateFrom(SolverVariable v, float coef) {
      boolean updated = false;
      if (variable.inGoal) {
        boolean zero = true;
        for (int i = 0; i < 9; i++) {
          variable.goalStrengthVector[i] += v.goalStrengthVector[i] * coef;
          if (Math.abs(variable.goalStrengthVector[i]) < 0.0001F) {
            variable.goalStrengthVector[i] = 0;
          } else {
            zero = false;
          }
        }
        if (zero) {
          removeVariable(variable);
        }
      } else {
        for (int i = 0; i < 9; i++) {
          if (v.goalStrengthVector[i] != 0) {
            float value = v.goalStrengthVector[i] * coef;
            if (Math.abs(value) < 0.0001F) {
              value = 0;
            }
            variable.goalStrengthVector[i] = value;
          }
          else variable.goalStrengthVector[i] = 0;
        }
        updated = true;
      }
      return updated;
    }

    /**
     * The first differing entry from index 8 downward decides, e.g. -2 against -1 at index 8 means
     * smaller; equal vectors give false.
     */
    public final boolean isSmallerThan(SolverVariable v) {
      for (int i = 8; i >= 0; i--) {
        if (v.goalStrengthVector[i] == variable.goalStrengthVector[i]) continue;
        return variable.goalStrengthVector[i] < v.goalStrengthVector[i];
      }
      return false;
    }

    public void clearValues() {
      Arrays.fill(variable.goalStrengthVector, 0);
    }

    @Override
    public String toString() {
      String text = "[ ";
      if (variable != null) {
        for (int i = 0; i < 9; i++) {
          text += variable.goalStrengthVector[i] + " ";
        }
      }
      text += "] ";

      text += variable;
      return text;
    }

    /**
     * Sign of the highest-index non-zero entry; an all-zero vector is not negative.
     */
    public final boolean isNegative() {
      for (int i = 8; i >= 0; i--) {
        if (variable.goalStrengthVector[i] > 0) {
          return false;
        } else if (variable.goalStrengthVector[i] < 0) {
          return true;
        }
      }
      return false;
    }


  }

  @Override
  public void updateFromRow(LinearSystem system, ArrayRow row, boolean removeFromDefinition) {
    // A row without a key has nothing to substitute, so the goal stays unchanged.
    SolverVariable pivot = row.getKey();
    if (pivot == null) return;

    final ArrayRowVariables rowVariables = row.variables;
    final int rowSize = rowVariables.getCurrentSize();
    // Each row variable takes the pivot's vector scaled by its coefficient, and the constant grows
    // by row.constantValue times that coefficient.
    for (int j = 0; j < rowSize; j++) {
      SolverVariable v = rowVariables.getVariable(j);
      float coef = rowVariables.getVariableValue(j);
      cursor.setVariable(v);
      boolean added = cursor.updateFrom(pivot, coef);
      if (added) {
        addVariable(v);
      }
      constantValue += row.constantValue * coef;
    }
    removeVariable(pivot);
  }

  @Override
  public void clear() {
    // Only counters reset; stale slots past variableCount are overwritten by later adds.
    this.variableCount = 0;
    this.constantValue = 0;
  }

  @Override
  public boolean isEmpty() {
    return variableCount == 0;
  }

  @Override
  public String toString() {
    String text = " goal -> (" + constantValue + ") : ";
    for (int i = 0; i < variableCount; i++) {
      SolverVariable variable = variables[i];
      cursor.setVariable(variable);

      text += cursor + " ";
    }
    return text;
  }

  @Override
  public SolverVariable getPivotCandidate(LinearSystem system, boolean[] ignored) {
    // The first negative variable becomes the candidate, then any smaller one replaces it; ignored
    // is indexed by id, and null means none qualified.
    int pivotIndex = -1;
    for (int i = 0; i < variableCount; i++) {
      final SolverVariable variable = variables[i];
      if (ignored[variable.id]) {
        continue;
      }
      cursor.setVariable(variable);

      if (pivotIndex == -1) {
        if (cursor.isNegative()) {
          pivotIndex = i;
        }
      } else if (cursor.isSmallerThan(variables[pivotIndex])) {
        pivotIndex = i;
      }
    }

    return pivotIndex == -1 ? null : variables[pivotIndex];
  }

  @Override
  public void addError(SolverVariable v) {
    cursor.setVariable(v);
    cursor.clearValues();

    // After clearing, only the strength slot is 1, e.g. strength 2 gives [0, 0, 1, 0, 0, 0, 0, 0,
    // 0].
    v.goalStrengthVector[v.strength] = 1;
    addVariable(v);
  }


  public final void addVariable(SolverVariable v) {
    if (variableCount + 1 > variables.length) {
      variables = Arrays.copyOf(variables, variables.length * 2);
      tempVariables = Arrays.copyOf(variables, variables.length * 2);
    }
    variables[variableCount] = v;
    variableCount++;

    // re-sort by id when the new variable is out of order with the previous one
    if (variableCount > 1 && variables[variableCount - 2].id > v.id) {
      // An out-of-order id triggers a sort of the live slots through tempVariables, e.g. ids 3, 7,
      // 5 become 3, 5, 7.
      for (int i = 0; i < variableCount; i++) {
        tempVariables[i] = variables[i];
      }
      Arrays.sort(tempVariables, 0, variableCount, new Comparator<SolverVariable>() {
        @Override
        public int compare(SolverVariable o1, SolverVariable o2) {
          return o1.id - o2.id;
        }
      });
      for (int i = 0; i < variableCount; i++) {
        variables[i] = tempVariables[i];
      }
    }
    // Marks membership so updateFrom sums into the vector next time, then passes this row to
    // v.addToRow.
    v.inGoal = true;
    v.addToRow(this);
  }


  /**
   * Shifts later entries left to keep id order; a variable not present is ignored.
   */
  public final void removeVariable(SolverVariable variable) {
    for (int i = 0; i < variableCount; i++) {
      if (variables[i] == variable) {
        for (int j = i; j < variableCount - 1; j++) {
          variables[j] = variables[j + 1];
        }
        variableCount--;
        variable.inGoal = false;
        return;
      }
    }
  }
}
