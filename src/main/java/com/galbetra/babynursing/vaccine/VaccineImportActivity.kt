/*
 * Lets the user pick a country from a fixed list and imports that country's vaccination schedule
 * for the current baby. onCreate builds the list, marks the country stored on CurrentBaby as
 * selected and shows the list in a RecyclerView. A row click rewrites the shared country and
 * xmlFile fields. Done looks for upcoming vaccine records and, if any exist, asks before deleting
 * them; generateRecords then stores the choice, generates records from the chosen asset file and
 * finishes with RESULT_OK, while Cancel finishes with RESULT_CANCELED.
 */
package com.galbetra.babynursing.vaccine

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Vaccine
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class VaccineImportActivity : AppCompatActivity() {

    private val countries = ArrayList<Country>()
    /**
     * These defaults are used when no stored name matches and no row is clicked, and they must
     * stay paired with the last entry added in loadCountries.
     */
    private var country = "United States"
    private var xmlFile = "Vaccination-United_States-en_US.xml"
    private lateinit var recyclerAdapter: RecyclerAdapter

    /**
     * The country name is saved on CurrentBaby first so that setSelectedCountry preselects it on
     * the next visit. The result is set before finish so the caller receives RESULT_OK.
     */
    private fun generateRecords() {
        CurrentBaby.getInstance().importVaccination = country
        CurrentBaby.getInstance().save()
        VaccineImportMgr.generate(this,xmlFile)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Order matters: setSelectedCountry treats the last entry as the default, so United States
     * must stay last. Each file name is the asset that VaccineImportMgr.xmlParser opens.
     */
    private fun loadCountries() {
        countries.add(Country("Australia","Vaccination-Australia-en_US.xml",false))
        countries.add(Country("Brazil","Vaccination-Brazil-en_US.xml",false))
        countries.add(Country("Canada","Vaccination-Canada-en_US.xml",false))
        countries.add(Country("Chile","Vaccination-Chile-en_US.xml",false))
        countries.add(Country("China","Vaccination-China-en_US.xml",false))
        countries.add(Country("Denmark","Vaccination-Denmark-en_US.xml",false))
        countries.add(Country("France","Vaccination-France-en_US.xml",false))
        countries.add(Country("Germany","Vaccination-Germany-en_US.xml",false))
        countries.add(Country("India","Vaccination-India-en_US.xml",false))
        countries.add(Country("Israel","Vaccination-Israel-en_US.xml",false))
        countries.add(Country("Italy","Vaccination-Italy-en_US.xml",false))
        countries.add(Country("Japan","Vaccination-Japan-en_US.xml",false))
        countries.add(Country("Korea","Vaccination-Korea-en_US.xml",false))
        countries.add(Country("Netherlands","Vaccination-Netherlands-en_US.xml",false))
        countries.add(Country("New Zealand","Vaccination-New_Zealand-en_US.xml",false))
        countries.add(Country("Spain","Vaccination-Spain-en_US.xml",false))
        countries.add(Country("Sweden","Vaccination-Sweden-en_US.xml",false))
        countries.add(Country("United Kingdom","Vaccination-United_Kingdom-en_US.xml",false))
        countries.add(Country("United States", "Vaccination-United_States-en_US.xml",false))
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * A stored name equal to an entry's name marks that row and copies its name and file into the
     * fields. An empty stored value marks only the last row, matching the field defaults. A stored
     * name matching no entry leaves every row unmarked while the fields keep their defaults.
     */
    private fun setSelectedCountry() {
        val preSelected = CurrentBaby.getInstance().importVaccination
        for (i in 0..(countries.size-1)) {
            if (preSelected == countries[i].name) {
                countries[i].selected = true
                country = countries[i].name
                xmlFile = countries[i].xmlFile
            }
        }
        // This relies on countries being non-empty, since index size-1 would be -1 on an empty
        // list.
        if (preSelected == "") {
            countries[countries.size-1].selected=true
        }
    }

    private fun setupRecycler() {
        recyclerAdapter = RecyclerAdapter(countries)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recyclerAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    /* SETUP */
    override fun finish() {
        // Every exit path, including cancel and a finished import, passes through here, so the
        // slide-down pairs with the slide-up played in onCreate.
        super.finish()
        overridePendingTransition(R.animator.animator_hold,R.animator.animator_slide_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccine_import)
        setupToolbar()
        // loadCountries must run before setSelectedCountry, and both must run before setupRecycler
        // so the first bind already shows the check mark.
        loadCountries()
        setSelectedCountry()
        setupRecycler()
        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
    }

    /* ACTIONS */
    fun onCancelClick(view: View) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Only upcoming records trigger the confirmation; with none, the import runs at once. The
     * fetched list goes to the dialog so that exactly these records are deleted.
     */
    fun onDoneClick(view: View) {
        val records = VaccineCouchMgr.getUpcoming(CurrentBaby.getInstance().id)
        if (records.size > 0) {
            verifyDialogBox(records)
        } else {
            generateRecords()
        }
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Select Country"
        findViewById<TextView>(R.id.toolbarDoneTextView).text = "Import"
        findViewById<TextView>(R.id.toolbarCancelTextView).text = CurrentBaby.getInstance().name
    }

    /**
     * "Yes" deletes the records passed in and then imports. "No" only dismisses the dialog, so the
     * screen stays open for another choice.
     */
    private fun verifyDialogBox(records: ArrayList<Vaccine>) {
        AlertDialog.Builder(this).setMessage("Vaccination list already exists for ${CurrentBaby.getInstance().name}. All upcoming vaccinations will be overwritten. Import list from $country?")
            .setPositiveButton("Yes",
                { dialogInterface, i ->
                    VaccineImportMgr.clearUpcomingRecords(records)
                    generateRecords()
                    dialogInterface.dismiss()
                }).setNegativeButton("No") { dialogInterface, i -> dialogInterface.dismiss() }.show()
    }

    /* RECYCLER */
    private inner class RecyclerAdapter(val itemList: ArrayList<Country>) : RecyclerView.Adapter<RecyclerHolder>() {

        override fun getItemCount(): Int {
            return itemList.size
        }

        /**
         * This reads countries rather than itemList; both refer to the same list object given in
         * setupRecycler. INVISIBLE rather than GONE keeps the row layout the same whether or not
         * it is selected.
         */
        override fun onBindViewHolder(recyclerholder: RecyclerHolder, position: Int) {
            recyclerholder.countryTextView.text = countries[position].name
            if (countries[position].selected) {
                recyclerholder.selectedImageView.visibility = View.VISIBLE
            } else {
                recyclerholder.selectedImageView.visibility = View.INVISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.recycler_country, parent, false)
            return RecyclerHolder(view)
        }
    }

    private inner class RecyclerHolder(holder: View) : RecyclerView.ViewHolder(holder), View.OnClickListener {

        val countryTextView: TextView = holder.findViewById(R.id.countryTextView)
        val selectedImageView: ImageView = holder.findViewById(R.id.selectedImageView)

        init {
            holder.setOnClickListener(this)
        }

        /**
         * All flags are cleared before the clicked row is set, so at most one row stays selected.
         * adapterPosition is -1 when the holder has no current position, and the guard skips that
         * case.
         */
        override fun onClick(v: View) {
            for (i in 0..(countries.size-1)) {
                countries[i].selected = false
            }
            val pos = adapterPosition

            if (pos > -1) {
                countries[pos].selected = true

                country = countries[pos].name
                xmlFile = countries[pos].xmlFile
                // A full refresh is needed because the previously selected row must also lose its
                // mark.
                recyclerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * selected is the only field changed after construction; it is driven by setSelectedCountry
     * and row clicks.
     */
    private inner class Country {
        var name = ""
        var xmlFile = ""
        var selected = false
        constructor(name: String, xmlFile: String, selected: Boolean) {
            this.name = name
            this.xmlFile = xmlFile
            this.selected = selected
        }
    }
}
