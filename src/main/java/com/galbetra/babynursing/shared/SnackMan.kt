/*
 * Shows an undoable "deleted" Snackbar and delays the real deletion. deleteItem builds a Runnable
 * and posts it on a background HandlerThread for 3550 ms; when it fires, it switches to the UI
 * thread and hands the item to the shared SnackbarListener. All state lives in the companion
 * object, so only one deletion is pending at a time, and starting a new one delivers the previous
 * one at once. initializeThreads must run before deleteItem so the handler exists, and kill
 * delivers the pending deletion and tears the thread down.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.sections.TableViewSection
import timber.log.Timber

class SnackMan {
    /**
     * willRefresh is true when the call comes from the latest deletion or its Undo, and false when
     * a newer deletion flushes an older one.
     */
    interface SnackbarListener {
        fun onSnackbarDismiss(item: Any?, willRefresh: Boolean)
    }

    companion object {
        private var listener: SnackbarListener? = null
        private var deleteHandlerThread: HandlerThread? = null
        private var deleteHandler: Handler? = null
        private var deleteRunnable: Runnable? = null
        private var pendingDeleteItem: Any? = null

        fun deleteItem(view: CoordinatorLayout, item: Any) {
            deleteItem(view as View, item)
        }

        fun deleteItem(view: View, item: Any) {
            pendingDeleteItem = item
            var itemsCount = 1
            // Counts only GeneralTracking rows, so a section with a header and three trackings
            // reports "3 items deleted"; any other item counts as 1.
            if (item is TableViewSection) {
                itemsCount = 0
                var index = 0
                val count = item.sectionData.size
                while (index < count) {
                    val obj = item.sectionData[index]
                    if (obj is GeneralTracking) {
                        itemsCount++
                    }
                    index++
                }
            }
            // Kept so the older deletion can be pulled from the handler and delivered at once;
            // deleteRunnable is already replaced by then, so it reports willRefresh false.
            val oldSafeRunnable = deleteRunnable
            deleteRunnable = object : Runnable {
                val safeRunnable: Runnable = this

                override fun run() {
                    (view.context as Activity).runOnUiThread {
                        if (!(view.context as AppCompatActivity).isFinishing) {
                            listener?.onSnackbarDismiss(item, safeRunnable == deleteRunnable)
                            if (safeRunnable == deleteRunnable) {
                                Timber.d("safeRunnable is deleteRunnable")
                                deleteRunnable = null
                            }
                        }
                    }
                }
            }
            oldSafeRunnable?.let {
                deleteHandler?.removeCallbacks(it)
                it.run()
            }
            deleteRunnable?.let {
                deleteHandler?.postDelayed(it, 3550)
            }
            val titleFormat = "%d item%s deleted"
            val plural = if (itemsCount > 1) "s" else ""
            Snackbar.make(view, String.format(titleFormat, itemsCount, plural), Snackbar.LENGTH_LONG).setAction("Undo",
                object : View.OnClickListener {
                    // Captured when the Snackbar is built, so Undo affects only the deletion this
                    // Snackbar announced; if a newer deletion replaced it, the old one was already
                    // delivered and only removeCallbacks happens.
                    val safeRunnable: Runnable? = deleteRunnable

                    override fun onClick(v: View?) {
                        safeRunnable?.let {
                            deleteHandler?.removeCallbacks(it)
                        }
                        if (deleteRunnable == safeRunnable) {
                            deleteRunnable = null
                            // Undo reaches the listener as a null item with willRefresh true,
                            // whereas a committed deletion passes the item itself.
                            listener?.onSnackbarDismiss(null, willRefresh = true)
                        }
                    }
                }).show()
        }

        fun initializeThreads(listener: SnackbarListener) {
            initializeThreads()
            setSnackListener(listener)
        }

        fun initializeThreads() {
            deleteHandlerThread = HandlerThread("snack_thread", Thread.NORM_PRIORITY)
            deleteHandlerThread?.let {
                it.start()
                deleteHandler = Handler(it.looper)
            }
        }

        fun setSnackListener(listener: SnackbarListener) {
            this.listener = listener
        }

        fun kill() {
            // Runs the pending deletion before the listener is cleared; called from the UI thread,
            // it is delivered right away.
            deleteRunnable?.run()
            deleteHandlerThread?.quitSafely()
            deleteHandler?.removeMessages(0, null)
            deleteHandler = null
            listener = null
            deleteHandlerThread = null
            Timber.d("snack man has been killed")
        }
    }
}
