/*
 * Shows a chat's message list, a text input and photo attachments, and forwards user actions to
 * the injected MessagesPresenter, which in turn calls back through the MessagesView methods to
 * update the screen. Injection happens in onCreate, and the same presenter instance is handed to
 * Moxy. onViewCreated builds the reversed list, its adapter, the scroll-driven paging and the
 * input controls. Attachments from the gallery, the camera app or a camera thumbnail come back
 * through onActivityResult, where they are read into bytes and passed to presenter.sendFile. The
 * link-click subscription is tied to the view and is disposed in onDestroyView, while presenter
 * subscriptions are stopped in onStop.
 */
package ru.obterel.android.view.fragment

import navigation.Router
import adapters.MessagesAdapter
import dev.chrisbanes.insetter.applyInsetter
import base.BaseScreenFragment
import base.viewBinding
import io.reactivex.disposables.CompositeDisposable
import links.ChatLinks
import response.Chat
import models.ChatMessage
import views.MessagesView
import di.ChatComponent
import util.AvatarLoader
import ui.ViewUtils
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlin.math.abs
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentMessagesBinding
import ru.obterel.android.presenter.MessagesPresenter
import ru.obterel.android.view.base.BaseActivity

class MessagesFragment : BaseScreenFragment(), MessagesView {

    @Inject
    @InjectPresenter
    lateinit var presenter: MessagesPresenter

    @Inject
    override lateinit var router: Router

    private val binding: FragmentMessagesBinding by viewBinding(FragmentMessagesBinding::bind)

    private lateinit var messagesAdapter: MessagesAdapter

    /**
     * Position of the last visible item, recorded only while the list is being dragged or is
     * settling; the layout-change listener scrolls back to it when the list's height changes.
     */
    private var scrollPosition: Int = 0

    /**
     * Holds subscriptions that live as long as the view; it is disposed in onDestroyView and
     * replaced in onViewCreated once disposed.
     */
    private var viewDisposables: CompositeDisposable? = null

    /**
     * Content Uri of the file the camera app writes into; it is set before the camera launches and
     * kept across recreation through the saved state.
     */
    private var currentPhotoUri: Uri? = null

    override fun getLayoutRes(): Int? {
        return R.layout.fragment_messages
    }

    override fun setChatLoading(isShow: Boolean) {
        with(binding) {
            chatLoading.visibility = if (isShow) View.VISIBLE else View.GONE

            // Loading hides these controls; its end shows send or attach again, as the text watcher does.
            if (isShow) {
                ViewUtils.hide(btnSend)
                ViewUtils.hide(btnAttach)
                ViewUtils.hide(attachLayout)
            } else if (messageInput.text.isNotEmpty()) ViewUtils.show(btnSend) else ViewUtils.show(btnAttach)
        }
    }

    /**
     * Hides the list and shows the error layout, whose repeat button calls refreshMessages.
     */
    override fun showError() {
        binding.recycler.visibility = View.GONE
        binding.error.root.visibility = View.VISIBLE
    }

    /**
     * Hands the error to the host activity only when it is a BaseActivity; otherwise it does
     * nothing.
     */
    override fun showError(e: Throwable) {
        (activity as? BaseActivity)?.showError(e)
    }

    /**
     * Resets the input to its empty state; setText("") also fires the text watcher, which sets the
     * same button visibilities.
     */
    override fun clear() {
        with(binding) {
            btnAttach.visibility = View.VISIBLE
            btnSend.visibility = View.GONE
            messageInput.setText("")
        }
    }

    override fun showMessages(list: List<ChatMessage>, isScrollStart: Boolean) {
        binding.error.root.visibility = View.GONE
        binding.empty.emptyLayout.visibility = View.GONE

        binding.recycler.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE

        if (list.isNotEmpty()) {
            // With the reversed layout, position 0 is the newest message, so this is true only
            // when no item past position 0 is the last one visible.
            var isUnreadMessages =
                (binding.recycler.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == 0
            if (isScrollStart) {
                isUnreadMessages = true
            }

            // A new ArrayList is passed, so the adapter gets its own list object rather than the
            // caller's.
            messagesAdapter.submitList(ArrayList(list))

            if (isUnreadMessages) {
                // The delayed task holds the binding only weakly; if the binding has been
                // collected by the time the 500 ms pass, the scroll is skipped.
                val reference = WeakReference(binding)
                binding.recycler.postDelayed(
                    { reference.get()?.recycler?.smoothScrollToPosition(0) }, 500
                )
            }
        }
    }

    override fun cancelUnreadNotifications(unreadMessages: List<ChatMessage>) {
        val notificationManagerCompat = NotificationManagerCompat.from(requireContext())
        // Each cancel only matches a notification posted with this tag and with the hash code of
        // the same message id as its id.
        unreadMessages.map { it.id.hashCode() }.forEach { notificationManagerCompat.cancel("ru.obterel.android.push.TAG", it) }
    }

    override fun setupInsets() {
        super.setupInsets()

        // Each applyInsetter call pads or margins one view by the inset types picked with the
        // positional flags of type.
        binding.root.applyInsetter {
            type(false, true) { padding() }
        }

        binding.sendMessageLayout.applyInsetter {
            type(true) { padding() }
        }

        binding.appbar.applyInsetter {
            type(false, false, true) { margin() }
        }
    }

    /**
     * Shows the empty-state layout and hides both the list and the error layout.
     */
    override fun showContent() {
        ViewUtils.hide(binding.recycler)
        ViewUtils.hide(binding.error.root)
        ViewUtils.show(binding.empty.emptyLayout)
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progressBar.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun setLoadMoreVisible(value: Boolean) = setProgressVisible(value)

    override fun showRefreshError() = showError()

    override fun setShimmerLoading(value: Boolean) {
        if (value) {
            binding.shimmerLayout.layoutShimmer.startShimmer()
            ViewUtils.show(binding.shimmerLayout.layoutShimmer)
            ViewUtils.hide(binding.recycler)
        } else {
            binding.shimmerLayout.layoutShimmer.stopShimmer()
            ViewUtils.hide(binding.shimmerLayout.layoutShimmer)
            ViewUtils.show(binding.recycler)
        }
    }

    override fun setSendEnabled(isEnable: Boolean) {
        binding.sendMessageLayout.visibility = if (isEnable) View.VISIBLE else View.GONE
    }

    private fun getTitleText(): String {
        return getString(R.string.module_messages_title)
    }

    @ProvidePresenter
    fun providePresenter(): MessagesPresenter = presenter

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera's small thumbnail arrives as the "data" extra; the cast needs that
                // extra to be present.
                val bitmap = data?.extras?.get("data") as Bitmap
                val stream = ByteArrayOutputStream()

                // PNG is lossless, so the quality argument of 0 has no effect on the output.
                bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    0,
                    stream
                )

                presenter.sendFile(stream.toByteArray(), null)
            }
        }

        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The local byte array named data declared below shadows the Intent parameter,
                    // so the Uri must be read before it.
                    val imageUri: Uri = data?.data ?: return
                    val imageStream: InputStream? = requireContext().contentResolver.openInputStream(imageUri)

                    val buffer = ByteArrayOutputStream()
                    val data = ByteArray(16384)

                    var nRead: Int
                    // Copies the stream in 16 KB chunks until read returns -1; for example, a
                    // 40,000-byte image takes reads of 16384, 16384 and 7232 bytes.
                    while (imageStream!!.read(data, 0, data.size).also { nRead = it } != -1) {
                        buffer.write(data, 0, nRead)
                    }

                    val result = buffer.toByteArray()

                    presenter.sendFile(result, null)
                } catch (e: IOException) {
                    e.printStackTrace()
                    (requireActivity() as BaseActivity).showDefaultError()
                }
            }
        }

        // The camera writes the full image into currentPhotoUri, passed as EXTRA_OUTPUT, so the
        // returned Intent is not read here; the Uri is kept in the saved state for a recreated fragment.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                val imageStream: InputStream = try {
                    // A null Uri returns from the whole method, so nothing is sent.
                    requireContext().contentResolver.openInputStream(currentPhotoUri ?: return)!!
                } catch (e: IOException) {
                    (requireActivity() as BaseActivity).showDefaultError()
                    return
                }

                val buffer = ByteArrayOutputStream()
                val data = ByteArray(16384)

                var nRead: Int
                while (imageStream.read(data, 0, data.size).also { nRead = it } != -1) {
                    buffer.write(data, 0, nRead)
                }

                val result = buffer.toByteArray()

                presenter.sendFile(result, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so presenter and router are set if the base class
        // asks for the presenter during its own onCreate.
        getComponent(ChatComponent::class.java)
            .inject(this)

        super.onCreate(savedInstanceState)
        currentPhotoUri = savedInstanceState?.getParcelable("photo_uri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photo_uri", currentPhotoUri)
    }

    override fun onDestroyView() {
        viewDisposables?.takeIf { !it.isDisposed }?.dispose()

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, which ends the presenter's subscriptions while the fragment is not
        // visible.
        presenter.showChannelStatus()
    }

    override fun onStop() {
        presenter.disposeSubscriptions()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A view recreated after onDestroyView finds a disposed container, which cannot accept new
        // subscriptions, so a fresh one is made.
        if (viewDisposables == null || viewDisposables!!.isDisposed) {
            viewDisposables = CompositeDisposable()
        }

        with(binding) {
            appbar.setTitleText(getTitleText())

            appbar.setOnClickListener {
                router.exit()
            }

            val layoutManager = LinearLayoutManager(activity)
            // The reversed layout puts adapter position 0 at the bottom, so the newest message
            // sits next to the input field.
            layoutManager.reverseLayout = true
            layoutManager.stackFromEnd = false
            recycler.layoutManager = layoutManager

            messagesAdapter = MessagesAdapter(
                emptyList(),
                object : MessagesAdapter.MessagesAdapterListener {
                    override fun showImagePreview(url: String) {
                        ImagePreviewDialog().apply {
                            arguments = ImagePreviewDialog.createArguments(url)
                        }
                            .show(childFragmentManager, "")
                    }

                    override fun onRatingSelected(score: Int) {
                        presenter.vote(score)
                    }

                    override fun onChatFinishedChanged(isFinished: Boolean) {
                        presenter.finishChat(isFinished)
                    }
                }
            )
            recycler.adapter = messagesAdapter

            // Link taps from the adapter arrive as a type and text pair; URLs are trimmed and
            // opened, phone numbers go to the dialer, and any other type is ignored.
            viewDisposables!!.add(
                messagesAdapter.linkClicks()
                    .subscribe { pair: Pair<ChatLinks.ChatLinkType, String> ->
                        when (pair.first) {
                            ChatLinks.ChatLinkType.URL -> {
                                openUrl(
                                    Uri.parse(
                                        pair.second.trim()
                                    ).toString()
                                )
                            }
                            ChatLinks.ChatLinkType.PHONE -> {
                                dialPhone(pair.second)
                            }
                            else -> {}
                        }
                    })

            recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // Tracks the last meaningful scroll state: idle can move to any state, dragging
                // moves to settling, and settling or dragging return to idle.
                private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)

                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            when {
                                scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState) -> { }
                                scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState) -> { }
                            }
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                        }
                        RecyclerView.SCROLL_STATE_SETTLING -> {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val currentOffset =
                        recyclerView.computeVerticalScrollOffset()
                    val availableOffset =
                        recyclerView.computeVerticalScrollExtent()
                    val fullRange =
                        recyclerView.computeVerticalScrollRange()
                    // The current offset as a percentage of the scrollable range; for example, an
                    // offset of 300 with a range of 3000 and an extent of 1000 gives 300 * 100 /
                    // 2000 = 15.
                    val scrollPercentage =
                        (currentOffset * 100.0 / (fullRange - availableOffset).toFloat()).toInt()
                    // The threshold shrinks as more messages are loaded
                    val borderPercentage = (50.0 / (messagesAdapter.itemCount / 20)).toInt()
                    if (scrollPercentage < borderPercentage) {
                        presenter.loadMore()
                    }

                    // Programmatic scrolls and layout passes while the list is idle leave
                    // scrollPosition unchanged.
                    if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                        val linearLayoutManager =
                            recyclerView.layoutManager as LinearLayoutManager
                        scrollPosition = linearLayoutManager.findLastVisibleItemPosition()
                    }
                }
            })

            // Any change of the bottom edge, for example when the soft keyboard resizes the
            // window, scrolls back to the position the user last scrolled to.
            binding.recycler.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (abs(oldBottom - bottom) > 0) {
                    binding.recycler.smoothScrollToPosition(scrollPosition)
                }
            }

            btnAttach.setOnClickListener {
                attachLayout.visibility = if (attachLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }

            buttonImageChoose.setOnClickListener {
                val intent = Intent(
                    Intent.ACTION_GET_CONTENT
                )
                intent.type = "image/*"

                attachLayout.visibility = View.GONE
                // Request code 101 selects the gallery branch of onActivityResult.
                startActivityForResult(intent, 101)
            }

            buttonTakePhoto.setOnClickListener {
                attachLayout.visibility = View.GONE
                launchCamera()
            }

            btnSend.setOnClickListener {
                presenter.sendMessage(messageInput.text.toString())
            }

            messageInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Non-empty text swaps the attach button for the send button and closes the attach
                // panel; empty text swaps them back.
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    if (charSequence.isNotEmpty()) {
                        btnAttach.visibility = View.GONE
                        btnSend.visibility = View.VISIBLE
                        attachLayout.visibility = View.GONE
                    } else {
                        btnAttach.visibility = View.VISIBLE
                        btnSend.visibility = View.GONE
                    }
                }

                override fun afterTextChanged(editable: Editable) {}
            })

            error.buttonRepeat.setOnClickListener {
                presenter.refreshMessages()
            }
        }
    }

    private fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no activity can take the capture intent, nothing happens and no error is shown.
        takePictureIntent.resolveActivity(requireContext().packageManager)?.also {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                (requireActivity() as BaseActivity).showDefaultError()
                null
            }
            photoFile?.also {
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireActivity().packageName}.fileprovider",
                    it
                )
                currentPhotoUri = photoURI // Сохраните URI фотографии
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Request code 100 selects the branch of onActivityResult that reads back from
                // currentPhotoUri.
                startActivityForResult(takePictureIntent, 100)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile also adds its own generated part between the prefix and the suffix, so
        // two photos taken in the same second still get different names.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    override fun dialPhone(phoneNumber: String) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            val callIntent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:$phoneNumber")
            }
            startActivity(callIntent)
        } catch (e: Throwable) {
            (requireActivity() as BaseActivity).showDefaultError()
        }
    }

    override fun showChat(chat: Chat) {
        with(chat) {
            // The closed state takes precedence over the finished state, and only a finished chat
            // shows its rating.
            if (isClosed) {
                messagesAdapter.showClosed()
            } else if (isFinished) {
                messagesAdapter.showRating(rating)
            } else {
                messagesAdapter.showActive()
            }

            // Operator info depends only on isFinished, so a chat that is closed but not finished
            // still shows the operator's name and avatar.
            if (!isFinished) {
                binding.chatInfoContainer.visibility = View.VISIBLE
                binding.nameText.text = operator.name
                AvatarLoader.load(binding.avatar, operator.avatarUrl)
            } else {
                binding.chatInfoContainer.visibility = View.GONE
            }
        }
    }

    companion object
}
