package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Stand-in for the showcase library's sequence, which no registry serves. After the config's delay
 * it shows the first item's content text below its target, with a button reading its dismiss text;
 * dismissing it shows the next item the same way, until none are left.
 */
class MaterialShowcaseSequence(private val activity: Activity) {

    private class Item(val target: View, val content: String, val dismissText: String)

    private val items = ArrayDeque<Item>()
    private var config = ShowcaseConfig()

    fun setConfig(config: ShowcaseConfig) {
        this.config = config
    }

    fun addSequenceItem(target: View, content: String, dismissText: String) {
        items.add(Item(target, content, dismissText))
    }

    fun start() {
        val item = items.removeFirstOrNull() ?: return
        Handler(Looper.getMainLooper()).postDelayed({ show(item) }, config.delay)
    }

    private fun show(item: Item) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(Color.parseColor("#E0212121"))
        box.setPadding(24, 24, 24, 24)
        box.addView(TextView(activity).apply { text = item.content; setTextColor(Color.WHITE) })
        box.addView(Button(activity).apply {
            text = item.dismissText
            setOnClickListener { root.removeView(box); start() }
        })
        val rootAt = IntArray(2).also { root.getLocationInWindow(it) }
        val targetAt = IntArray(2).also { item.target.getLocationInWindow(it) }
        box.x = (targetAt[0] - rootAt[0]).toFloat()
        box.y = (targetAt[1] - rootAt[1] + item.target.height).toFloat()
        // Only a small box is added to the content view, so the rest of the screen stays
        // clickable. The library instead covers the whole window with its overlay and a cut-out
        // around the target.
        root.addView(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
