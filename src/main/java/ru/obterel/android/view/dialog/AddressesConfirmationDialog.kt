package ru.obterel.android.view.dialog

import addresses.AddressesMode
import android.os.Bundle
import android.view.View
import android.widget.Toast
import base.BaseMvpDialog
import base.viewBinding
import cart.GetLastObtainedCartUseCase
import cart.UpdateDeliveryInfoUseCase
import delivery.DeliveryAddress
import di.CheckoutComponent
import extensions.setVisible
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.databinding.DialogAddressesConfirmationBinding
import ru.obterel.android.presenter.AddressesConfirmationPresenter
import ru.obterel.android.presenter.AddressesConfirmationState
import view.AddressesConfirmationView

/** The checkout's address: its entrance and comment, or a private house, saved to the cart (cart/deliveryInfo). */
class AddressesConfirmationDialog : BaseMvpDialog(), AddressesConfirmationView {
    @Inject
    lateinit var appCache: AppCache

    @Inject
    lateinit var getLastObtainedCartUseCase: GetLastObtainedCartUseCase

    @Inject
    lateinit var updateDeliveryInfoUseCase: UpdateDeliveryInfoUseCase

    @InjectPresenter
    lateinit var presenter: AddressesConfirmationPresenter

    private val binding by viewBinding(DialogAddressesConfirmationBinding::bind)

    @ProvidePresenter
    fun providePresenter() = AddressesConfirmationPresenter(appCache, getLastObtainedCartUseCase, updateDeliveryInfoUseCase).apply {
        setModel(requireArguments().getSerializable(ARG_ADDRESS) as DeliveryAddress?)
    }

    override fun getLayoutId(): Int = R.layout.dialog_addresses_confirmation

    override fun onCreate(savedInstanceState: Bundle?) {
        getComponent(CheckoutComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.loadDeliveryAddress()
        binding.submitButton.setOnClickListener {
            presenter.setEntrance(binding.entranceInput.text.toString())
            presenter.setComment(binding.commentInput.text.toString())
            presenter.setPrivateHouse(binding.privateHouseCheck.isChecked)
            presenter.submit()
        }
    }

    override fun showInitialMode(mode: AddressesMode) {
        (requireArguments().getSerializable(ARG_ADDRESS) as DeliveryAddress?)?.let(::showAddress)
    }

    override fun showAddress(address: DeliveryAddress) {
        binding.addressText.text = address.shortText()
        binding.entranceInput.setText(address.entrance.orEmpty())
        binding.commentInput.setText(address.comment.orEmpty())
        binding.privateHouseCheck.isChecked = address.isPrivateHouse
    }

    override fun showAddressChangedWarning() {
        binding.warningText.setVisible(true)
    }

    override fun showState(state: AddressesConfirmationState) {
        Toast.makeText(requireContext(), R.string.addresses_confirmation_empty, Toast.LENGTH_SHORT).show()
    }

    override fun showSaved() = dismiss()

    override fun showError(e: Throwable) {
        Toast.makeText(requireContext(), R.string.error_default, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ARG_ADDRESS = "address"

        fun newInstance(address: DeliveryAddress) = AddressesConfirmationDialog().apply {
            arguments = Bundle().apply { putSerializable(ARG_ADDRESS, address) }
        }
    }
}
