// Stand-in for the MoPub SDK's VastTracker: a tracking URL (or quartile message) a VAST video
// reports to, and whether it may fire more than once.
package com.mopub.mobileads

import java.io.Serializable

open class VastTracker(val content: String, val messageType: MessageType, val isRepeatable: Boolean) : Serializable {

    enum class MessageType { TRACKING_URL, QUARTILE_EVENT }

    companion object {
        private const val serialVersionUID = 0L
    }
}
