package unnamed;

/**
 * What a JobService hands its jobs to. The service asks which job kinds a handler serves
 * (BackupJobs, ImportJobs) with instanceof.
 */
public interface JobHandler {
}
