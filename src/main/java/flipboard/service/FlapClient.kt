/*
 * Builds and caches the Retrofit interface to the app's server, and declares its endpoints and a
 * few small response types. Callers reach every endpoint through `api`, which rebuilds Retrofit
 * whenever the base URL from FlapBaseUrlOverride differs from the one it last built for, so a
 * changed URL applies from the next request on. Each built client logs requests through
 * RequestLogRepository's interceptor, parses JSON with Gson and returns RxJava 3 Observables.
 * These do nothing until subscribed, and the caller picks the thread, as markItemsUnread does with
 * the io scheduler. FlapClient's own helpers pair one endpoint call with mapping or a listener.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.io.RequestLogRepository
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.ReaderDocument
import flipboard.model.Meta
import flipboard.model.ConfigContentGuide
import flipboard.util.LocalTvManager
import java.io.IOException
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.UserListResult
import flipboard.model.UserService
import flipboard.model.SearchResultItem
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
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

    /**
     * The normalized base URL that builtApi was made for. It is null until the first access, so
     * that access always builds.
     */
    private var builtFor: String? = null
    /**
     * The cached endpoints, read and written only inside the synchronized getter, so two threads
     * never build at the same time.
     */
    private var builtApi: FlapApi? = null

    /** The endpoints at the current base URL: a changed base URL takes effect at the next request. */
    val api: FlapApi
        @Synchronized get() {
            // Normalizes to exactly one trailing slash, which Retrofit needs to resolve the
            // relative paths below. For example, ".../api//" and ".../api" both become ".../api/",
            // so they compare equal and cause no rebuild.
            val baseUrl = FlapBaseUrlOverride.baseUrl.trimEnd('/') + "/"
            // Only a changed URL rebuilds. Repeated calls reuse the same Retrofit and OkHttp
            // client, and so the same connection pool.
            if (baseUrl != builtFor) {
                // Each rebuild makes a fresh OkHttpClient carrying the request-log interceptor.
                builtApi = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(OkHttpClient.Builder().addInterceptor(RequestLogRepository.instance.interceptor).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build()
                    .create(FlapApi::class.java)
                // Recorded only after build succeeds. If the builder throws on a malformed URL,
                // builtFor keeps its old value and the next access tries again.
                builtFor = baseUrl
            }
            // Non-null here, because this access or an earlier one assigned it together with
            // builtFor.
            return builtApi!!
        }

    /** The content guide with the TV groups, from the server or, when that fails, its offline copy. */
    fun fetchPremiumContentGuide(): Observable<ConfigContentGuide> =
        StaticFileCache.getOrCreate(ContentGuideSource.CONTENT_GUIDE).load().map(ContentGuideParser)
            .map { it.value() ?: throw IOException("No content guide") }

    // item actions
    /** Tells the server that the user has not read [items] of the section; [listener] hears the answer. */
    fun markItemsUnread(user: User, sectionId: String?, items: List<FeedItem>, listener: UserListService.UserListListener<Map<String, Any>>) {
        // A null sectionId is sent as an empty field, and the item ids are comma-joined: items "a"
        // and "b" give oid "a,b". The listener is called on the io thread, since nothing switches
        // threads. An error with no message reports its toString.
        api.socialAction("unread", mapOf("uid" to user.uid, "sectionid" to (sectionId ?: ""), "oid" to items.joinToString(",") { it.idString }))
            .subscribeOn(Schedulers.io()).subscribe({ listener.onResult(it) }, { listener.onError(it.message ?: it.toString()) })
    }
}

/** The server's endpoints that the app calls. */
interface FlapApi {
    /**
     * A conditional GET: a null etag or lastModified leaves that header out. The body comes
     * wrapped in Response, so the caller sees the status and headers as well as the bytes. Every
     * extraParams entry becomes one more query parameter.
     */
    @GET("v1/static/{name}")
    fun downloadStaticFile(
        @Path("name") name: String,
        @Header("If-None-Match") etag: String?,
        @Header("If-Modified-Since") lastModified: String?,
        @Query("lang") lang: String,
        @Query("locale") locale: String,
        @QueryMap extraParams: Map<String, @JvmSuppressWildcards Any>,
    ): Observable<Response<ResponseBody>>

    /**
     * A null pageKey asks for the first page, and a null limit leaves the parameter out so the
     * server picks the page size; SectionFetcher relies on both.
     */
    @GET("v1/section")
    fun fetchSection(@Query("id") id: String, @Query("pageKey") pageKey: String?, @Query("limit") limit: Int?, @Query("uid") uid: String): Observable<SectionResponse>

    @GET("v1/search")
    fun search(@Query("q") query: String): Observable<List<SearchResultItem>>

    @GET("v1/url/lengthen")
    fun lengthenUrl(@Query("url") url: String): Observable<String>

    // TV
    @GET("v1/tv/eligibility")
    fun isFlipboardTvEligible(): Observable<TvEligibility>

    /**
     * Locations for the local TV feature, parsed straight into LocalTvManager.Location objects.
     */
    @GET("v1/tv/locations")
    fun localTvLocations(): Observable<List<LocalTvManager.Location>>
    /**
     * Null feedId or from are left out of the query.
     */
    @POST("v1/social/follow")
    fun follow(@Query("sectionId") sectionId: String, @Query("feedId") feedId: String?, @Query("from") from: String?): Observable<ResponseBody>

    @POST("v1/social/unfollow")
    fun unfollow(@Query("sectionId") sectionId: String): Observable<ResponseBody>

    @GET("v1/social/following")
    fun following(): Observable<TocResult>

    /**
     * Retrofit repeats the parameter for each list element: ids ["a","b"] become oid=a&oid=b.
     */
    @GET("v1/social/activity")
    fun activity(@Query("oid") ids: List<String>): Observable<CommentaryResult>

    @GET("v1/section/contributors")
    fun contributors(@Query("id") id: String): Observable<UserListResult>

    /**
     * Without a root topic the parameter is omitted.
     */
    @GET("v1/magazine/invite")
    fun inviteLinks(@Query("id") id: String, @Query("rootTopic") rootTopicId: String?): Observable<InviteLinks>

    /**
     * Each notification id becomes its own "id" parameter, next to the section and the user.
     */
    @POST("v1/notifications/read")
    fun markNotificationsRead(@Query("section") sectionId: String, @Query("id") ids: List<String>, @Query("uid") uid: String): Observable<ResponseBody>

    // accounts
    @GET("v1/accounts/checkEmail")
    fun checkEmail(@Query("email") email: String): Observable<CheckEmailResponse>

    @GET("v1/accounts/checkUsername")
    fun checkUsernameAvailability(@Query("username") username: String): Observable<CheckUsernameResponse>

    /**
     * Form-encoded, so the credentials travel in the request body rather than the URL. A null name
     * is left out.
     */
    @FormUrlEncoded
    @POST("v1/accounts/create")
    fun createAccount(@Field("email") email: String, @Field("password") password: String, @Field("name") name: String?): Observable<UserInfo>

    /**
     * Sign-in; the UserInfo that comes back is what FlipboardManager.setSignedInUser stores.
     */
    @FormUrlEncoded
    @POST("v1/accounts/login")
    fun login(@Field("login") login: String, @Field("password") password: String): Observable<UserInfo>

    /**
     * A null avatar is left out, so the server keeps the current one.
     */
    @FormUrlEncoded
    @POST("v1/accounts/update")
    fun updateAccount(@Field("uid") uid: String, @Field("name") name: String, @Field("avatar") avatar: String?, @Field("username") username: String): Observable<UserInfo>

    // item actions
    /** An action of the user on an item or a link (like, unlike, share, flip, hide, mute, unread), with its fields. */
    @FormUrlEncoded
    @POST("v1/social/{action}")
    fun socialAction(@Path("action") action: String, @FieldMap fields: Map<String, String>): Observable<Map<String, Any>>

    /**
     * The magazines the server lists for this uid; User.fetchMagazines copies them into its list.
     */
    @GET("v1/social/magazines")
    fun magazines(@Query("uid") uid: String): Observable<List<Magazine>>

    @GET("v1/reader")
    fun readerDocument(@Query("url") url: String): Observable<ReaderDocument>

    // settings
    @GET("v1/users/state")
    fun userState(@Query("userid") uid: String): Observable<User.StateCopy>

    /**
     * The list name goes in the path, such as "mutedAuthors". The answer is the whole new state,
     * which User stores in place of its copy.
     */
    @POST("v1/users/state/{list}/remove")
    fun removeFromUserState(@Path("list") list: String, @Query("userid") uid: String, @Query("value") value: String): Observable<User.StateCopy>

    /**
     * The settings map is sent as a JSON object by Gson, such as {"likes":true}, and the full
     * updated state comes back.
     */
    @POST("v1/users/pushSettings")
    fun savePushSettings(@Query("userid") uid: String, @Body settings: Map<String, Boolean>): Observable<User.StateCopy>

    /**
     * FlipboardManager.logout clears the local sign-in whether or not this succeeds.
     */
    @POST("v1/users/logout")
    fun logout(@Query("userid") uid: String): Observable<ResponseBody>

    @GET("v1/social/comments")
    fun comments(@Query("oid") oid: String, @Query("userid") uid: String): Observable<flipboard.model.CommentaryResult>

    /**
     * A null parent posts a top-level reply rather than an answer to a comment.
     */
    @FormUrlEncoded
    @POST("v1/social/reply")
    fun reply(@Field("oid") oid: String, @Field("text") text: String, @Field("parent") parentId: String?, @Field("userid") uid: String): Observable<flipboard.model.Commentary>

    /**
     * The action string says which vote this is on the comment.
     */
    @FormUrlEncoded
    @POST("v1/social/vote")
    fun vote(@Field("oid") oid: String, @Field("commentid") commentId: String, @Field("action") action: String, @Field("userid") uid: String): Observable<ResponseBody>

    /**
     * A null pageKey asks for the first page of members.
     */
    @GET("v1/social/groupMembers")
    fun groupMembers(@Query("sectionid") sectionId: String, @Query("type") type: String, @Query("pageKey") pageKey: String?): Observable<flipboard.model.CommentaryPage>

    // people and profiles
    @GET("v1/users/list")
    fun userList(@Query("uid") uid: String, @Query("type") type: String, @Query("service") service: String, @Query("pageKey") pageKey: String?, @Query("legacy") legacy: Boolean): Observable<Map<String, Any>>

    /**
     * Each email becomes its own "email" field in the form body.
     */
    @FormUrlEncoded
    @POST("v1/users/contacts")
    fun contactFollowers(@Field("uid") uid: String, @Field("email") emails: List<String>, @Field("service") service: String?): Observable<Map<String, Any>>

    /**
     * The server's profile for this uid, which User.setAccountProfile can store with the app's
     * account.
     */
    @GET("v1/users/profile")
    fun userProfile(@Query("uid") uid: String): Observable<UserService>

    /**
     * Section.observeSidebarGroups turns failures of this call into an empty list.
     */
    @GET("v1/section/sidebar")
    fun sidebarGroups(@Query("id") id: String): Observable<List<SidebarGroup>>

    /**
     * Only these three values reach the ad server, and a null ad source is left out.
     */
    @GET("v1/flint/ads")
    fun queryAds(@Query("section_id") sectionId: String, @Query("page") pageIndex: Int, @Query("ad_source") adSource: String?): Observable<flipboard.model.FlintObject>
}

/** A page of a section as the server sends it; [pageKey] is null on the last page. */
class SectionResponse(val title: String?, val meta: Meta?, val items: List<FeedItem>?, val pageKey: String?)

/** Whether the server counts the user as a TV subscriber. */
class TvEligibility(val eligibility: Boolean)
/** The sections the user follows, as table-of-contents entries. */
class TocResult(val sections: List<TocSection>?)

/** The link that invites a contributor to a magazine and the link to the magazine's comments. */
class InviteLinks(val inviteUrl: String?, val commentUrl: String?)
