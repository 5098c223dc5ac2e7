package unnamed;

/**
 * Why a backup run ended, sent by name as the status error code.
 */
public enum BackupTermination {
    /** Ended before running to completion, for example with every backup type switched off. */
    E_TERM
}
