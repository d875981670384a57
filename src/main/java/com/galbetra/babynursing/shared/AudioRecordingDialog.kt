/*
 * Records microphone audio to a given file in a full-screen dialog and reports the result through
 * AudioCompletedListener. The first tap on the button or layout prepares and starts the recorder.
 * The next tap stops it, reports wasCanceled = false and dismisses. The cancel icon stops any
 * recording and reports true. Every 200 ms a Timer reads the recorder's peak amplitude on the UI
 * thread and smooths it with an exponential moving average. It then scales the result into a
 * 20-bar meter. Dismissal stops the timer and releases the recorder. Saved state lets a recreated
 * dialog rebuild its recorder.
 */
package com.galbetra.babynursing.shared

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.galbetra.babynursing.R
import java.util.Timer
import java.util.TimerTask

class AudioRecordingDialog : DialogFragment() {

    /**
     * Configured in newInstance or, after recreation, in onCreate. It is released in onDismiss, so
     * each dialog owns one recorder.
     */
    lateinit var mediaRecorder: MediaRecorder
    /**
     * Created in onViewCreated and cancelled in onDismiss.
     */
    lateinit var mTimer: Timer
    lateinit var decibelListener: TimerTask
    /**
     * Weight of the newest sample: each new reading counts 60% and the previous average 40%.
     */
    private val EMA_FILTER = 0.6
    /**
     * Running average. It starts at 0, so the meter ramps up over the first readings.
     */
    private var mEMA = 0.0
    lateinit var adapter : DecibelRecyclerViewAdapter
    /**
     * Decides whether a tap starts or stops recording, and whether cancel must stop the recorder.
     */
    var isRecording = false
    lateinit var filePath: String
    lateinit var listener: AudioCompletedListener

    companion object {

        /**
         * This factory sets the recorder, filePath and listener; create the dialog through it
         * (onCreate sets them again when the system recreates the dialog). Source, format, encoder
         * and output file must be set in this order, and prepare() waits for the first tap.
         */
        fun newInstance(filePath: String, listener: AudioCompletedListener): AudioRecordingDialog {
            val fragment = AudioRecordingDialog()
            fragment.mediaRecorder = MediaRecorder()
            fragment.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            fragment.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            fragment.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            fragment.mediaRecorder.setOutputFile(filePath)
            fragment.filePath = filePath
            fragment.listener = listener
            return fragment
        }
    }

    /**
     * maxAmplitude gives the peak since the previous call. Starting from 0, a reading of 1000
     * gives 0.6*1000 = 600. A second reading of 1000 gives 600 + 0.4*600 = 840.
     */
    fun getAmplitudeEMA(): Double {
        val amp = mediaRecorder.maxAmplitude
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA
        return mEMA
    }


    /**
     * A dialog the system recreates comes through the no-arg constructor. It gets a new recorder on
     * the saved path; the listener is taken back only when it was the host activity, otherwise the
     * dialog closes (after the recorder is set, since onDismiss releases it).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The key is written by onSaveInstanceState; the !! throws if it is absent.
            filePath = savedInstanceState.getString("filePath")!!
            mediaRecorder = MediaRecorder()
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mediaRecorder.setOutputFile(filePath)
            // The flag records whether the listener was the host activity when state was saved.
            if (savedInstanceState.getBoolean("listenerIsActivity")) {
                listener = activity as AudioCompletedListener
            } else {
                dismiss()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("filePath", filePath)
        // A listener cannot be put in a Bundle, so only an identity match with the activity is
        // recorded for restoring it.
        outState.putBoolean("listenerIsActivity", listener === activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val params = WindowManager.LayoutParams()
        val window = dialog.window
        // Copies the current attributes so that only width and height change.
        params.copyFrom(window!!.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(activity!!.getDrawable(R.drawable.transparent_view))
        window.attributes = params
        // Keeps a stray touch outside from closing the dialog mid-recording.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.content_audio_recording_dialog, container, false)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // The task and timer stop before release, so no tick calls maxAmplitude on a released
        // recorder.
        decibelListener.cancel()
        mTimer.purge()
        mTimer.cancel()
        mediaRecorder.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rectangle = Rect()
        val window = activity!!.window
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        // Minimum width is 90% of the visible frame; for example, 1080 px gives 972 px.
        view.minimumWidth = (rectangle.width() * 0.9f).toInt()

        // views
        val recordButton = view.findViewById<TextView>(R.id.audioRecordingButtonTextView)
        val cancelRecordingImageView = view.findViewById<ImageView>(R.id.cancelRecordingImageView)
        val decibelRecyclerView = view.findViewById<RecyclerView>(R.id.decibelRecyclerView)
        val linearLayout = view.findViewById<LinearLayout>(R.id.audioRecordingLinearLayout)

        // setup adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        (decibelRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        decibelRecyclerView.layoutManager = layoutManager
        adapter = DecibelRecyclerViewAdapter()
        decibelRecyclerView.adapter = adapter

        // One toggle shared by the button and the surrounding layout.
        val startRecording = {
            if (isRecording) {
                isRecording = false

                try {
                    // stop can throw, for example when it follows start too closely. The exception
                    // is logged and the listener is still told the recording completed.
                    mediaRecorder.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                listener.onAudioCompleted(filePath, false)
                dismiss()
                Toast.makeText(activity, "Recording stopped", Toast.LENGTH_SHORT).show()
            } else {
                try {
                    // prepare runs on the first tap. If prepare or start throws, isRecording stays
                    // false and the text is unchanged, so the next tap takes this branch again.
                    mediaRecorder.prepare()
                    mediaRecorder.start()
                    isRecording = true
                    recordButton.text = "Stop"
                    Toast.makeText(activity, "Recording started", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        recordButton.setOnClickListener {
            startRecording()
        }
        linearLayout.setOnClickListener {
            startRecording()
        }

        cancelRecordingImageView.setOnClickListener {
            if (isRecording) {
                try {
                    mediaRecorder.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Reported as canceled whether or not recording had started. The listener decides what
            // to do with the file.
            listener.onAudioCompleted(filePath, true)
            dismiss()
        }

        mTimer = Timer()
        decibelListener = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the amplitude read and the adapter
                // update are moved to the UI thread.
                activity!!.runOnUiThread {
                    // Ticks that arrive after the dialog is gone or hidden do nothing.
                    if (dialog != null && dialog!!.isShowing) {
                        val amplitudeEMA = getAmplitudeEMA()
                        // Dividing by 700 turns the average into a bar count: 7000 gives 10.0,
                        // lighting bars 0 to 9.
                        adapter.decibelValue = amplitudeEMA/ 700
                    }
                }
            }
        }
        // First run is immediate, then every 200 ms until onDismiss cancels it.
        mTimer.schedule(decibelListener, 0, 200)

    }

    interface AudioCompletedListener {
        fun onAudioCompleted(audioFilePath: String, wasCanceled: Boolean)
    }

    class DecibelRecyclerViewAdapter() : RecyclerView.Adapter<DecibelRecyclerViewAdapter.DecibelViewHolder>() {

        /**
         * position is the bar's index, compared against the current level.
         */
        class DecibelBar(var position: Int){
            var decibelValue = 0.0
            /**
             * With a level of 3.5, positions 0 to 3 are green and 4 to 19 are grey.
             */
            val isGreen
                get() = this.position < decibelValue
        }

        var decibelValue = 0.0
            set(value) {
                field = value
                this.notifyDataSetChanged()
            }

        /**
         * A fixed 20 bars, created once with positions 0 to 19.
         */
        var decibelBarList: ArrayList<DecibelBar> = ArrayList(20)
        init {
            for(i in 0 until 20) {
                decibelBarList.add(DecibelBar(i))
            }
        }

        override fun getItemCount(): Int = decibelBarList.size

        override fun onBindViewHolder(holder: DecibelViewHolder, position: Int) {
            val decibelBar = decibelBarList[position]
            // The shared level is copied into the bar at bind time, so isGreen reflects the latest
            // value.
            decibelBar.decibelValue = decibelValue
            val greenColor = 0xFF00FF00.toInt()
            val greyColor = 0xFF888888.toInt()
            holder.decibelTextView.background.setTint(if (decibelBar.isGreen) greenColor else greyColor)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DecibelViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_decibel_bar, parent, false)
            return DecibelViewHolder(view)
        }

        class DecibelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val decibelTextView = itemView.findViewById<TextView>(R.id.decibelBarTextView)
        }
    }

}
