package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.Meta
import flipboard.model.ConfigContentGuide
import flipboard.util.LocalTvManager
import java.io.IOException
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The client of the app's server, at the base URL that [FlapBaseUrlOverride] gives. */
class FlapClient {
    val version = "1"

    private var builtFor: String? = null
    private var builtApi: FlapApi? = null

    /** The endpoints at the current base URL: a changed base URL takes effect at the next request. */
    val api: FlapApi
        @Synchronized get() {
            val baseUrl = FlapBaseUrlOverride.baseUrl.trimEnd('/') + "/"
            if (baseUrl != builtFor) {
                builtApi = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build()
                    .create(FlapApi::class.java)
                builtFor = baseUrl
            }
            return builtApi!!
        }

    /** The content guide with the TV groups, from the server or, when that fails, its offline copy. */
    fun fetchPremiumContentGuide(): Observable<ConfigContentGuide> =
        StaticFileCache.getOrCreate(ContentGuideSource.CONTENT_GUIDE).load().map(ContentGuideParser)
            .map { it.value() ?: throw IOException("No content guide") }
}

/** The server's endpoints that the app calls. */
interface FlapApi {
    @GET("v1/static/{name}")
    fun downloadStaticFile(
        @Path("name") name: String,
        @Header("If-None-Match") etag: String?,
        @Header("If-Modified-Since") lastModified: String?,
        @Query("lang") lang: String,
        @Query("locale") locale: String,
        @QueryMap extraParams: Map<String, @JvmSuppressWildcards Any>,
    ): Observable<Response<ResponseBody>>

    @GET("v1/section")
    fun fetchSection(@Query("id") id: String, @Query("pageKey") pageKey: String?, @Query("limit") limit: Int?): Observable<SectionResponse>

    @GET("v1/search")
    fun search(@Query("q") query: String): Observable<List<SearchResultItem>>

    @GET("v1/url/lengthen")
    fun lengthenUrl(@Query("url") url: String): Observable<String>

    // TV
    @GET("v1/tv/eligibility")
    fun isFlipboardTvEligible(): Observable<TvEligibility>

    @GET("v1/tv/locations")
    fun localTvLocations(): Observable<List<LocalTvManager.Location>>
}

/** A page of a section as the server sends it; [pageKey] is null on the last page. */
class SectionResponse(val title: String?, val meta: Meta?, val items: List<FeedItem>?, val pageKey: String?)

/** Whether the server counts the user as a TV subscriber. */
class TvEligibility(val eligibility: Boolean)
