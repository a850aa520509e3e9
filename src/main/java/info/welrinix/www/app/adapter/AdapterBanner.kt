/*
 * Binds each Banner from the server's banner list to an item_banner row. Only its title is shown,
 * in textBannerItem.
 */
package info.welrinix.www.app.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import info.welrinix.www.R
import info.welrinix.www.net.model.Banner

class AdapterBanner : BaseQuickAdapter<Banner, BaseViewHolder>(R.layout.item_banner) {
    override fun convert(holder: BaseViewHolder, item: Banner) {
        holder.setText(R.id.textBannerItem, item.title)
    }
}
