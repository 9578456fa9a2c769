/*
 * Shows an in-app share composer as a dialog, with optional user info, editable text with
 * highlighted link and hashtags, and an image or video preview. Settings arrive through
 * `setParams` before `show`, and the same settings are saved and restored across recreation.
 * Sending, the remaining-character counter and the final result all go through a
 * `ShareDialogViewModel` that is scoped to the parent fragment or activity. Because of that scope,
 * the result reported through `vm.setResult` outlives this dialog. Cancel, close, send and
 * duplicate-show paths each report exactly one result there.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.core.databinding.LayoutShareDialogBinding
import com.ixtefen.sdk.android.share.model.ShareError
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.utils.ShareUtils
import com.ixtefen.sdk.android.utils.ImageLoader
import com.ixtefen.sdk.android.widget.BaseDialog
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlin.math.roundToInt

/**
 * Supported features: text, image and video
 */
internal class ShareDialog : DialogFragment() {

    companion object {
        private const val EXTRA_TEXT_KEY = "ShareText"

        /**
         * Holds the whole `ShareDialogParams` parcelable in saved state.
         */
        private const val EXTRA_PARAMS_KEY = "ShareLink"
    }

    private var params: ShareDialogParams? = null

    /**
     * Scoped to the parent fragment or else the activity, so the host shares the same instance and
     * observes results. No synchronization is applied, so access is expected on the main thread.
     */
    private val vm: ShareDialogViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val owner: ViewModelStoreOwner = parentFragment ?: requireActivity()
        ViewModelProvider(owner).get(ShareDialogViewModel::class.java)
    }

    private var _binding: LayoutShareDialogBinding? = null

    /**
     * Valid only between `onCreateView` and `onDestroyView`. Outside that window the `!!` throws.
     */
    private val binding: LayoutShareDialogBinding
        get() {
            return _binding!!
        }

    private var loadingDialog: BaseDialog? = null

    /**
     * Set when the text content was restored from the saved editor text, which already holds the
     * link and hashtags.
     */
    private var textRestored = false

    /**
     * Saved state is restored here because `onCreateDialog` runs before `onCreateView`, so
     * `params` is already in place when the views are built.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.let {
            onRestoreInstanceState(it)
        }
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog can only be left through the close button, a send or a back press, which
            // ends in `onCancel`.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        _binding = LayoutShareDialogBinding.inflate(inflater)

        // Reports cancellation explicitly, because `dismissAllowingStateLoss` does not trigger
        // `onCancel(DialogInterface)`. This way the close button yields exactly one
        // `USER_CANCELLED`.
        binding.closeButton.setOnClickListener {
            onCancel()
            dismissAllowingStateLoss()
        }
        params?.let {
            binding.logo.setImageResource(it.logoRes)
        }

        initSendButton(context)
        initMaxCharCount()

        initUserInfo()
        initTextContent(context)

        initMediaContent()

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The width is fixed at 358dp converted to pixels. For example, a display density of 2.0
        // gives 716 px. The height wraps the content.
        dialog?.window?.setLayout(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                358f,
                MSDK.application.resources.displayMetrics
            ).roundToInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        // Observers are bound to the view lifecycle, so they stop once the view is destroyed and
        // `binding` is no longer usable.
        vm.observeRemainingCharCount(viewLifecycleOwner) { charCount ->
            binding.remainingCharCount.setText(charCount.toString())
        }
        // Once a send completes, the loader is closed, the result is forwarded to the shared view
        // model, and the dialog closes.
        vm.observeSendResult(viewLifecycleOwner) {
            loadingDialog?.dismiss()
            vm.setResult(it)
            dismissAllowingStateLoss()
        }
    }

    /**
     * Rebuilds `params` with its text content replaced by the saved editor text. The previous link
     * and hashtags are kept, with empty defaults when they were absent.
     */
    private fun onRestoreInstanceState(savedInstanceState: Bundle) {
        var params = (if (BuildEnv.Version.isAndroid13orAbove()) {
            savedInstanceState.getParcelable(EXTRA_PARAMS_KEY, ShareDialogParams::class.java)
        } else {
            savedInstanceState.getParcelable<Parcelable>(EXTRA_PARAMS_KEY) as? ShareDialogParams
        })
        params?.run {
            val content = savedInstanceState.getString(EXTRA_TEXT_KEY) ?: ""
            params = copy(
                text = ShareTextContent.Builder()
                    .content(content)
                    .link(params?.text?.link ?: "")
                    .hashtags(*(params?.text?.hashtags ?: arrayOf()))
                    .build()
            )
            textRestored = true
        }
        this.params = params
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The editor text is saved separately so user edits survive recreation in place of the
        // original content.
        outState.putString(EXTRA_TEXT_KEY, binding.shareContent.text.toString())
        outState.putParcelable(EXTRA_PARAMS_KEY, params)
    }

    private fun initSendButton(context: Context) {
        binding.sendButton.apply {
            params?.let {
                ViewCompat.setBackgroundTintList(
                    this,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            it.sendButtonColorRes
                        )
                    )
                )
            }
            setOnClickListener {
                send()
            }

            params?.let {
                setText(it.sendButtonStringRes)
            }
        }
    }

    /**
     * A missing or non-positive `maxCharCount` hides the counter and leaves input unlimited. The
     * editor action sends in either case.
     */
    private fun initMaxCharCount() {
        val maxCharCount = params?.maxCharCount ?: 0
        val maxCharCountEnabled = maxCharCount > 0
        binding.remainingCharCount.isVisible = maxCharCountEnabled
        binding.shareContent.apply {
            setOnEditorActionListener { _, _, _ ->
                send()
                true
            }
            if (maxCharCountEnabled) {
                // `LengthFilter` rejects input past the limit. The watcher then lets the view
                // model compute the remaining count shown by the observer.
                filters = arrayOf(InputFilter.LengthFilter(maxCharCount))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        text: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        text: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        vm.afterTextChanged(s?.toString() ?: "", maxCharCount)
                    }
                })
            }
        }
    }

    private fun initUserInfo() {
        val userInfo = params?.userInfo
        // When there is no user info, the avatar, display name and user name are all hidden.
        userInfo?.let {
            ImageLoader
                .load(it.avatarUrl)
                .isCircular(true)
                .into(binding.avatar)
            binding.displayName.setText(it.displayName)
            binding.userName.setText("@${it.name}")
        } ?: run {
            binding.avatar.isVisible = false
            binding.displayName.isVisible = false
            binding.userName.isVisible = false
        }
    }

    /**
     * Builds the editor text from content, link and valid hashtags, each non-empty piece followed
     * by a space, then trims the result. A restored content is the saved editor text and is shown
     * as it is.
     */
    private fun initTextContent(context: Context) {
        val text = params?.text
        text?.let {
            binding.shareContent.apply {
                // Editing defaults to enabled when the params do not say otherwise.
                isEnabled = params?.enableEditText ?: true

                // Only tags of `#` followed by ASCII letters, digits or underscores are kept. For
                // example, `#game_1` passes, while `#my tag` and `#é` are dropped.
                val regex = "^#[A-Za-z0-9_]+\$".toRegex()
                val link = it.link.highlight(context)
                val content = SpannableStringBuilder().run {
                    mutableListOf(
                        SpannableString(it.content),
                        link
                    ).apply {
                        addAll(
                            it.hashtags
                                .asSequence()
                                .map {
                                    ShareUtils.formatHashtag(it)
                                }
                                .filter {
                                    regex.matches(it)
                                }
                                .map {
                                    it.highlight(context)
                                }
                        )
                    }.asSequence()
                        .filter {
                            // Drops empty pieces such as an empty link. For example, content "Hi",
                            // link "" and tag `#a` yield "Hi #a" with no double space.
                            it.isNotEmpty()
                        }
                        .fold(this) { result, element ->
                            result.append(element).append(" ")
                        }
                        .trim()
                }
                setText(if (textRestored) it.content else content)
            }
        } ?: run {
            // With no text content, the editor is hidden entirely.
            binding.shareContent.isVisible = false
        }
    }

    /**
     * Colors the whole string with the send button color; without params the text stays plain.
     * `SPAN_INCLUSIVE_EXCLUSIVE` extends the color to text inserted at the start but not at the
     * end.
     */
    private fun String.highlight(context: Context): SpannableString {
        return SpannableString(this).apply {
            params?.let {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(context, it.sendButtonColorRes)
                    ),
                    0,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * An image takes priority: the video is shown only when there is no image, so at most one
     * preview appears.
     */
    private fun initMediaContent() {
        val imageUri = params?.imageUri
        val videoUri = params?.videoUri
        if (imageUri == null && videoUri == null) {
            return
        }
        if (imageUri != null) {
            binding.shareImage.apply {
                isVisible = true

                ImageLoader
                    .load(imageUri)
                    .cornerRadius(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            6f,
                            MSDK.application.resources.displayMetrics
                        )
                    )
                    .into(this)
            }
        } else {
            binding.shareVideoLayout.apply {
                isVisible = true

                videoView
                    .apply {
                        // Ties the video view to the dialog's lifecycle, and playback starts as
                        // soon as the view is built.
                        setLifecycle(this@ShareDialog.lifecycle)

                        setVideoURI(videoUri)
                        start()
                    }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing `_binding` means any later `binding` access throws. The loading dialog is
        // dismissed and dropped along with the view.
        _binding = null
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel()
    }

    private fun onCancel() {
        vm.setResult(Result.Failure(CommonError.USER_CANCELLED))
    }

    /**
     * With no params it reports `SHARE_FAILED` without showing a loader. Otherwise any earlier
     * loader is replaced before the view model sends. The sent text is the editor text as
     * displayed, with the link also passed separately.
     */
    private fun send() {
        val params = params ?: run {
            vm.setResult(Result.Failure(ShareError.SHARE_FAILED))
            return
        }
        loadingDialog?.dismiss()
        loadingDialog = LoadingDialog(requireContext())
            .disableDimBackground()
            .showSafely()

        vm.send(
            ShareDialogContent(
                text = binding.shareContent.text.toString(),
                link = params.text?.link,
                imageUri = params.imageUri,
                videoUri = params.videoUri
            )
        )
    }

    /**
     * Must be called before the dialog builds its views, since `params` is read only in
     * `onCreateView`. It returns this dialog so the call can be chained with `show`.
     */
    fun setParams(params: ShareDialogParams): ShareDialog {
        this.params = params
        return this
    }

    fun show(fragmentManager: FragmentManager) {
        // Showing a dialog that is already added reports `SHARE_FAILED` instead of adding it a
        // second time.
        if (isAdded) {
            vm.setResult(Result.Failure(ShareError.SHARE_FAILED))
        } else {
            show(fragmentManager, null)
        }
    }
}
