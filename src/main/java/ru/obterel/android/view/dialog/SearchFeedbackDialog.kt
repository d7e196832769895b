/*
 * Shows a feedback form where the user types a message, attaches images and submits both through
 * SearchFeedbackPresenter. Dependencies are injected in onCreate. onViewCreated then binds the
 * layout, wires the buttons and builds a horizontal photo list, and the view callbacks need those
 * fields to be set. A picked image is read into bytes and handed to the presenter, which adds it
 * to the list through showPhotoModel. Submitting packs the text and the ids of the attached photos
 * into a Feedback.
 */
package ru.obterel.android.view.dialog

import views.SearchFeedbackView
import navigation.Router
import adapters.PhotoAdapter
import entity.Feedback
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import model.AttachedImage
import base.BaseMvpDialog
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.SearchFeedbackPresenter
import ru.obterel.android.databinding.SearchFeedbackViewBinding
import di.MainScreensComponent
import messages.MessageHelper

/**
 * Диалог обратной связи
 * */

class SearchFeedbackDialog : BaseMvpDialog(),
    SearchFeedbackView {

    override fun getLayoutId(): Int = R.layout.search_feedback_view

    /**
     * This field is filled twice: first by the DI component in onCreate, then by Moxy through the
     * binder, which gets this same instance back from createPresenter.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: SearchFeedbackPresenter

    @Inject
    lateinit var router: Router
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PhotoAdapter
    private lateinit var binding: SearchFeedbackViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so createPresenter already has an instance to
        // return.
        getComponent(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = SearchFeedbackViewBinding.bind(view)

        setupTexts()

        binding.feedbackSendButton.setOnClickListener(::onSubmitClick)
        binding.feedbackText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Send is enabled only while the text is non-empty, and a null text counts as
                // empty, so whitespace alone still enables it.
                binding.feedbackSendButton.isEnabled = !(text?.isEmpty() ?: true)
            }

        })

        binding.feedbackUploadImageButton.setOnClickListener(::onPickImageClick)

        recyclerView = binding.feedbackUploadImageRecycler
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = PhotoAdapter.newInstance()
        // Tapping a thumbnail removes that attachment by its id instead of opening it.
        adapter.setOnPhotoClickListener(object : PhotoAdapter.PhotoClickListener {
            override fun onPhotoClick(uniqueId: Int) {
                adapter.removePhoto(uniqueId)
            }
        })
        // The list starts empty, and photos are added later only through showPhotoModel.
        adapter.setPhotos(ArrayList())
        recyclerView.addItemDecoration(PhotoAdapter.SpacingItemDecoration(8, requireContext()))
        recyclerView.adapter = adapter
    }

    @ProvidePresenter
    fun createPresenter(): SearchFeedbackPresenter = presenter

    /**
     * The dialog closes in both cases. On success a snackbar is shown only if the view still
     * exists, and on failure a toast is shown.
     */
    override fun onFeedbackSent(isFinished: Boolean) {
        if (isFinished) {
            view?.let {
                MessageHelper.showSnackbar(
                    this,
                    getString(R.string.feedback_successfully_sent),
                    Snackbar.LENGTH_SHORT
                )
            }
            dismiss()
        } else {
            showError(R.string.feedback_not_sent)
            dismiss()
        }
    }

    override fun showError(message: Int) = MessageHelper.showTextRes(this, message, Toast.LENGTH_SHORT)

    private fun showDefaultError() = showError(R.string.error_default)

    override fun showLoading(isShow: Boolean) {
        binding.feedbackSendButton.setLoading(isShow)
    }

    override fun showPhotoModel(photoModel: AttachedImage) {
        adapter.addPhoto(photoModel)
    }

    private fun onPickImageClick(view: View) {
        openImagePicker()
    }

    /**
     * Sends the raw text together with the ids of the attached photos, passing 0 and null for the
     * first two Feedback arguments.
     */
    private fun onSubmitClick(view: View) {
        val message = binding.feedbackText.text.toString()
        val photosIds = adapter.getPhotoIds()
        presenter.sendFeedback(Feedback(0, null, message, photosIds))
    }

    private fun openImagePicker() {
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "image/*"
        // onActivityResult checks neither the request code nor the result code, so any result that
        // carries a data URI is read as an image.
        startActivityForResult(getIntent, 0)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        try {
            // A cancelled pick returns no data URI and ends here, with nothing uploaded.
            if (data?.data == null) {
                return
            }
            val contentResolver: ContentResolver = requireContext().contentResolver
            val inputStream: InputStream? = contentResolver.openInputStream(data.data!!)

            val buffer = ByteArrayOutputStream()
            var bufferSize = 0
            val bufferData = ByteArray(BUFFER_SIZE)

            // Copies the stream in BUFFER_SIZE chunks until read returns -1, writing only the
            // bytes actually read each time. For example, a 40 KiB file may arrive as reads of 16,
            // 16 and 8 KiB.
            while (inputStream!!.read(bufferData, 0, bufferData.size)
                    .also { bufferSize = it } != -1
            ) {
                buffer.write(bufferData, 0, bufferSize)
            }

            val attachmentByteArray = buffer.toByteArray()

            // The presenter receives both the bytes and the original URI, and the photo appears
            // only once the presenter calls showPhotoModel.
            presenter.uploadImage(attachmentByteArray, data.data!!)

        } catch (e: IOException) {
            // A failed read shows the generic error toast and leaves the attachment list
            // unchanged.
            e.printStackTrace()
            showDefaultError()
        }
    }

    private fun setupTexts() {
        binding.feedbackTitle.text = HtmlCompat.fromHtml(
            "<font color=#101413>Предложение</font> <font color=#ff0000>*</font>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        binding.feedbackAgreement.text = createAgreementText()
        // LinkMovementMethod is needed so that the ClickableSpan in the agreement text receives
        // taps.
        binding.feedbackAgreement.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    private fun createAgreementText(): SpannableStringBuilder {
        val text = SpannableStringBuilder()
        text.append(getString(R.string.feedback_optional)).append(" ")
        // The link covers only the policy string. For example, if the first part plus the space is
        // 30 characters long, the span runs from index 30 to the end.
        val linkStart = text.length
        text.append(getString(R.string.data_processing_policy))

        text.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val agreementLink  = NavigationScreens.dataProcessingPolicy()
                    // Opens the policy screen through the injected router, and the dialog is not
                    // dismissed.
                    router.navigateTo(agreementLink)
                }
            },
            linkStart,
            text.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return text
    }

    companion object {
        private const val BUFFER_SIZE = 1024 * 16
    }
}
