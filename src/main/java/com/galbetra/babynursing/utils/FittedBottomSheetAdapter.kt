/*
 * Shows an array of strings as rows in a RecyclerView and reports the tapped row to an
 * ItemClickListener. Each bound row stores its position in its view tag and uses the adapter as
 * its click handler, so onClick reads the tag back and forwards it.
 */
package com.galbetra.babynursing.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R

import timber.log.Timber

class FittedBottomSheetAdapter(var mContext: Context,
                               private var mListItems: Array<String>,
                               private var mListener: ItemClickListener) : RecyclerView.Adapter<FittedBottomSheetAdapter.FittedBottomSheetViewHolder>(), View.OnClickListener {


    interface ItemClickListener {
        fun onItemClicked(position: Int)
    }

    class FittedBottomSheetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var bottomSheetItemTextView = view.findViewById<TextView>(R.id.txt_item)

    }

    override fun getItemCount(): Int { return mListItems.size }

    override fun onBindViewHolder(holder: FittedBottomSheetViewHolder, position: Int) {
        Timber.d("adding item to bottomsheet: " + mListItems[position])
        holder.bottomSheetItemTextView.text = mListItems[position]
        // onClick casts this tag to Int, so every row view that has this adapter as its listener
        // must carry it; the value is the position at bind time.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        Timber.d("onclick from photosheetadapter lsitener")
        mListener.onItemClicked(v?.tag as Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            FittedBottomSheetViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params resolve.
        return FittedBottomSheetViewHolder(LayoutInflater.from(mContext).inflate(R.layout.camera_bottom_sheet_item_layout, parent, false))
    }

    private fun setMListItems(value: Array<String>) { notifyDataSetChanged() }

}
