/*
 * Shows the user's saved addresses in a vertical list that reports swipes to the presenter and
 * opens an edit dialog on item taps. The Moxy presenter drives the screen through showLoading,
 * showAddresses and refreshAddress, and the fragment passes swipes and edit results back to it.
 * Injection runs before super.onCreate, so the presenter field is already set when the base
 * class's onCreate runs and providePresenter is asked for it.
 */
package ru.obterel.android.view.fragment

import adapters.SavedAddressesAdapter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.databinding.FragmentSavedAddressesBinding
import di.AppComponent
import base.BaseFragment
import base.viewBinding
import dev.chrisbanes.insetter.applyInsetter
import javax.inject.Inject
import model.GeoAddress
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.SavedAddressesView
import navigation.Router
import ru.obterel.android.R
import ru.obterel.android.presenter.SavedAddressesPresenter
import ru.obterel.android.view.dialog.EditAddressesDialog
import swipe.SwipeToDeleteCallback
import messages.MessageHelper
import extensions.hide
import extensions.visible

class SavedAddressesRedesignFragment :
    BaseFragment(),
    SavedAddressesView {

    @Inject
    override lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: SavedAddressesPresenter

    private val binding by viewBinding(FragmentSavedAddressesBinding::bind)

    /**
     * Created on first use, so the click callback is bound only once; each tap passes the tapped
     * GeoAddress to openDialog.
     */
    private val adapter by lazy { SavedAddressesAdapter(::openDialog) }

    override val layoutId: Int? get() = R.layout.fragment_saved_addresses

    override fun applyWindowInsets() {
        super.applyWindowInsets()

        binding.toolbarTitle.applyInsetter {
            type(false, false, true) { padding() }
        }
        binding.addresses.applyInsetter {
            type(false, true) { padding() }
        }
    }

    /**
     * The shimmer animation is started and stopped together with the loader's visibility, so it
     * does not keep running while the loader is hidden.
     */
    override fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            binding.loading.root.visible()

            binding.loading.loader.startShimmer()
        } else {
            binding.loading.root.hide()

            binding.loading.loader.stopShimmer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        getComponent(AppComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    override fun showAddresses(addresses: List<GeoAddress>, updatePosition: Int?) {
        // A fresh list copy is passed on every call, so the adapter never receives the caller's
        // own list instance.
        adapter.submitList(addresses.toMutableList())

        // A null position skips the extra change notification.
        updatePosition?.let { adapter.notifyItemChanged(it) }

        // The empty state is only made visible here, and only when the received list has no items.
        if (addresses.isEmpty()) {
            showEmptyState()
        }
    }

    override fun refreshAddress(position: Int) = adapter.notifyItemChanged(position)

    @ProvidePresenter
    fun providePresenter() = presenter

    private fun setupViews() = with(binding) {
        toolbarTitle.setOnClickListener { router.exit() }

        addresses.adapter = adapter
        addresses.layoutManager = LinearLayoutManager(
            /* context = */ requireContext(),
            /* orientation = */ RecyclerView.VERTICAL,
            /* reverseLayout = */ false,
        )

        // A swiped address is handed to the presenter together with its position
        ItemTouchHelper(
            object : SwipeToDeleteCallback(requireContext()) {
                // getOrNull passes null instead of throwing when the swiped position is outside
                // the current list.
                override fun onItemSwiped(position: Int) {
                    presenter.onAddressSwiped(
                        adapter
                            .currentList
                            .getOrNull(position),
                        position,
                    )
                }
            },
        ).attachToRecyclerView(addresses)
    }

    private fun openDialog(deliveryAddress: GeoAddress) {
        // The listener is registered before the dialog is shown and captures this deliveryAddress,
        // so the id sent to the presenter is the edited address. Because the owner is this
        // fragment, results arrive only while it is at least started.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.edit_address.request_key",
            this,
        ) { _, bundle ->
            val isUpdated = bundle.getBoolean("pro.arora.mobile.sushishef.edit_address.result_key")

            // If the result bundle has no such boolean, it reads as false, so neither the
            // presenter call nor the toast happens.
            if (isUpdated) {
                presenter.onAddressEdited(deliveryAddress.id)

                MessageHelper
                    .showText(
                        this,
                        getString(R.string.address_updated),
                        Toast.LENGTH_SHORT,
                    )
            }
        }

        // The dialog is shown in childFragmentManager, the same manager the result listener is
        // registered on, so its result reaches that listener.
        EditAddressesDialog.newInstance(deliveryAddress)
            .show(
                childFragmentManager,
                "EDIT_ADDRESSES_DIALOG",
            )
    }

    private fun showEmptyState() = with(binding) {
        emptyState.root.visible()
    }
}
