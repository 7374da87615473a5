package com.cylerex.camera.translate.photo

import io.reactivex.functions.Action

/** Hides the progress when the new translation is done or failed. */
class FinallyAction(
    val listener: LanguageConfirmClickListener,
    val onSuccess: RecognitionSuccessConsumer,
    val onError: RecognitionFailureConsumer
) : Action {
    override fun run() {
        listener.fragment.showProgress(false)
    }
}
