/*
 * Shows each proxy link string as an item_proxy row by setting it as the text of textProxyItem; no
 * listeners are attached in this adapter.
 */
package info.welrinix.www.app.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import info.welrinix.www.R

/** The proxy links; MainActivity handles each item's connect and share buttons. */
class AdapterProxy : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_proxy) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.textProxyItem, item)
    }
}
