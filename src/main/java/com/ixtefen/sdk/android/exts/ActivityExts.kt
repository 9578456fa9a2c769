/*
 * Extension helpers for activity code: they add or replace fragments, hook destroy and back-press
 * events, launch activity-result and permission requests, cast an activity to a required subtype,
 * and decide whether an activity is the launcher. The fragment helpers commit with state loss
 * allowed, so a commit made after state saving is not rejected. Helpers that return Result report
 * failure as a value instead of throwing: launchSafely checks that the intent resolves before
 * launching, and asActivity checks the runtime type. The registration helpers delegate to AndroidX
 * Activity Result contracts, so they must be called before the caller is STARTED.
 */
package com.ixtefen.sdk.android.exts

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.view.Window

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.lifecycle.NoOpActivityLifecycleCallbacks
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.permission.PermissionRequest
import com.ixtefen.sdk.android.permission.PermissionResult
import com.ixtefen.sdk.android.permission.PermissionsFragment
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils

/**
 * Returns an unique key of current [Activity]
 */
val Activity.key
    get() = (this::class.qualifiedName ?: "") + ":" + this.hashCode()

/**
 * Returns name of current [Activity]
 */
val Activity.name
    get() = this::class.qualifiedName ?: ""

/**
 * Add framework [Fragment] to current framework [Activity]
 *
 * @param tag Optional tag name for the fragment, to later retrieve the fragment with findFragmentByTag
 */
fun Activity.addFragment(fragment: Fragment, tag: String? = null) {
    // The fragment is added without a container, so it has no view in the layout.
    // commitAllowingStateLoss still runs after onSaveInstanceState, where commit would throw, but
    // the fragment may be lost if the activity is recreated.
    fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
}

/**
 * Add [androidx.fragment.app.Fragment] to current compat [FragmentActivity]
 *
 * @param tag Optional tag name for the fragment, to later retrieve the fragment with findFragmentByTag
 */
fun FragmentActivity.addFragment(fragment: androidx.fragment.app.Fragment, tag: String? = null) {
    // Same as the framework variant, but on the support fragment manager, which tracks a separate
    // set of fragments.
    supportFragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
}

/**
 * Show an fragment [androidx.fragment.app.Fragment]
 *
 * @param containerId Optional identifier of the container this fragment is
 * to be placed in.
 * @param tag Optional tag name for the fragment, to later retrieve the fragment with findFragmentByTag
 */
fun FragmentActivity.showFragment(fragment: androidx.fragment.app.Fragment, containerId: Int = android.R.id.content, tag: String? = null) {
    // replace removes every fragment currently in containerId before adding this one. The default
    // container is the window content view, so by default the new fragment covers all of the
    // activity's content.
    supportFragmentManager.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss()
}

/**
 * Register an lifecycle callback which cares only [Activity.onDestroy] callback.
 *
 * **Note:** The converted parameter type is [Activity] rather [FragmentActivity] since
 * only using platform activity lifecycle API
 */
inline fun Activity.whenDestroy(crossinline block: (Activity) -> Unit): ActivityLifecycleCompat.ActivityLifecycleRegister {
    // Only onActivityDestroyed is overridden, so every other lifecycle event falls through to the
    // no-op base. The returned register is the caller's handle to this observation.
    return ActivityLifecycleCompat.observeActivityLifecycle(this, object : NoOpActivityLifecycleCallbacks() {
        override fun onActivityDestroyed(activity: Activity) {
            block(activity)
        }
    })
}

/**
 * Register for the activity result for starting [Intent]
 */
fun ActivityResultCaller.registerForActivityResult(callback: ActivityResultCallback<ActivityResult>): ActivityResultLauncher<Intent> {
    // The generic StartActivityForResult contract makes the launcher take an Intent and report the
    // result code and data to callback.
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult(), callback)
}

/**
 * Request permissions and receive result
 *
 * @param permissions permissions which need to requested
 * @param rationaleRes resource id to display rational message if permissions are denied before.
 *                  It shows rational dialog before permission request if there's a resource id.
 */
fun Activity.requestForPermissions(vararg permissions: String, @StringRes rationaleRes: Int = 0, callback: ActivityResultCallback<List<PermissionResult>>) {
    // The vararg is spread back into PermissionRequest, and a rationaleRes of 0 is passed through
    // unchanged. PermissionsFragment performs the request and delivers the result.
    PermissionsFragment.request(this, PermissionRequest(*permissions, rationaleRes = rationaleRes), callback)
}

/**
 * Register for the activity result for request permission
 */
fun ActivityResultCaller.registerForPermission(callback: ActivityResultCallback<Boolean>): ActivityResultLauncher<String> {
    // The launcher takes a single permission name, and the callback receives true only if that
    // permission was granted.
    return registerForActivityResult(ActivityResultContracts.RequestPermission(), callback)
}

/**
 * Register for the activity result for request permissions
 */
fun ActivityResultCaller.registerForPermissions(callback: ActivityResultCallback<Map<String, Boolean>>): ActivityResultLauncher<Array<String>> {
    // The callback receives a map from each requested permission name to whether it was granted.
    return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), callback)
}

/**
 * Launch the intent safely without exception. You can canceling/pending the result use the [Result]
 * instead of throwing the exception for intent couldn't be resolved.
 *
 * The intent is safe to launch when the intent target is exists, please set the component information
 * to check explicitly.
 */
fun ActivityResultLauncher<Intent>.launchSafely(intent: Intent): Result<String> {
    // The check runs before launch because launching an intent with no matching activity throws
    // ActivityNotFoundException. If the check fails, nothing is launched and CANNOT_START_ACTIVITY
    // is returned.
    return if (!PackageManagerUtils.isIntentValid(intent)) {
        Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
    } else {
        launch(intent)
        // SUCCESS only means launch was called; the actual activity result still arrives in the
        // registered callback.
        Result.SUCCESS
    }
}

/**
 * Add an [OnBackPressedCallback] to the [OnBackPressedDispatcherOwner].
 *
 * When the [OnBackPressedDispatcherOwner] is started and  this callback is enabled,
 * this callback will be added to the [OnBackPressedDispatcher].
 * While the callback may be invoked immediately if the [OnBackPressedDispatcherOwner]'s
 * [Lifecycle] is already [Lifecycle.State.STARTED],
 * usually [Lifecycle.Event.ON_START] callbacks are dispatched immediately after either
 * [ComponentActivity.onStart] or [ComponentActivity.onRestoreInstanceState],
 * whichever is later.
 *
 * Typically this method will be called in `ComponentActivity.onCreate`.
 */
inline fun OnBackPressedDispatcherOwner.onBackPressed(enable: Boolean = true, crossinline block: (callback: OnBackPressedCallback) -> Unit): OnBackPressedCallback {
    // The callback object is passed to block, so the handler can disable or remove itself from
    // inside handleOnBackPressed.
    val callback = object : OnBackPressedCallback(enable) {
        override fun handleOnBackPressed() {
            block(this)
        }
    }
    // Passing the owner as a LifecycleOwner ties the callback to its lifecycle: it is active while
    // STARTED and removed for good on destroy. The cast throws ClassCastException if the owner is
    // not also a LifecycleOwner.
    onBackPressedDispatcher.addCallback(this as LifecycleOwner, callback)
    // Returning the callback lets callers toggle isEnabled later.
    return callback
}

/**
 * Attempt to cast this Activity to a required type safely, including check for
 * platform [Activity], if the cast successful, the result is [Result.Success] with required type,
 * otherwise it is [Result.Failure] with [CommonError.UNSUPPORTED_OPERATION]
 */
inline fun <reified T : Activity> Activity.asActivity(): Result<T> {
    // Because T is reified, this is a real runtime check. For example,
    // asActivity<FragmentActivity>() on a plain Activity fails with a message naming both classes.
    return if (this !is T) {
        Result.Failure(
            CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                "The activity ${this::class.qualifiedName} must be inherited from ${T::class.qualifiedName}"
            )
        )
    } else {
        // The smart cast from the is-check makes this a Result<T> without an explicit cast.
        Result.Success(this)
    }
}

/**
 * FEATURE_ACTION_BAR_OVERLAY is requested only when BuildEnv.Version.isAndroid15orAbove() holds;
 * otherwise the window keeps its default action bar layout. Window features must be requested
 * before setContentView, so call this early in onCreate.
 */
@SuppressLint("ObsoleteSdkInt")
fun AppCompatActivity.requestActionBarOverlay() {
    if (BuildEnv.Version.isAndroid15orAbove()) {
        // Overlay the action bar on Android 15 and above
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
    }
}

/**
 * Validate if the [Activity] is launcher activity
 *
 * The name of launcher activity is read from the manifest meta-data
 */
fun Activity.isLauncherActivity() : Boolean {
    // A non-empty meta-data name decides the answer by exact match against the qualified class
    // name. For example, meta-data naming com.example.MainActivity matches only that class, never
    // a subclass.
    val launcherActivityName = MetaDataProvider.getLauncherActivity()
    Logger.i("check launcher activity: $launcherActivityName ${this::class.qualifiedName ?: ""}")
    if (launcherActivityName.isNotEmpty()) {
        return launcherActivityName == (this::class.qualifiedName ?: "")
    }
    // Without meta-data, the launch intent decides: it must be ACTION_MAIN with CATEGORY_LAUNCHER
    // and a component naming this exact Java class. A null intent or a null component yields
    // false.
    return intent?.let { intent ->
        intent.action == Intent.ACTION_MAIN &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intent.component?.className == this.javaClass.name
    } ?: false
}
