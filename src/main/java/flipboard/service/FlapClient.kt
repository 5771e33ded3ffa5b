package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.io.RequestLogRepository
import flipboard.model.FeedItem
import flipboard.model.Meta
import flipboard.model.TocSection
import flipboard.model.UserListResult
import flipboard.model.SearchResultItem
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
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
                    .client(OkHttpClient.Builder().addInterceptor(RequestLogRepository.instance.interceptor).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build()
                    .create(FlapApi::class.java)
                builtFor = baseUrl
            }
            return builtApi!!
        }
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

    @POST("v1/social/follow")
    fun follow(@Query("sectionId") sectionId: String, @Query("feedId") feedId: String?, @Query("from") from: String?): Observable<ResponseBody>

    @POST("v1/social/unfollow")
    fun unfollow(@Query("sectionId") sectionId: String): Observable<ResponseBody>

    @GET("v1/social/following")
    fun following(): Observable<TocResult>

    @GET("v1/social/activity")
    fun activity(@Query("oid") ids: List<String>): Observable<CommentaryResult>

    @GET("v1/section/contributors")
    fun contributors(@Query("id") id: String): Observable<UserListResult>

    @GET("v1/magazine/invite")
    fun inviteLinks(@Query("id") id: String, @Query("rootTopic") rootTopicId: String?): Observable<InviteLinks>

    // accounts
    @GET("v1/accounts/checkEmail")
    fun checkEmail(@Query("email") email: String): Observable<CheckEmailResponse>

    @GET("v1/accounts/checkUsername")
    fun checkUsernameAvailability(@Query("username") username: String): Observable<CheckUsernameResponse>

    @FormUrlEncoded
    @POST("v1/accounts/create")
    fun createAccount(@Field("email") email: String, @Field("password") password: String, @Field("name") name: String?): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/accounts/login")
    fun login(@Field("login") login: String, @Field("password") password: String): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/accounts/update")
    fun updateAccount(@Field("uid") uid: String, @Field("name") name: String, @Field("avatar") avatar: String?, @Field("username") username: String): Observable<UserInfo>

    // settings
    @GET("v1/users/state")
    fun userState(@Query("userid") uid: String): Observable<User.StateCopy>

    @POST("v1/users/state/{list}/remove")
    fun removeFromUserState(@Path("list") list: String, @Query("userid") uid: String, @Query("value") value: String): Observable<User.StateCopy>

    @POST("v1/users/pushSettings")
    fun savePushSettings(@Query("userid") uid: String, @Body settings: Map<String, Boolean>): Observable<User.StateCopy>

    @POST("v1/users/logout")
    fun logout(@Query("userid") uid: String): Observable<ResponseBody>

    @GET("v1/flint/ads")
    fun queryAds(@Query("section_id") sectionId: String, @Query("page") pageIndex: Int, @Query("ad_source") adSource: String?): Observable<flipboard.model.FlintObject>
}

/** A page of a section as the server sends it; [pageKey] is null on the last page. */
class SectionResponse(val title: String?, val meta: Meta?, val items: List<FeedItem>?, val pageKey: String?)

/** The sections the user follows, as table-of-contents entries. */
class TocResult(val sections: List<TocSection>?)

/** The link that invites a contributor to a magazine and the link to the magazine's comments. */
class InviteLinks(val inviteUrl: String?, val commentUrl: String?)
