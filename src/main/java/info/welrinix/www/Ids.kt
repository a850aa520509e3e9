package info.welrinix.www

/** The view ids that MainActivity looks up, each the R.id of the same name. */
object Ids {
    const val tv_dialogNotify_title = R.id.tv_dialogNotify_title
    const val tv_dialogNotify_desc = R.id.tv_dialogNotify_desc
    const val tv_tv_dialogNotify_ok = R.id.tv_tv_dialogNotify_ok
    const val tv_tv_dialogNotify_cancel = R.id.tv_tv_dialogNotify_cancel
    const val rvAppInstall = R.id.rvAppInstall
    const val recyclerProxyMain = R.id.recyclerProxyMain
    const val textStatusConnectionMain = R.id.textStatusConnectionMain
    const val ll_circle_height = R.id.ll_circle_height
    const val ll_circle_share = R.id.ll_circle_share
    const val ll_circle_star = R.id.ll_circle_star
    const val llMainWarning = R.id.llMainWarning
    const val CloseTopAlarm = R.id.CloseTopAlarm
}
