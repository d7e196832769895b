/*
 * Edits one saved delivery address in a dialog fragment. newInstance stores the address in the
 * arguments, and both providePresenter and setupViews read it back. Each field edit is pushed to
 * the presenter on every text change, and the private-house switch hides or shows the entrance,
 * floor and flat fields. Save goes through the presenter, which answers with onAddressSaved or
 * showError. Remove first opens a child confirmation dialog and deletes only on a true result. A
 * successful save is reported to the caller as a fragment result under REQUEST_KEY.
 */
package ru.obterel.android.view.dialog

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.setFragmentResult
import base.BaseDialogFragment
import base.viewBinding
import ru.obterel.android.databinding.DialogEditAddressesBinding
import ru.obterel.android.databinding.EditAddressContentBinding
import di.AddressComponent
import extensions.hide
import extensions.show
import javax.inject.Inject
import messages.MessageHelper
import delivery.DeliveryAddress
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.AddressError
import ru.obterel.android.presenter.EditAddressesPresenter
import view.EditAddressesView

class EditAddressesDialog : BaseDialogFragment(), EditAddressesView {

    /**
     * The value reported by getMode; it starts at 0.
     */
    private var dialogMode: Int = 0

    @Inject
    @InjectPresenter
    lateinit var presenter: EditAddressesPresenter

    private val binding: DialogEditAddressesBinding by viewBinding(DialogEditAddressesBinding::bind)

    private fun setupViews() {
        val content = binding.content

        // A missing argument, or one of another type, makes the safe cast yield null. In that case
        // the form stays empty and neither save nor remove gets a listener.
        val address = arguments?.get(ARG_ADDRESSES) as? DeliveryAddress

        if (address != null) {
            content.privateHouseCheckBox.isChecked = address.isPrivateHouse
            // The checked state is set before the listener is attached, so the initial value does
            // not trigger onAddressToggled.
            content.privateHouseCheckBox.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                onAddressToggled(content, button, isChecked)
            }
            content.streetInput.setText(address.street)
            // The street is shown but cannot be edited here.
            content.streetInput.isEnabled = false
            // The comment hint and the flat hint carry an asterisk. These are the two fields that
            // showError marks for CommentRequired and FlatRequired.
            content.commentInput.setHint(
                    HtmlCompat.fromHtml(
                            getString(R.string.comment) + "<font color=#FF8795>*</font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            )
            // The text is set before its watcher is attached, so the stored value is not sent back
            // to the presenter. The same order is kept for each field below.
            content.commentInput.setText(address.comment)
            content.commentInput.setOnTextChanged { s, _, _, _ -> presenter.setComment(s.toString()) }
            content.editAddressFlatTil.setHint(
                HtmlCompat.fromHtml(
                    getString(R.string.hint_flat) + "<font color=#FF8795>*</font>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            )
            // "ч/д" is a placeholder, not a flat number
            if (address.flat != "ч/д") {
                content.editAddressFlatTil.setText(address.flat)
            }
            content.editAddressFlatTil.setOnTextChanged { s, _, _, _ -> presenter.setApartment(s.toString()) }
            content.editAddressEntranceTil.setText(address.entrance)
            content.editAddressEntranceTil.setOnTextChanged { s, _, _, _ -> presenter.setEntrance(s.toString()) }
            content.editAddressFloorTil.setText(address.floor)
            content.editAddressFloorTil.setOnTextChanged { s, _, _, _ -> presenter.setFloor(s.toString()) }
            content.cityInput.setText(address.city)
            content.cityInput.setOnTextChanged { s, _, _, _ -> presenter.setCity(s.toString()) }
            binding.saveButton.setOnClickListener(::onSaveClick)

            // This matches the checked branch of onAddressToggled, so a private house opens with
            // entrance, floor and flat hidden.
            if (address.isPrivateHouse) {
                content.editAddressEntranceTil.hide()
                content.editAddressFloorTil.hide()
                content.editAddressFlatTil.hide()
            }

            binding.removeButton.setOnClickListener(::onRemoveClick)
        }
    }

    private fun onAddressToggled(content: EditAddressContentBinding, button: CompoundButton, isChecked: Boolean) {
        presenter.setPrivateHouse(isChecked)

        if (!isChecked) {
            content.editAddressEntranceTil.show()
            content.editAddressFloorTil.show()
            content.editAddressFlatTil.show()
        } else {
            content.editAddressEntranceTil.hide()
            content.editAddressFloorTil.hide()
            content.editAddressFlatTil.hide()

            // Switching to a private house hides the flat field without clearing it. Its current
            // text, possibly empty, is sent to the presenter again.
            presenter.setApartment(content.editAddressFlatTil.text.toString())
        }
    }

    private fun onSaveClick(button: View) {
        presenter.saveAddress()
    }

    private fun onRemoveClick(button: View) {
        showRemoveAddressDialog()
    }

    private fun showRemoveAddressDialog() {
        val dialog = RemoveAddressDialog.newInstance()

        // The listener is registered on childFragmentManager, with this dialog as lifecycle owner,
        // before the child is shown. The child dialog's result under this request key is then
        // delivered here.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.remove_address.request_key",
            this@EditAddressesDialog
        ) { key: String, data: Bundle ->
            onRemoveAddressResult(key, data)
        }
        dialog.show(childFragmentManager, "RemoveAddressDialog")
    }

    private fun onRemoveAddressResult(key: String, data: Bundle) {
        // A missing key reads as false, so the address is deleted only when the child explicitly
        // returns true.
        if (data.getBoolean("pro.arora.mobile.sushishef.remove_address.result_key")) {
            presenter.deleteAddress()
        }
    }

    @ProvidePresenter
    fun providePresenter(): EditAddressesPresenter {
        // получение из аргументов фрагмента
        val address = arguments?.get(ARG_ADDRESSES) as? DeliveryAddress
        // The same argument address, possibly null, is handed to the presenter before Moxy
        // receives it.
        presenter.setGeoAddress(address)

        return presenter
    }

    override fun getLayoutId(): Int? {
        return R.layout.dialog_edit_addresses
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection precedes super.onCreate because providePresenter returns the lateinit field.
        getComponent(AddressComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the binding can reach the inflated view.
        setupViews()
    }

    override fun onAddressSaved() {
        // setFragmentResult posts on the parent fragment manager, so a caller listening there for
        // REQUEST_KEY sees RESULT_KEY true. The dialog is dismissed after posting.
        setFragmentResult(
            REQUEST_KEY, bundleOf(
                RESULT_KEY to true
            )
        )
        dismiss()
    }

    override fun showError(error: AddressError) {
        // FlatRequired flags the flat field and CommentRequired flags the comment. Any other
        // AddressError is shown on the street field.
        when (error) {
            AddressError.FlatRequired -> {
                binding.content.editAddressFlatTil.isError = true
            }
            AddressError.CommentRequired -> {
                binding.content.commentInput.isError = true
            }
            else -> binding.content.streetInput.isError = true
        }
    }

    /**
     * A null message becomes an empty string, shown as a short toast.
     */
    override fun showError(e: Throwable) = MessageHelper.showText(this, e.message.orEmpty(), Toast.LENGTH_SHORT)

    override fun getMode(): Int {
        return dialogMode
    }

    companion object {
        const val REQUEST_KEY = "pro.arora.mobile.sushishef.edit_address.request_key"
        const val RESULT_KEY = "pro.arora.mobile.sushishef.edit_address.result_key"

        private const val ARG_ADDRESSES = "pro.arora.mobile.sushishef.ADDRESSES"

        fun newInstance(item: DeliveryAddress): EditAddressesDialog {
            val dialog = EditAddressesDialog()

            // bundleOf accepts only types a Bundle can hold, so DeliveryAddress must be Parcelable
            // or Serializable or this throws IllegalArgumentException.
            dialog.arguments = bundleOf(
                ARG_ADDRESSES to item
            )
            return dialog
        }
    }
}
