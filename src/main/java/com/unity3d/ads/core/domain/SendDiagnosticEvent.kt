/*
 * Reports a named diagnostic event with string tags and, optionally, the ad concerned.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject

// Implemented by the factory's caller.
interface SendDiagnosticEvent {
    operator fun invoke(
        event: String,
        tags: Map<String, String> = emptyMap(),
        adObject: AdObject? = null,
    )
}
