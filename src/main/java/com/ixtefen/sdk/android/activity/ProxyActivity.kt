/*
 * Hosts caller-chosen ProxyFragment subclasses in one activity and routes each fragment's
 * ActivityResult back to the caller's callback. A caller uses start, which stores the fragment
 * class, arguments and callback in a shared map under a random key and launches the activity with
 * that key. onCreate or onNewIntent then builds the fragment from that map entry and adds it,
 * tagged with the key. When a fragment finishes, its callback is removed from the map and invoked,
 * and the activity closes once no other proxy fragment remains.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.Lifecycle
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.startActivityWithResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class ProxyActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Back press cancels only the topmost proxy fragment with RESULT_CANCELED, so its callback
    // still fires; with no fragment present the activity just closes.
    onBackPressed {
      val fragment = currentFragment()
      if (fragment != null) {
        this.finish(fragment, ActivityResult(Activity.RESULT_CANCELED, null))
      } else {
        finish()
      }
    }
    // Only a fresh creation shows the request, since after recreation the fragment manager
    // restores the fragments itself; an unknown key closes the activity unless it is already
    // finishing.
    if (savedInstanceState == null && !show(intent) && !isFinishing) {
      finish()
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A request arriving while the activity is open is stacked on top of the current fragment; a
    // failed lookup is ignored here.
    show(intent)
  }

  private fun show(intent: Intent): Boolean {
    val fragment = RequestManager.createFragment(
      intent = intent,
      fragmentFactory = supportFragmentManager.fragmentFactory,
      classLoader = classLoader,
    ) ?: return false
    val requestKey = RequestManager.getRequestKey(fragment.arguments) ?: return false
    val fragmentManager = supportFragmentManager
    val transaction = fragmentManager.beginTransaction()
    // The fragment underneath is capped at STARTED so only the new one is resumed; finish later
    // raises it back to RESUMED.
    currentFragment()?.let { transaction.setMaxLifecycle(it, Lifecycle.State.STARTED) }
    transaction.add(fragment, requestKey)
    transaction.commit()
    return true
  }

  internal fun finish(fragment: ProxyFragment, result: ActivityResult) {
    // Taking the callback removes the map entry, so a repeated finish for the same fragment finds
    // no callback and reports nothing.
    val callback = RequestManager.takeCallback(fragment)
    // The topmost proxy fragment other than the one being finished
    val previous = supportFragmentManager.fragments.filterIsInstance<ProxyFragment>()
      .lastOrNull { it != fragment }
    // This is the last proxy fragment, so the activity finishes before the callback runs.
    if (previous == null) {
      finish()
      callback?.onActivityResult(result)
    } else {
      // runOnCommit delays the callback until the removal and the resumption of previous are
      // applied, and commitAllowingStateLoss lets this go ahead even after state was saved.
      supportFragmentManager.beginTransaction()
        .remove(fragment)
        .setMaxLifecycle(previous, Lifecycle.State.RESUMED)
        .runOnCommit { callback?.onActivityResult(result) }
        .commitAllowingStateLoss()
    }
  }

  private fun currentFragment(): ProxyFragment? {
    return supportFragmentManager.fragments.filterIsInstance<ProxyFragment>().lastOrNull()
  }

  companion object {

    fun <T : ProxyFragment> start(
      activity: Activity,
      fragmentClass: Class<T>,
      arguments: Bundle,
      callback: ActivityResultCallback<ActivityResult>,
    ): Result<String> {
      return RequestManager.start(
        activity = activity,
        fragmentClass = fragmentClass,
        arguments = arguments,
        callback = callback,
      )
    }
  }

  private object RequestManager {

    private const val EXTRA_REQUEST_KEY =
      "com.ixtefen.sdk.android.activity.EXTRA_PROXY_REQUEST_KEY"

    private const val ARGUMENT_REQUEST_KEY =
      "com.ixtefen.sdk.android.activity.ARGUMENT_PROXY_REQUEST_KEY"

    /**
     * Entries live from start until takeCallback, shared across all activity instances and
     * threads.
     */
    private val requests = ConcurrentHashMap<String, Request<*>>()

    fun <T : ProxyFragment> start(
      activity: Activity,
      fragmentClass: Class<T>,
      arguments: Bundle,
      callback: ActivityResultCallback<ActivityResult>,
    ): Result<String> {
      // With a fresh UUID per call, concurrent requests cannot overwrite each other's entries.
      val requestKey = UUID.randomUUID().toString()
      requests[requestKey] = Request(
        fragmentClass = fragmentClass,
        arguments = arguments,
        callback = callback,
      )
      val intent = Intent(activity, ProxyActivity::class.java)
        .putExtra(EXTRA_REQUEST_KEY, requestKey)
      val result = activity.startActivityWithResult(intent)
      // On launch failure the entry is dropped without invoking the callback; the caller learns of
      // it through the returned Failure.
      if (result is Result.Failure) {
        requests.remove(requestKey)
      }
      return result
    }

    private fun takeCallback(requestKey: String): ActivityResultCallback<ActivityResult>? {
      return requests.remove(requestKey)?.callback
    }

    fun takeCallback(fragment: ProxyFragment): ActivityResultCallback<ActivityResult>? {
      val requestKey = getRequestKey(arguments = fragment.arguments) ?: return null
      return takeCallback(requestKey = requestKey)
    }

    fun createFragment(
      intent: Intent,
      fragmentFactory: FragmentFactory,
      classLoader: ClassLoader,
    ): ProxyFragment? {
      val requestKey = intent.getStringExtra(EXTRA_REQUEST_KEY) ?: return null
      val request = requests[requestKey] ?: return null
      // The fragment class's own class loader is preferred, falling back to the activity's.
      val fragment = fragmentFactory.instantiate(
        request.fragmentClass.classLoader ?: classLoader,
        request.fragmentClass.name,
      ) as? ProxyFragment
      if (fragment != null) {
        // Copying keeps the caller's bundle unchanged; the key stored in the arguments is what
        // later lets takeCallback find the callback.
        val arguments = Bundle(request.arguments)
        arguments.putString(ARGUMENT_REQUEST_KEY, requestKey)
        fragment.arguments = arguments
      } else {
        // A class that does not yield a ProxyFragment settles the request at once as cancelled,
        // and the null makes show return false.
        takeCallback(requestKey = requestKey)?.onActivityResult(
          ActivityResult(Activity.RESULT_CANCELED, null),
        )
      }
      return fragment
    }

    fun getRequestKey(arguments: Bundle?): String? {
      return arguments?.getString(ARGUMENT_REQUEST_KEY)
    }

    private data class Request<T : ProxyFragment>(
      val fragmentClass: Class<T>,
      val arguments: Bundle,
      val callback: ActivityResultCallback<ActivityResult>,
    )
  }
}
