/*
 * Plays one video full screen with an ExoPlayer and a close button, taking the video URI as a
 * string extra from the launching intent. onCreate builds the player and tries to resolve the URI
 * to a file path through the media store before handing it to the player. It then prepares the
 * player whether or not an item was set. onDestroy releases that player and detaches it from the
 * view.
 */
package com.galbetra.babynursing.shared

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.types.Extra

import timber.log.Timber

class VideoViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        // Sticky immersive flags keep the status and navigation bars hidden, and the layout flags
        // let the player draw where those bars would sit.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        findViewById<ImageButton>(R.id.exitVideoButton).setImageResource(R.drawable.ic_close_white_24dp)
        findViewById<ImageButton>(R.id.exitVideoButton).setOnClickListener { finish() }

        val exoPlayer = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.exo_player_view).player = exoPlayer
        val videoUriString = intent.getStringExtra(Extra.KEY_VIDEO_URI.name)
        if (videoUriString != null) {
            val videoUri = Uri.parse(videoUriString)
            try {
                // Asks the resolver for the DATA column of the URI. If the query gives no cursor,
                // videoFilePath stays null and the URI's own path is used instead; a null path
                // there makes the !! throw into the catch below.
                val proj = arrayOf(MediaStore.Video.Media.DATA)
                val cursor = contentResolver.query(videoUri, proj, null, null, null)
                val column_index = cursor?.getColumnIndex(proj[0])
                cursor?.moveToFirst()
                val videoFilePath = cursor?.getString(column_index ?: 0)
                cursor?.close()
                val videoItem = if (videoFilePath != null) {
                    MediaItem.fromUri(videoFilePath)
                } else {
                    MediaItem.fromUri(videoUri.path!!)
                }
                exoPlayer.setMediaItem(videoItem)
            } catch (e: Exception) {
                Timber.e(e)
                Toast.makeText(this, "Could not play video", Toast.LENGTH_LONG).show()
            }
        }
        // Runs even when there was no extra or setting the item failed.
        exoPlayer.prepare()
    }

    override fun onDestroy() {
        val playerView = findViewById<PlayerView>(R.id.exo_player_view)
        // The view holds the only reference to the player built in onCreate, so it is released
        // through the view and then cleared.
        playerView.player?.release()
        playerView.player = null
        super.onDestroy()
    }
}
