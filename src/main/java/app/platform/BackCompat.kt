/*
 * Thin wrappers over platform back-navigation, bundle, camera and accessibility APIs, each a
 * single call. The dispatcher and callback parameters are typed as Any so callers can hold them
 * untyped; the casts throw ClassCastException if the objects are the wrong type.
 */
package app.platform

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.activity.result.ActivityResult

import androidx.camera.core.DynamicRange as PreviewRequest
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat as CharacteristicsCompat
import androidx.camera.camera2.internal.compat.params.DynamicRangeConversions

fun getBackInvokedDispatcher(activity: Activity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher

fun getParcelableResult(bundle: Bundle, key: String): Any? = bundle.getParcelable(key, ActivityResult::class.java)

/**
 * Returns null when the characteristics carry no recommended ten-bit profile; otherwise the Long
 * profile is converted to a dynamic range.
 */
fun getDynamicRangeProfile(characteristics: CharacteristicsCompat): PreviewRequest? = (characteristics.get(CameraCharacteristics.REQUEST_RECOMMENDED_TEN_BIT_DYNAMIC_RANGE_PROFILE) as Long?)?.let{ profile -> DynamicRangeConversions.profileToDynamicRange(profile) }

fun getNodeUniqueId(info: AccessibilityNodeInfo): String? = info.uniqueId

fun isNodeTextSelectable(info: AccessibilityNodeInfo): Boolean = info.isTextSelectable

/**
 * Registers at priority 0, the platform's default priority, so callbacks registered at higher
 * priorities are invoked first.
 */
fun registerBackCallback(dispatcher: Any, callback: Any) = (dispatcher as OnBackInvokedDispatcher).registerOnBackInvokedCallback(0, callback as OnBackInvokedCallback)

/**
 * The callback must be the same instance that was registered, or nothing is removed.
 */
fun unregisterBackCallback(dispatcher: Any, callback: Any) = (dispatcher as OnBackInvokedDispatcher).unregisterOnBackInvokedCallback(callback as OnBackInvokedCallback)
