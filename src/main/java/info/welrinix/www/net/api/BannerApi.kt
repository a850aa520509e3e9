/*
 * Declares the GET banners request, which answers with the server's list of Banner entries.
 */
package info.welrinix.www.net.api

import info.welrinix.www.net.model.Banner
import retrofit2.Call
import retrofit2.http.GET

interface BannerApi {
    @GET("banners")
    fun getBanners(): Call<List<Banner>>
}
