// Stand-in for the maker's UI library's wheel picker: hands on to android.widget.NumberPicker.
package com.cylerex.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NumberPicker(context, attrs) {

    interface OnItemSelectedListener<T> {
        fun onItemSelected(view: WheelView?, item: T?, position: Int)
    }

    private var items: List<String> = emptyList()

    fun setData(data: List<String>) {
        items = data
        displayedValues = null
        minValue = 0
        maxValue = maxOf(data.size - 1, 0)
        displayedValues = data.toTypedArray()
        wrapSelectorWheel = false
    }

    fun setSelectedItemPosition(position: Int) {
        value = position
    }

    /** Called when the user turns the wheel. */
    fun setOnItemSelectedListener(listener: OnItemSelectedListener<String>) {
        setOnValueChangedListener { _, _, position -> listener.onItemSelected(this, items[position], position) }
    }
}
