/*
 * Work request for a single run of a worker, created through its nested Builder.
 */
package app.download;

import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.OverwritingInputMerger;

public final class OneTimeWorkRequest extends WorkRequestBase {

    public OneTimeWorkRequest(Builder b) {
        super(b.id, b.workSpec, b.tags);
    }

    public static final class Builder extends WorkRequestBase.Builder<Builder, OneTimeWorkRequest> {
        public Builder(Class<? extends ListenableWorker> workerClass) {
            super(workerClass);
            // Defaults the input merger to OverwritingInputMerger, so a later value for the same
            // key replaces an earlier one when inputs merge.
            workSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
        }

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public OneTimeWorkRequest build() {
            // Backoff criteria combined with a device-idle constraint are rejected on API 23 and
            // later; earlier versions build without this check.
            if (backoffCriteriaSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && workSpec.constraints.requiresDeviceIdle()) {
                throw new IllegalArgumentException(
                        "Cannot set backoff criteria on an idle mode job");
            }
            return new OneTimeWorkRequest(this);
        }
    }
}
