/*
 * The consent screen in two shapes: the interface that the service shows and dismisses, and a
 * plain dialog built from the SDK's consent layout.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R

/** The consent screen as the consent service shows it. */
internal interface ConsentDialog {
    fun show()
    fun dismiss()
}

/**
 * The consent screen in a plain dialog, for apps without Material.
 */
internal class ConsentDialogImpl(context: Context) : Dialog(context), ConsentDialog {
    init {
        // The back key and outside taps do not close it; the buttons wired in ConsentService do.
        setCancelable(false)
        setContentView(R.layout.cas_consent_layout)
    }
}
