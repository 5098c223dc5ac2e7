package unnamed;

import android.media.session.MediaSessionManager;

/**
 * Helpers for Media Session APIs.
 */
public abstract class MediaSessionHelper {
    /**
     * Create a remote user info object.
     *
     * @param packageName Package name.
     * @param pid         Process ID.
     * @param uid         User ID.
     *
     * @return Remote user info.
     */
    public static MediaSessionManager.RemoteUserInfo createRemoteUserInfo(
            String packageName,
            int pid,
            int uid
    ) {
        // The arguments are passed through unchanged. Nothing is checked here.
        return new MediaSessionManager.RemoteUserInfo(
                packageName,
                pid,
                uid
        );
    }
}
