package ai.prileno.keyboard.app

/**
 * Implementations receive activity lifecycle calls alongside show and cancel.
 */
internal interface MainAppNoticePresenter {
    fun onResume()
    fun onPause()
    fun destroy()
    fun cancel()
    fun show(notice: MainAppNotice): Boolean
}
