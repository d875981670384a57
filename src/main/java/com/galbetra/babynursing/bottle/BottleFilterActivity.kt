/*
 * Lists the bottle types as a single-choice filter and checks the one that matches the saved
 * bottle filter setting. Tapping a row writes its name into the activity's own launching intent
 * under KEY_BOTTLE_FILTER and finishes with RESULT_OK. The toolbar offers only a back action,
 * which finishes with RESULT_CANCELED.
 */
package com.galbetra.babynursing.bottle

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.ArrayList

class BottleFilterActivity : AppCompatActivity(), ToolbarInterface {

    val presenter: BottleFilterPresenter = BottleFilterPresenter()

    /**
     * Wraps the base context with ViewPump before anything is inflated, so the layouts inflated
     * here pass through its inflation interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bottle_filter)
        setupRecycler()
        // Title and done are hidden, which leaves the cancel text, relabelled back, as the only
        // toolbar action.
        findViewById<TextView>(R.id.toolbarTitleTextView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.toolbarCancelTextView).text = getString(R.string.back)
    }

    fun setupRecycler() {
        val bottleFilterRecyclerView = findViewById<RecyclerView>(R.id.bottleFilterRecyclerView)
        bottleFilterRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bottleFilterRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The adapter keeps the presenter's list, whose first row is the all-types entry.
        bottleFilterRecyclerView.adapter = BottleFilterRecyclerAdapter(presenter.bottleTypes)
    }

    override fun setToolbarTitle(title: String) {
    }

    inner class BottleFilterRecyclerAdapter(var bottleTypeList: ArrayList<CustomType>) : RecyclerView.Adapter<BottleFilterRecyclerAdapter.BottleFilterViewHolder>() {
        inner class BottleFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val customTypeNameTextView: TextView = itemView.findViewById(R.id.customTypeNameTextView)
            val checkImageView: ImageView = itemView.findViewById(R.id.checkImageView)
        }

        /**
         * Read once, when the adapter is created. Only its first element is compared, so a saved
         * list of ["All Bottle Types"] checks row 0, and an empty list checks no row.
         */
        var bottleFilter: ArrayList<String> = TrackingSettingsMgr.bottleTrackingSettings().stringData1

        override fun getItemCount(): Int {
            return bottleTypeList.size
        }

        override fun onBindViewHolder(holder: BottleFilterViewHolder, position: Int) {
            val type = bottleTypeList[position]
            holder.customTypeNameTextView.text = type.name

            // Visibility is reset before the check because a recycled holder may still show the
            // check from an earlier row.
            holder.checkImageView.visibility = View.INVISIBLE
            if (bottleFilter != null && !bottleFilter!!.isEmpty() && bottleFilter!![0] == type.name) {
                holder.checkImageView.visibility = View.VISIBLE
            }

            holder.itemView.setOnClickListener {
                // Here intent is the activity's launching intent, reused as the result data, so
                // any extras it already carries are returned as well.
                intent.putExtra(Extra.KEY_BOTTLE_FILTER.name, type.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottleFilterViewHolder {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            val layout = LayoutInflater.from(this@BottleFilterActivity).inflate(R.layout.recycler_simple_item_with_check, parent, false)
            return BottleFilterViewHolder(layout)
        }

    }

    override fun onCancelClick(view: View?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
