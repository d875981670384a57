/*
 * Lists stored doctors so the user can pick one, edit one with a long press, delete one by
 * swiping, or add one through NewDoctorActivity or from a phone contact. onCreate loads the
 * doctors field through the presenter before building the adapter around it. Each later reload
 * reassigns that field, so the adapter's itemList must then be reassigned or refilled and
 * notified. Request code 4 marks the contact picker and 5 marks an edit, and onActivityResult
 * reloads the list after either. Tapping a row finishes with that doctor's id under
 * KEY_CUSTOM_TYPE.
 */
package com.galbetra.babynursing.doctor

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Doctor
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.SwipeHelper

import java.util.ArrayList

import timber.log.Timber

class SelectDoctorActivity : AppCompatActivity() {

    lateinit var recyclerAdapter: RecyclerAdapter
    /**
     * getData reassigns this field to whatever the presenter returns, so the adapter, which keeps
     * its own reference, is handed the result afterwards.
     */
    private var doctors = ArrayList<Doctor>()
    private val presenter = VisitDetailPresenter()

    /**
     * Handles the contact picker's result: it queries the returned URI, reads the display name and
     * number from the first row, and stores them as a new doctor with an empty specialty. With no
     * URI in data the cursor stays null, so both fields become null. The doctor is inserted first
     * to get its id, then saved with it, and the list is reloaded and rebound.
     */
    private fun getDataFromContacts(data: Intent?) {
        var cursor: Cursor? = null
        val contactData = data?.data
        if (contactData != null) {
            cursor = contentResolver.query(contactData, null, null, null, null)
        }
        cursor?.moveToFirst()

        val doctor = Doctor()
        doctor.name = cursor?.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
        doctor.specialty = ""
        doctor.phone = cursor?.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))

        Timber.d("Received name=${doctor.name}, phone=${doctor.phone}")

        val docid = VisitCouchMgr.insertDoctor(doctor)
        doctor.id = docid
        ModelMgr.save(doctor)

        getData()
        recyclerAdapter.itemList = doctors
        recyclerAdapter.notifyDataSetChanged()
    }

    private fun setupClickListener() {
        findViewById<EditText>(R.id.customTypeEditText).setText("Add a new doctor")
        findViewById<EditText>(R.id.customTypeEditText).setOnClickListener { showDialog() }
    }

    private fun setupRecycler() {
        val intent = getIntent()
        // The checkmark later compares this extra with each doctor's name, not with its id.
        val selectedDrName = intent?.getStringExtra(Extra.KEY_DOCTOR_ID.name) ?: ""
        recyclerAdapter = RecyclerAdapter(doctors).also { it.selectedDrName = selectedDrName }
        findViewById<RecyclerView>(R.id.customTypesRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.customTypesRecyclerView).adapter = recyclerAdapter

        setupSwipeDelete()
    }

    /**
     * Attaches a SwipeHelper whose single red underlay button passes the swiped row's position to
     * onItemDismiss when clicked. recyclerAdapter must already be set, which setupRecycler ensures
     * by calling this last.
     */
    private fun setupSwipeDelete() {

        val onSwipeListener: SwipeHelper.UnderlayButtonClickListener =
            object : SwipeHelper.UnderlayButtonClickListener {
                override fun onClick(pos: Int) {
                    recyclerAdapter.onItemDismiss(pos)
                }
            }
        object : SwipeHelper(this, findViewById<RecyclerView>(R.id.customTypesRecyclerView), recyclerAdapter) {
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: ArrayList<UnderlayButton>
            ) {
                val deleteButton =
                    UnderlayButton(
                        this@SelectDoctorActivity,
                        ContextCompat.getColor(
                            this@SelectDoctorActivity,
                            android.R.color.holo_red_dark
                        ),
                        onSwipeListener
                    )
                underlayButtons.add(deleteButton)
            }
        }
    }

    /**
     * Every exit plays the slide-down animation, whether it comes from cancel, selection or the
     * launch of NewDoctorActivity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
    }

    fun getData() {
        val trackingType = intent.getStringExtra(Extra.KEY_CUSTOM_TYPE.name)

        doctors = presenter.getDoctors()
        Timber.d("SelectDoctorActivity started with trackingtype=$trackingType and ${doctors.size} doctors")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so the list stays as it was.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                4 -> {
                    getDataFromContacts(data)
                }
                5 -> {
                    // refresh data
                    getData()
                    recyclerAdapter.itemList = doctors
                    recyclerAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    fun onCancelClick(v: View?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_types)

        Timber.d(" *** Select Doctor Activity ***")
        setTheme(R.style.AppTheme_NoActionBar)

        setupToolbar()
        // getData must run before setupRecycler because the adapter is built on the doctors list
        // that getData fills.
        getData()
        setupRecycler()
        setupClickListener()

        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
    }

    fun onDoneClick(view: View) {
        Timber.e("onDoneClick - This should never happen")
    }

    fun setupToolbar() {
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Select a Doctor"
    }

    private fun showDialog() {
        val items = arrayOf<CharSequence>("Create my own", "Select from Contacts")
        val builder = AlertDialog.Builder(this)
        // Choice 0 starts NewDoctorActivity with FLAG_ACTIVITY_FORWARD_RESULT and finishes this
        // activity, so the new doctor's result goes straight to this activity's caller. Any other
        // choice opens a phone contact picker under request code 4.
        builder.setItems(items) { dialog, item ->
            if (items[item] == items[0]) {
                Timber.d("Launching NewDoctorActivity")
                val intent = Intent(this, NewDoctorActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                startActivity(intent)
                finish()
            } else {
                val contactPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
                contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                startActivityForResult(contactPickerIntent, 4)
            }
            dialog.dismiss()
        }
        builder.show()
    }

    inner class RecyclerAdapter(var itemList: ArrayList<Doctor>) :
        RecyclerView.Adapter<RecyclerHolder>(), SwipeHelper.ItemTouchHelperAdapter {

        lateinit var selectedDrName: String

        override fun getItem(position: Int): Any {
            // An out-of-range position prints the stack trace and yields a plain Any instead of
            // throwing.
            return try {
                itemList[position]
            } catch (e: Exception) {
                e.printStackTrace()
                Any()
            }
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun onBindViewHolder(holder: RecyclerHolder, position: Int) {
            // Resets the row height on every bind, so a reused view starts at its minimum height
            // whatever its layout params held before.
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight

            val doctor = itemList[position]
            holder.customTypeTextView.text = doctor.name
            holder.checkmarkImageView.visibility = if (selectedDrName == doctor.name) View.VISIBLE else View.INVISIBLE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHolder {
            val inflater = LayoutInflater.from(parent.context)
            val holder = inflater.inflate(R.layout.recycler_custom_types, parent, false)
            return RecyclerHolder(holder)
        }

        override fun isItemSwipeable(position: Int): Boolean {
            return true
        }

        /**
         * The item is captured by identity before the collapse animation. When the animation ends,
         * its index is looked up again and the item is removed only if still present, so a list
         * that changed meanwhile does not lose the wrong doctor. A row with no visible holder is
         * not removed.
         */
        override fun onItemDismiss(position: Int) {
            val holder = findViewById<RecyclerView>(R.id.customTypesRecyclerView).findViewHolderForAdapterPosition(position)

            val itemView = holder?.itemView
            val item = itemList.getOrNull(position)

            if (itemView != null) {
                val expandingAnimator = ExpandingAnimator(itemView) {
                    val current = itemList.indexOfFirst { it === item }
                    if (current >= 0) remove(current)
                }
                expandingAnimator.reverse()
            }
        }

        /**
         * Deletes the stored record with the doctor's id, then refills itemList from a fresh
         * getData query and redraws every row rather than notifying a single removal.
         */
        private fun remove(position: Int) {
            val model = itemList[position]
            CouchLiteMgr.getInstance(context = StartApp.context).delete(model.id)
            itemList.remove(model)

            getData()
            itemList.clear()
            itemList.addAll(doctors)
            notifyDataSetChanged()
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

    }

    inner class RecyclerHolder(holder: View) : RecyclerView.ViewHolder(holder),
        View.OnClickListener, View.OnLongClickListener {

        var customTypeTextView: TextView = holder.findViewById(R.id.customTypeTextView)
        var checkmarkImageView = holder.findViewById<ImageView>(R.id.checkMarkImageView)

        init {
            holder.setOnClickListener(this)
            holder.setOnLongClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is -1 when the holder has no bound position, so such clicks do
            // nothing; the id is read from doctors, not from the adapter's itemList.
            val index = adapterPosition
            if (index > -1) {
                intent.putExtra(Extra.KEY_CUSTOM_TYPE.name, doctors[index].id)
                setResult(AppCompatActivity.RESULT_OK, intent)
                finish()
            }
        }

        /**
         * Opens the doctor for editing under request code 5, which makes onActivityResult reload
         * the list; the long press is always consumed.
         */
        override fun onLongClick(view: View): Boolean {
            val intent = Intent(this@SelectDoctorActivity, NewDoctorActivity::class.java)
            val index = adapterPosition
            if (index > -1) {
                intent.putExtra(Extra.KEY_DOCTOR_ID.name, doctors[index].id)
                startActivityForResult(intent, 5)
            }
            return true
        }

    }

}
