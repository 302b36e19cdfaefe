package events

import com.ixlevia.posters.data.style.StylePage

/** Posted when a style page was rebuilt on disk, so that the editor page showing it reloads. */
class ReloadStylePageEvent(val stylePage: StylePage)
