/*
 * Lets the user build a text description by tapping suggested phrases, then returns the edited
 * text as the activity result. onCreate picks a theme from the tracking-type extra, builds the
 * recycler and then a presenter whose lists feed two modes: "All", where Char entries act as
 * section headers among String phrases, and "Recent", with strings only. Tapping a phrase appends
 * it to the edit field, and tapping or dragging over the letter column scrolls the recycler to the
 * first phrase with that letter. finish() drops a trailing comma and hands the text back.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.diaper.DiaperDescriptionPresenter
import com.galbetra.babynursing.solids.SolidsDescriptionPresenter
import com.galbetra.babynursing.types.Extra.KEY_DESCRIPTION
import com.galbetra.babynursing.types.Extra.KEY_DESCRIPTION_BODY
import com.galbetra.babynursing.types.Extra.KEY_TRACKING_TYPE
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.HeaderItemDecoration
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class RecentDescriptionActivity : AppCompatActivity(), ToolbarInterface {
    lateinit var presenter: RecentDescriptionPresenterInterface
    internal lateinit var adapter: RecentDescriptionRecyclerAdapter
    /**
     * List row the scrollbar touch listener last reached, or -1 for none. It stops repeat clicks
     * while the finger stays on the same letter.
     */
    private var lastPerformedClick = -1

    /**
     * Counts phrase taps in either mode. The post-increment compares the old value, so the toast
     * appears on the 21st tap and only once.
     */
    var clickCounter = 0

    /**
     * The recycler adapter treats Char entries of allList as section headers and every other entry
     * as a phrase. primaryColor is a color resource id, resolved through ContextCompat.getColor.
     */
    interface RecentDescriptionPresenterInterface {
        val title: String
        val allList: ArrayList<Any>
        val recentList: ArrayList<String>
        val letterList: ArrayList<Char>
        val primaryColor: Int
    }

    /**
     * Only the diaper type name selects the diaper theme. Any other value gets the solids theme.
     */
    private fun getTheme(trackingType: String): Int {
        return if (trackingType == TrackingType.TrackingTypeDiaper.name) R.style.DiaperTheme_NoActionBar else R.style.SolidsTheme_NoActionBar
    }

    /**
     * Filled when on and outlined when off, both with a 1px stroke in the primary color. The casts
     * require the button background to be a GradientDrawable.
     */
    private fun setButtonColor(button: Button, isOn: Boolean) {
        val primaryColor = ContextCompat.getColor(this, presenter.primaryColor)
        if (isOn) {
            (button.background as GradientDrawable).setColor(primaryColor)
            button.setTextColor(Color.WHITE)
        } else {
            (button.background as GradientDrawable).setColor(Color.WHITE)
            button.setTextColor(primaryColor)
        }
        (button.background as GradientDrawable).setStroke(1, primaryColor)
    }

    /**
     * Wraps the base context so ViewPump intercepts view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Trims the text and removes one trailing comma when the text is longer than 2 characters, so
     * "wet, dirty," becomes "wet, dirty", while "a," stays as it is. The result is always
     * RESULT_OK, whether reached through Done or Back.
     */
    override fun finish() {
        var description = findViewById<EditText>(R.id.descriptionEditText).text.toString().trim()
        if (description.isNotEmpty() && description.length > 2 && description[description.length - 1] == ',') {
            description = description.substring(0, description.length - 1)
        }
        // The text goes back under the KEY_DESCRIPTION name, the same key that carried the
        // recent-phrase list in. It is written onto the launching intent, which becomes the result
        // data.
        setResult(RESULT_OK, intent.putExtra(KEY_DESCRIPTION.name, description))
        super.finish()
        // Runs after super.finish() so the closing slide-down animation applies to this exit.
        overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
    }

    override fun onCancelClick(v: View?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tracking-type extra must be present as a String, or the cast throws.
        val trackingType = intent.extras?.get(KEY_TRACKING_TYPE.name) as String
        // Set before setContentView so the inflated views pick up the theme.
        setTheme(getTheme(trackingType))
        setContentView(R.layout.activity_recents_description)

        // setupRecycler runs first, so the lateinit adapter is assigned before setupPresenter and
        // its initial button click run.
        setupRecycler()
        setupPresenter(trackingType)

        (intent.extras?.get(KEY_DESCRIPTION_BODY.name) as? String)?.let {
            findViewById<EditText>(R.id.descriptionEditText).setText(it)
        }

        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)

        findViewById<TextView>(R.id.toolbarCancelTextView).text = "Back"
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
    }

    fun onDoneClick(v: View) {
        finish()
    }

    /**
     * Shows the full list with its headers and makes the letter scrollbar visible.
     */
    fun onAllTapped(v: View) {
        var button = findViewById<Button>(R.id.allButton)
        setButtonColor(button, true)

        button = findViewById(R.id.recentButton)
        setButtonColor(button, false)

        adapter.descriptionList = presenter.allList

        findViewById<TextView>(R.id.recentLabelTextView).text = "All"

        findViewById<ListView>(R.id.scrollbarListView).visibility = View.VISIBLE
    }

    fun onRecentTapped(v: View) {
        var button = findViewById<Button>(R.id.allButton)
        setButtonColor(button, false)

        button = findViewById(R.id.recentButton)
        setButtonColor(button, true)

        // Copied into a new ArrayList<Any> because ArrayList<String> is not assignable to the
        // adapter's ArrayList<Any>.
        val recentList = ArrayList<Any>()
        recentList.addAll(presenter.recentList)
        adapter.descriptionList = recentList

        findViewById<TextView>(R.id.recentLabelTextView).text = "Recent"

        // Recent entries have no letter headers, so the scrollbar is hidden.
        findViewById<ListView>(R.id.scrollbarListView).visibility = View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Gives the description field focus each time the activity starts.
        findViewById<EditText>(R.id.descriptionEditText).requestFocus()
        imm.hideSoftInputFromInputMethod(currentFocus?.windowToken, 0)
    }

    /**
     * Scans the current list for the first String whose first character matches the letter,
     * ignoring case, and scrolls there. For example, 'b' with "Banana" at index 5 scrolls to 5.
     * With no match nothing happens. Each String entry must be non-empty, because [0] is read.
     */
    internal fun scrollToLetter(letter: Char) {
        adapter.descriptionList.forEachIndexed { index, letterOrString ->
            if (letterOrString is String) {
                if (letter.lowercaseChar() == letterOrString[0].lowercaseChar()) {
                    findViewById<RecyclerView>(R.id.recentDescriptionRecyclerView).smoothScrollToPosition(
                        index
                    )
                    return
                }
            }
        }
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    /**
     * Simulates a tap on Recent when there are recent phrases, otherwise on All. The chosen
     * initial mode then sets the colors and list through the buttons' click handling.
     */
    fun setupButtonColors(isRecentsEmpty: Boolean) {
        if (!isRecentsEmpty)
            findViewById<Button>(R.id.recentButton).performClick()
        else
            findViewById<Button>(R.id.allButton).performClick()
    }

    fun setupPresenter(trackingType: String) {
        // Recent phrases come from a string-list extra. They default to an empty list when absent.
        val recentDescriptionList = intent.getStringArrayListExtra(KEY_DESCRIPTION.name) ?: ArrayList()

        presenter =
            if (trackingType == TrackingType.TrackingTypeDiaper.name)
                DiaperDescriptionPresenter(recentDescriptionList)
            else
                SolidsDescriptionPresenter(recentDescriptionList, this)

        findViewById<TextView>(R.id.toolbarTitleTextView).text = presenter.title

        setupButtonColors(recentDescriptionList.isEmpty())

        // With no recent phrases the whole All/Recent button bar is removed. Otherwise the letter
        // column starts hidden to match the Recent mode.
        if (recentDescriptionList.isEmpty())
            findViewById<LinearLayout>(R.id.descriptionButtonLinearLayout).visibility = View.GONE
        else
            findViewById<ListView>(R.id.scrollbarListView).visibility = View.INVISIBLE

        findViewById<ListView>(R.id.scrollbarListView).adapter = ScrollbarArrayAdapter(presenter.letterList, this, R.layout.recycler_scrolling_text_view)
        // Maps each touch point to a row and clicks it only when the finger enters a new row, so
        // dragging down the column scrolls letter by letter. Returning true consumes the events,
        // so the ListView never scrolls itself.
        findViewById<ListView>(R.id.scrollbarListView).setOnTouchListener { _, event ->
            val position = findViewById<ListView>(R.id.scrollbarListView).pointToPosition(event.x.toInt(), event.y.toInt())
            if (lastPerformedClick != position && position > -1) {
                findViewById<ListView>(R.id.scrollbarListView).getChildAt(position).performClick()
            }
            lastPerformedClick = position

            return@setOnTouchListener true
        }
    }

    /**
     * Vertical list with dividers and a sticky-header decoration that queries this adapter.
     */
    fun setupRecycler() {
        adapter = RecentDescriptionRecyclerAdapter()
        findViewById<RecyclerView>(R.id.recentDescriptionRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recentDescriptionRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recentDescriptionRecyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.recentDescriptionRecyclerView).addItemDecoration(HeaderItemDecoration(findViewById(R.id.recentDescriptionRecyclerView), adapter))
    }

    // ----------------------------------------------------------------------------

    // Recycler Adapter
    inner class RecentDescriptionRecyclerAdapter() : RecyclerView.Adapter<RecentDescriptionRecyclerAdapter.DescriptionViewHolder>(), HeaderItemDecoration.StickyHeaderInterface {
        var descriptionList: ArrayList<Any> = ArrayList()
            set(value) {
                // Every assignment triggers a full refresh.
                field = value
                notifyDataSetChanged()
            }

        /**
         * Header rows only contain descriptionTextView and phrase rows only text1, so one of the
         * two lookups finds nothing for any given row.
         */
        inner class DescriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val recentTextView = itemView.findViewById<TextView>(android.R.id.text1)
            val headerTextView = itemView.findViewById<TextView>(R.id.descriptionTextView)
        }

        override fun getItemCount(): Int {
            return descriptionList.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type 0 marks a header (a Char) and 1 marks a phrase.
            return if (descriptionList[position] is Char) 0 else 1
        }

        override fun onBindViewHolder(holder: DescriptionViewHolder, position: Int) {
            val description = descriptionList[position]

            if (description is String) {
                holder.recentTextView.text = description

                holder.itemView.setOnClickListener {
                    // Appends a space, the phrase and a comma. "wet," becomes "wet, dirty,", and
                    // an empty field becomes " dirty,", which finish() trims.
                    findViewById<EditText>(R.id.descriptionEditText).setText(String.format("%s %s,", findViewById<EditText>(R.id.descriptionEditText).text, description))
                    if (clickCounter++ == 20) {
                        Toast.makeText(this@RecentDescriptionActivity, "Wow, that's a messy diaper.", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // Non-String entries, such as Char headers, show their character.
                holder.headerTextView.text = description.toString()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionViewHolder {
            val viewHolder: DescriptionViewHolder =
                    if (viewType == 0) {
                        val view = layoutInflater.inflate(R.layout.recycler_simple_section_header, parent, false)
                        DescriptionViewHolder(view)
                    } else {
                        val view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
                        DescriptionViewHolder(view)
                    }

            return viewHolder
        }

        // region Sticky Header

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // Walks back to the nearest header. If there is none above, it returns 0 even when 0
            // is not a header. In Recent mode, item 3 steps through 2, 1, 0 and -1, then clamps to
            // 0, and getHeaderLayout gives the blank layout for it.
            var adjustedPosition: Int = itemPosition

            while (!isHeader(adjustedPosition)) {
                adjustedPosition -= 1
                if (adjustedPosition < 0) {
                    adjustedPosition = 0
                    break
                }
            }
            return adjustedPosition
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // Wraps the sticky header view in a throwaway holder to reuse its lookup. A non-header
            // position leaves the view untouched.
            if (isHeader(headerPosition)) {
                val headerViewHolder = DescriptionViewHolder(header)
                val item: Any = descriptionList[headerPosition]
                headerViewHolder.headerTextView.text = item.toString()
            }
        }

        override fun isHeader(itemPosition: Int): Boolean {
            return this.getItemViewType(itemPosition) == 0
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            return if (this.getItemViewType(headerPosition) == 0) R.layout.recycler_simple_section_header else R.layout.blank_space
        }

        override fun headerTapped() {
            // Header taps are ignored here
        }

        // ----------------------------------------------------------------------------

        // endregion
    }

    /**
     * The super constructor gets no items, so getCount is overridden to read letterList directly.
     */
    inner class ScrollbarArrayAdapter(var letterList: ArrayList<Char>, context: Context, var resId: Int) : ArrayAdapter<Char>(context, resId) {
        inner class LetterViewHolder {
            lateinit var letterTextView: TextView
        }

        override fun getCount(): Int {
            return letterList.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: LetterViewHolder?
            val rowView = if (convertView == null) {
                val view = layoutInflater.inflate(resId, parent, false)
                holder = LetterViewHolder()
                holder.letterTextView = view.findViewById(R.id.scrollingTextView)
                view.tag = holder
                view
            } else {
                // A recycled view without a LetterViewHolder tag leaves holder null, and its text
                // is not updated.
                holder = convertView.tag as? LetterViewHolder
                convertView
            }

            holder?.letterTextView?.text = letterList[position].toString()
            // Letters always use the solids accent color, whatever the theme.
            holder?.letterTextView?.setTextColor(ContextCompat.getColor(this@RecentDescriptionActivity, R.color.colorAccentSolids))
            // The listener is set again on each bind so it captures the current position. The
            // scrollbar touch listener fires it through performClick.
            rowView.setOnClickListener { scrollToLetter(letterList[position]) }

            return rowView
        }
    }

    // ----------------------------------------------------------------------------
}
