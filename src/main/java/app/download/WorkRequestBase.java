package app.download;

import androidx.work.ListenableWorker;
import androidx.work.WorkRequest;
import androidx.work.impl.model.WorkSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The work request base that OneTimeWorkRequest extends. androidx.work keeps its builder's state
 * package-private, so the builder that OneTimeWorkRequest.Builder extends stands here: a new id, a
 * work spec for the worker class, and the class name as the first tag.
 */
public abstract class WorkRequestBase extends WorkRequest {

    public WorkRequestBase(UUID id, WorkSpec workSpec, Set<String> tags) {
        super(id, workSpec, tags);
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequestBase> {
        public final UUID id;
        public final WorkSpec workSpec;
        /**
         * A set, so the class name tag is held once even if added again.
         */
        public final Set<String> tags = new HashSet<>();
        public boolean backoffCriteriaSet;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            // One random id per builder; the work spec takes its string form, so the two always
            // match.
            id = UUID.randomUUID();
            workSpec = new WorkSpec(id.toString(), workerClass.getName());
            tags.add(workerClass.getName());
        }

        /**
         * Returns this builder as its own type B, so chained setters keep that type.
         */
        public abstract B getThis();

        public abstract W build();
    }
}
