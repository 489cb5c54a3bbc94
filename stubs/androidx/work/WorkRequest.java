// Stand-in for androidx.work's WorkRequest: only its id.
package androidx.work;

import java.util.UUID;

public class WorkRequest {
    public final UUID id;

    public WorkRequest(UUID id) { this.id = id; }
}
