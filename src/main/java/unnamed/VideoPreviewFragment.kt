/*
 * Streams a preview item's video over HTTP into an ExoPlayer that is shown in a PlayerView. The
 * player exists only while the fragment is visible to the user and its view exists. Above API 23
 * (M), the player is built in onViewCreated or onResume and released in onDestroyView; on API 23
 * and below, it is built in onResume and released in onPause. setUserVisibleHint builds or
 * releases the player when visibility changes. releasePlayer saves the position, so the next
 * preparePlayer resumes there paused, and PlayerListener shows the progress bar while buffering.
 */
package unnamed

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.aldedor.android.R
import com.aldedor.android.preview.PreviewFragment

class VideoPreviewFragment : PreviewFragment() {

    private var playerView: PlayerView? = null
    private var player: SimpleExoPlayer? = null
    private var progressBar: ProgressBar? = null
    private var errorView: TextView? = null
    /**
     * true only for the first player, so playback starts on its own once. releasePlayer sets it to
     * false, so any rebuilt player resumes paused.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var userVisible = false
    private val playerListener = PlayerListener()


    private fun createMediaSource(uri: Uri): MediaSource {
        // The string is the user agent sent with each HTTP request; the progressive source plays a
        // single media file.
        val httpDataSourceFactory = DefaultHttpDataSourceFactory("vaultapp-preview")
        return ProgressiveMediaSource.Factory(httpDataSourceFactory)
                .createMediaSource(uri)
    }

    /**
     * Each call builds a new player, binds it to the view and restores the saved window and
     * position before preparing. prepare(..., false, false) keeps that seek instead of resetting
     * it. getSettings()!! throws when settings are absent.
     */
    private fun preparePlayer() {
        val renderersFactory = DefaultRenderersFactory(requireContext())
        val trackSelector: DefaultTrackSelector = DefaultTrackSelector()
        val loadControl: DefaultLoadControl = DefaultLoadControl()
        player = SimpleExoPlayer.Builder(requireContext(), renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        player!!.addListener(playerListener)

        playerView?.player = player
        player!!.playWhenReady = playWhenReady
        player!!.seekTo(currentWindow, playbackPosition)

        // Build the file URI from the server base URL and the item's path
        val fileUri = Uri.parse(getSettings()!!.apiUrl + previewItem?.getUrl())

        // Prepare media source
        val mediaSource: MediaSource = this.createMediaSource(fileUri)

        // Set player source

        player!!.prepare(mediaSource, false, false)
    }

    /**
     * Does nothing when there is no player. The position and window are read before release(),
     * which discards the player's state.
     */
    private fun releasePlayer() {
        if (player != null) {
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = false
            player!!.removeListener(playerListener)
            player!!.release()
            player = null
        }
    }

    override fun clearViewCache() {
        cache.clear()
    }

    override fun getPreviewContainer(): ViewGroup? {
        return playerView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.preview_video_layout, container, false) as ViewGroup
        playerView = layout.findViewById(R.id.video_view)
        progressBar = layout.findViewById(R.id.pbPlayer)
        errorView = layout.findViewById(R.id.tvErrorPreview)
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // On newer releases the player outlives onPause and is released only with the view.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On API 23 and below, onPause has always released the player, so it is rebuilt here. On
        // newer releases it is rebuilt only if visibility changes released it. In both cases the
        // user must currently see the fragment.
        if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null) && userVisible) {
            preparePlayer()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builds the first player on newer releases when the fragment is already visible as its
        // view appears.
        if (Util.SDK_INT > Build.VERSION_CODES.M && userVisible) {
            preparePlayer()
        }
    }

    /**
     * Can be called before the view exists. In that case only the flag is recorded and
     * releasePlayer does nothing, so onViewCreated or onResume builds the player later.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser && view != null) {
            preparePlayer()
        } else {
            releasePlayer()
        }
    }

    val cache: MutableMap<Any?, Any?> = LinkedHashMap()


    private inner class PlayerListener : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Idle and ended states leave the progress bar as it is.
            when (playbackState) {
                Player.STATE_BUFFERING -> progressBar?.visibility = View.VISIBLE
                Player.STATE_READY -> progressBar?.visibility = View.GONE
            }
        }

        // An error only hides the progress bar.
        override fun onPlayerError(error: ExoPlaybackException) {
            progressBar?.visibility = View.GONE
        }
    }
}
