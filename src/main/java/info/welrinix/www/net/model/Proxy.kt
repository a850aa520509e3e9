package info.welrinix.www.net.model

/** A proxy list from the server: its proxy links and the newest app version. */
class Proxy(val lastVersion: Int, val data: List<String>)
