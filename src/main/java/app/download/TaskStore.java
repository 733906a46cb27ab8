/*
 * Inserts, looks up and deletes WorkSpec records by their string id.
 */
package app.download;

import androidx.work.impl.model.WorkSpec;

public interface TaskStore {

  void insert(WorkSpec workSpec);

  WorkSpec getWorkSpec(String id);

  void delete(String id);
}
