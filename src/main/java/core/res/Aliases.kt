package core.res

import flipboard.app.R

/** Resource ids that the Java screens read under short alias names. */
object Ids {
    @JvmField val urlInput = R.id.urlInput
    @JvmField val toolbar = R.id.toolbar
    @JvmField val webView = R.id.webView
    @JvmField val progressBar = R.id.progressBar
    @JvmField val actionButton = R.id.actionButton
    @JvmField val composePanel = R.id.composePanel
    @JvmField val composeInput = R.id.composeInput
    @JvmField val avatar = R.id.avatar
    @JvmField val triangle = R.id.triangle
    @JvmField val playerContainer = R.id.playerContainer
    @JvmField val loading_title = R.id.loading_title
    @JvmField val close_button = R.id.close_button
    @JvmField val progress_bar = R.id.progress_bar
    @JvmField val title_text = R.id.title_text
    @JvmField val subtitle_text = R.id.subtitle_text
    @JvmField val fragment_container = R.id.fragment_container
    @JvmField val refresh = R.id.refresh
}

object Layouts {
    @JvmField val webViewActivity = R.layout.activity_web_view
    @JvmField val youtubePlayerActivity = R.layout.activity_youtube_player
    @JvmField val loading_dialog = R.layout.loading_dialog
    @JvmField val list_row = R.layout.list_row
    @JvmField val list_view = R.layout.list_view
}

object Colors {
    @JvmField val buttonTextEnabled = R.color.buttonTextEnabled
    @JvmField val composeTriangle = R.color.composeTriangle
    @JvmField val dialog_accent = R.color.dialog_accent
}

object Strings {
    @JvmField val youtubeErrorFormat = R.string.youtubeErrorFormat
}

object Dimens {
    @JvmField val content_padding = R.dimen.content_padding
}

object Drawables {
    @JvmField val buttonBackgroundEnabled = R.drawable.button_background_enabled
    @JvmField val avatarPlaceholder = R.drawable.avatar_placeholder
}

object Menus {
    @JvmField val request_log = R.menu.request_log
}

object Anims {
    @JvmField val exitAnimation = R.anim.exit_animation
}

object Styles {
    @JvmField val loading_dialog = R.style.loading_dialog
}
