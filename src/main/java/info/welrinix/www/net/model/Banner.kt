package info.welrinix.www.net.model

/** One entry of the server's banner list. */
class Banner(val title: String)
