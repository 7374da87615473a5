package com.cylerex.camera.translate.photo

import io.reactivex.functions.Consumer
import org.reactivestreams.Subscription

/** Shows the progress while the languages chosen in the sheet translate the picture again. */
class SubscribeAction(
    val listener: LanguageConfirmClickListener,
    val onSuccess: RecognitionSuccessConsumer,
    val onError: RecognitionFailureConsumer
) : Consumer<Subscription> {
    override fun accept(subscription: Subscription) {
        listener.fragment.showProgress(true)
    }
}
