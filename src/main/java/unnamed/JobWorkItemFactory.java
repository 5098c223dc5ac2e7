/*
 * Wraps an Intent in a new JobWorkItem through a static factory method.
 */
package unnamed;

import android.app.job.JobWorkItem;
import android.content.Intent;

public abstract class JobWorkItemFactory {

    public static JobWorkItem createJobWorkItem(Intent intent) {
        return new JobWorkItem( intent );
    }
}
