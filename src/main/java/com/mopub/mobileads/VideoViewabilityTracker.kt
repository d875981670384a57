/*
 * A VAST tracker that also carries a viewable playtime in milliseconds and a viewable percentage.
 * Gson serializes these as playtime_ms and percent_viewable. The nested Builder takes the content
 * and both numbers, and defaults to a non-repeatable TRACKING_URL message type.
 */
package com.mopub.mobileads

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.mopub.mobileads.VastTracker.MessageType

/**
 * 视频追踪器
 * - Carries the viewable playtime in milliseconds and the viewable percentage of the creative.
 */
open class VideoViewabilityTracker(
    @SerializedName("playtime_ms")
    @Expose
    val viewablePlaytimeMS: Int,
    @SerializedName("percent_viewable")
    @Expose
    val percentViewable: Int, content: String, messageType: MessageType, isRepeatable: Boolean
) : VastTracker(content, messageType, isRepeatable) {

    /**
     * Content and both metrics are required up front; messageType and isRepeatable are optional
     * setters that return the builder for chaining.
     */
    data class Builder (private val content : String, val viewablePlaytimeMS: Int, val percentViewable: Int){
        private var messageType : MessageType = MessageType.TRACKING_URL
        private var isRepeatable = false

        fun isRepeatable(isRepeatable: Boolean) = apply {
            this.isRepeatable = isRepeatable
        }

        fun messageType(messageType: MessageType) = apply {
            this.messageType = messageType
        }

        /**
         * The arguments are passed in the constructor's order, with the two metrics first and
         * content after them.
         */
        fun build() = VideoViewabilityTracker(viewablePlaytimeMS, percentViewable, content, messageType, isRepeatable)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
