// Stand-in for SheetMenu (ru.whalemare.sheetmenu, not served): shows the title and the menu
// resource's items in Material's BottomSheetDialog; a tap hands the MenuItem to click.
package ru.whalemare.sheetmenu

import android.annotation.SuppressLint
import android.content.Context
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Each show builds a new dialog from the current fields; after a tap reaches click, the sheet
 * closes only if autoCancel is true.
 */
class SheetMenu {
    var title: String? = null
    var menu: Int = 0
    var click: MenuItem.OnMenuItemClickListener? = null
    var autoCancel = true

    @SuppressLint("RestrictedApi")
    fun show(context: Context) {
        val dialog = BottomSheetDialog(context)
        val items = MenuBuilder(context)
        MenuInflater(context).inflate(menu, items)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(context).apply { text = title; setPadding(48, 32, 48, 0) })
        for (i in 0 until items.size()) {
            val item = items.getItem(i)
            list.addView(TextView(context).apply {
                text = item.title
                setPadding(48, 32, 48, 32)
                setOnClickListener {
                    click?.onMenuItemClick(item)
                    if (autoCancel) dialog.dismiss()
                }
            })
        }
        dialog.setContentView(list)
        dialog.show()
    }
}
