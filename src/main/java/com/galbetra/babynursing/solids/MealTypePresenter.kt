/*
 * Supplies the custom-type screen with meal types. It loads the stored meal types once at
 * construction and exposes that list, a fixed title and the meal-type ordinal. It also turns
 * editor actions into newly saved meal types. setListener has to be called before any text is
 * entered, because each saved type is handed straight to that listener.
 */
package com.galbetra.babynursing.solids

import android.view.KeyEvent
import android.widget.TextView
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.shared.CustomTypeActivityListener
import com.galbetra.babynursing.shared.CustomTypePresenterInterface
import com.galbetra.babynursing.types.CustomTypes
import timber.log.Timber

class MealTypePresenter : CustomTypePresenterInterface {

	/**
	 * Filled once in init. Nothing in this class adds the types entered later or removes the ones
	 * deleted through removeAt.
	 */
	private val mPositionList: ArrayList<CustomType>
	/**
	 * Assigned through setListener. An editor action that arrives before that call throws on the
	 * lateinit access in onCustomTypeEntered.
	 */
	lateinit var mListener: CustomTypeActivityListener

	override val customType: Int
		get() = CustomTypes.MealType.ordinal

	override val editTextListener: TextView.OnEditorActionListener
		get() = mEditTextListener

	override val customTypeList: ArrayList<CustomType>
		get() = mPositionList

	var mTitle = "Meal Types"

	override val title: String
		get() = mTitle

	init {
		// Loads every stored custom type whose type is the MealType ordinal, the same value that
		// customType reports.
		mPositionList = CustomTypesCouchMgr.customTypes(CustomTypes.MealType.ordinal)
	}

	/**
	 * Runs for every editor action and ignores actionId. Each one with non-blank text, for hardware
	 * keys only the key down, saves a new meal type from it and returns true, so the action is
	 * consumed.
	 */
	val mEditTextListener = TextView.OnEditorActionListener { textView, actionId, event ->
		if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
		// Blank or whitespace-only text is still consumed, but nothing is saved.
		if (textView?.text.isNullOrBlank()) return@OnEditorActionListener true
		val customType = CustomTypesCouchMgr.insertNewCustomType(textView?.text.toString(), CustomTypes.MealType.ordinal, 0.0)
		ModelMgr.save(customType)
		// The new type is saved before the listener sees it, so the listener receives a stored
		// record.
		onCustomTypeEntered(customType)
		Timber.d("new custom type: " + textView?.text)
		true
	}

	override fun onCustomTypeEntered(customType: CustomType) {
		mListener.onPositionTapped(customType)


	}

	override fun removeAt(index: Int) {
		// The index refers to the list loaded in init. An index outside it throws before anything
		// is deleted.
		ModelMgr.deleteModel(mPositionList.get(index))
	}

	override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
		mListener = customTypeActivityListener
	}
}
