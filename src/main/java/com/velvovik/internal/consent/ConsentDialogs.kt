/*
 * Builds consent dialogs in two ways: a direct ConsentDialogImpl, or a Material BottomSheetDialog
 * that is created and configured only through reflection, so callers must handle the declared
 * reflection exceptions, such as ClassNotFoundException when that class is absent at runtime.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R
import java.lang.reflect.InvocationTargetException

internal fun createConsentDialog(context: Context): ConsentDialog {
    return ConsentDialogImpl(context)
}

@Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
/**
 * Returns the sheet unshown; back press and outside touches cannot cancel it, and with dragging
 * disabled it stays expanded over the consent layout.
 */
internal fun createBottomSheetConsent(activity: Activity): Dialog {
    val dialogClass = Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
    val instance = dialogClass.getConstructor(Context::class.java).newInstance(activity) as Dialog
    dialogClass.getMethod("setCancelable", Boolean::class.java)
        .invoke(instance, false)
    dialogClass.getMethod("setDismissWithAnimation", Boolean::class.java)
        .invoke(instance, true)
    dialogClass.getMethod("setContentView", Int::class.java)
        .invoke(instance, R.layout.cas_consent_layout)
    // The behavior's class is read at runtime so that its setters are also found reflectively.
    val behavior = dialogClass.getMethod("getBehavior").invoke(instance)
    val behaviorClass = behavior.javaClass
    behaviorClass.getMethod("setDraggable", Boolean::class.java).invoke(behavior, false)
    // 3 is BottomSheetBehavior.STATE_EXPANDED
    behaviorClass.getMethod("setState", Int::class.java).invoke(behavior, 3)
    return instance
}
