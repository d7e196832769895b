/*
 * Shows a list of cart items from the presenter in a dialog with two buttons. Each of the three
 * show callbacks rebinds the buttons' text and click actions. The presenter is field-injected in
 * onCreate from whichever known component the host has. createPresenter then passes it the title,
 * items and button texts read from the arguments. A click either calls back into the presenter, or
 * passes a boolean to the result listener. That listener has to be set before onStart, and
 * closeWithResult reports through the same listener before dismissing.
 */
package ru.obterel.android.view.dialog

import adapters.StopListAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseDialogFragment
import base.viewBinding
import ru.obterel.android.databinding.FragmentStopListBinding
import di.CheckoutComponent
import di.MainScreensComponent
import di.SelectCityInjector
import stoplist.DeliveryPointItem
import models.CartItem
import models.StopListMessage
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.StopListPresenter
import util.CollectionUtils
import views.StopListView

private const val ARG_TITLE = "pro.arora.mobile.sushishef.STOP_LIST_TITLE"
private const val ARG_ITEMS = "pro.arora.mobile.sushishef.STOP_LIST_ITEMS"
private const val ARG_OK = "pro.arora.mobile.sushishef.CATALOG_STOP_LIST_OK"
private const val ARG_CANCEL = "pro.arora.mobile.sushishef.STOP_LIST_CANCEL"

class StopListDialog : BaseDialogFragment(), StopListView {

    companion object

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: StopListPresenter

    private val binding by viewBinding(FragmentStopListBinding::bind)
    override val dialogHeight: Int = 75
    private var resultListener: ((isOk: Boolean) -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null
    /**
     * Starts empty; showItems is the only place that fills it.
     */
    private var adapter = StopListAdapter(CollectionUtils.newList())

    override fun getLayoutResId(): Int? = R.layout.fragment_stop_list

    override fun onCreate(savedInstanceState: Bundle?) {
        // when(true) runs the first branch whose check is true, so SelectCityInjector wins if
        // several components exist. Injection happens before super.onCreate so the presenter field
        // is set before the base class runs.
        when (true) {
            hasComponent(SelectCityInjector::class.java) ->
                getComponent(SelectCityInjector::class.java).inject(this)
            hasComponent(CheckoutComponent::class.java) -> getComponent(CheckoutComponent::class.java).inject(this)
            hasComponent(MainScreensComponent::class.java) -> getComponent(MainScreensComponent::class.java).inject(this)
            else -> throw IllegalStateException("Unknown component StopListDialog")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        dismissListener?.invoke()
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // Without a result listener there is nobody to report to, so the dialog closes itself.
        if (resultListener == null) {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun onCancelClick(view: View) {
        presenter.removeStopListItems(isRemoveAllItems = false, shouldNavigate = false)
    }

    private fun notifyAccepted(view: View) {
        // Sends true to the listener from setOnResultListener. The non-null assertion relies on
        // onStart having already closed any dialog that has no listener.
        resultListener!!(true)
    }

    private fun notifyRejected(view: View) {
        resultListener!!(false)
    }

    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.isNestedScrollingEnabled = false
        binding.recyclerView.adapter = adapter

        // Attached after the view exists, and only when the dialog object is non-null.
        dialog?.setOnKeyListener { dialogInterface, keyCode, event -> onDialogKey(dialogInterface, keyCode, event) }
    }

    // Swallows the back key so the dialog cannot be closed with it.
    private fun onDialogKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes back-key events, both down and up. Every other key returns false
        // and keeps its default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK)
    }

    private fun onItemMessageClick(message: StopListMessage, view: View) {
        presenter.approveIngredientChange(message.id)
    }

    private fun onOkAndNavigateClick(view: View) {
        presenter.removeStopListItems(isRemoveAllItems = true, shouldNavigate = true)
    }

    private fun showItems(items: List<CartItem>?) {
        // For a null or empty list the recycler is only hidden, and the adapter keeps whatever it
        // showed before.
        if (items.isNullOrEmpty()) {
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.recyclerView.visibility = View.VISIBLE
            adapter.setItems(items)
        }
    }

    private fun onOkClick(view: View) {
        presenter.removeStopListItems(isRemoveAllItems = true, shouldNavigate = false)
    }

    fun setOnResultListener(listener: (isOk: Boolean) -> Unit) {
        this.resultListener = listener
    }

    /**
     * In this mode OK approves the change for message.id. Cancel removes all items and navigates.
     */
    override fun showMessage(items: List<CartItem>, message: StopListMessage) {
        with(binding) {
            okButton.setText(R.string.CATALOG_STOP_MESSAGE_APPROVE)
            cancelButton.setText(R.string.CATALOG_LEAVE_MENU)

            okButton.visibility = View.VISIBLE
            cancelButton.visibility = View.VISIBLE
            titleText.text = message.text
            okButton.setOnClickListener { onItemMessageClick(message, it) }
            cancelButton.setOnClickListener { onOkAndNavigateClick(it) }
            showItems(items)
        }
    }

    /**
     * Unlike the other modes, both buttons here only report to the result listener and never call
     * the presenter.
     */
    override fun showApproval(items: List<CartItem>, title: String, okText: String, cancelText: String) {
        with(binding) {
            okButton.text = okText
            cancelButton.text = cancelText

            okButton.visibility = View.VISIBLE
            cancelButton.visibility = View.VISIBLE
            titleText.text = title
            okButton.setOnClickListener { notifyAccepted(it) }
            cancelButton.setOnClickListener { notifyRejected(it) }
            showItems(items)
        }
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progress.root.visibility = if (value) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * The flag becomes the listener's isOk value. dismiss then goes through onDismiss, which runs
     * the dismiss listener.
     */
    override fun closeWithResult(isNavigateToMenu: Boolean) {
        resultListener!!(isNavigateToMenu)
        dismiss()
    }

    /**
     * In this mode OK removes all items without navigating. Cancel calls the same removal with
     * isRemoveAllItems = false, also without navigating.
     */
    override fun showStopItems(items: List<CartItem>) {
        getString(R.string.CATALOG_STOP_REMOVE).let { text ->
            binding.okButton.text = text
            binding.okButton.setOnClickListener { onOkClick(it) }
        }
        getString(R.string.CATALOG_STOP_MOVE_TO_ORDER_TITLE).let { text ->
            binding.cancelButton.text = text
            binding.cancelButton.setOnClickListener { onCancelClick(it) }
        }
        binding.okButton.visibility = View.VISIBLE
        binding.cancelButton.visibility = View.VISIBLE
        // Index 0 is read before showItems checks for emptiness, so items must not be empty here.
        // If the first item's name is null, the deleted-items string is shown instead.
        binding.titleText.text = items[0].name
            ?: getString(R.string.CATALOG_STOP_ITEMS_IS_DELETED)
        showItems(items)
    }

    @ProvidePresenter
    fun createPresenter(): StopListPresenter {
        // Without arguments setArgs is skipped. With arguments, all four keys must be present
        // because of the non-null assertions. Every element of the parcelable array is cast to
        // DeliveryPointItem, so any other type throws ClassCastException.
        arguments?.let {
            presenter.setArgs(
                it.getString(ARG_TITLE)!!,
                CollectionUtils.toList(
                    it.getParcelableArray(ARG_ITEMS)!!.map { item -> item as DeliveryPointItem }
                ),
                it.getString(ARG_OK)!!,
                it.getString(ARG_CANCEL)!!
            )
        }
        return presenter
    }
}
