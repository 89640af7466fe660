/*
 * Exposes the host app's focus as a flow: Focused holds a weak reference to the focused activity,
 * Unfocused holds none.
 */
package com.unity3d.ads.core.data.repository

import android.app.Activity
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.Flow

// Implemented by the factory's caller.
interface FocusRepository {
    val focusState: Flow<FocusState>
}

sealed class FocusState {
    data class Focused(val activity: WeakReference<Activity>) : FocusState()
    data object Unfocused : FocusState()
}
