/*
 * String names for the display states of an ad view, from minimized through normal to fullscreen.
 */
package tv.zenmetor.smartlib.ad

object AdViewState {
    const val MINIMIZED: String = "minimized"
    const val COLLAPSED: String = "collapsed"
    const val NORMAL: String = "normal"
    const val EXPANDED: String = "expanded"
    const val FULLSCREEN: String = "fullscreen"
}
