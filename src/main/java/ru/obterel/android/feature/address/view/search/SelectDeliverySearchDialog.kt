/*
 * Each text change cancels the previous suggestion request and starts a new one built from the
 * dialog's arguments, so only the latest answer reaches the list. An answer replaces both the
 * suggestions field and the adapter, which keeps click positions pointing at the right address.
 * The chosen address goes back through the fragment result API and the dialog closes. Destroying
 * the view drops any request still running.
 */
package ru.obterel.android.feature.address.view.search

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.setFragmentResult
import base.BaseDialogFragment
import base.viewBinding
import delivery.DeliveryAddress
import di.SelectCityInjector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import model.DeliveryMethod.DeliveryType
import models.AddressStates
import request.SuggestBody
import ru.obterel.android.R
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.databinding.DialogDeliverySearchBinding

/**
 * The map's address search: each typed text asks the backend for matching addresses of the dialog's city
 * (geo/suggest, with the delivery type and the map's point); the chosen one goes back to the map as its
 * DELIVERY_ADDRESS result.
 */
class SelectDeliverySearchDialog : BaseDialogFragment() {
    @Inject
    lateinit var api: ApiMethods

    private val binding by viewBinding(DialogDeliverySearchBinding::bind)
    /**
     * Kept in the same order as the adapter's rows; onAddressChosen reads it by row position.
     */
    private var suggestions: List<DeliveryAddress> = emptyList()
    /**
     * The one request in flight, if any; search and onDestroyView dispose it.
     */
    private var request: Disposable? = null

    override fun getLayoutResId(): Int? = R.layout.dialog_delivery_search

    override fun onCreate(savedInstanceState: Bundle?) {
        // api is injected before super.onCreate, so it is set from the start of the fragment's
        // life.
        getComponent(SelectCityInjector::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An empty list, before any answer too, shows that nothing was found.
        binding.suggestionsList.emptyView = binding.addressNotFound
        binding.suggestionsList.setOnItemClickListener { _, _, position, _ -> onAddressChosen(suggestions[position]) }
        // Fires on every edit, including one that empties the field, which sends an empty query.
        binding.searchInput.doAfterTextChanged { search(it.toString()) }
    }

    override fun onDestroyView() {
        // Without this, a late answer would reach showSuggestions after the binding is gone.
        request?.dispose()
        super.onDestroyView()
    }

    /** Each text replaces the request still in flight. */
    private fun search(query: String) {
        val args = requireArguments()
        request?.dispose()
        request = api.getSuggestions(
            SuggestBody(query, args.getInt("city"), DeliveryType.values()[args.getInt("deliveryType")], args.get("lat") as Double?, args.get("lon") as Double?)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSuggestions(it.suggestions) }, ::showError)
    }

    private fun showSuggestions(found: List<DeliveryAddress>) {
        suggestions = found
        // Each row shows the address's shortText; a new adapter replaces the old one on every
        // answer.
        binding.suggestionsList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, found.map { it.shortText() })
    }

    private fun onAddressChosen(address: DeliveryAddress) {
        // The request key and the bundle key must match the ones the receiving screen registers.
        setFragmentResult(
            "pro.arora.mobile.sushishef.request.DELIVERY_ADDRESS",
            bundleOf("pro.arora.mobile.sushishef.bundle.DELIVERY_ADDRESS" to AddressStates.fromAddress(address))
        )
        dismiss()
    }

    companion object {
        /**
         * deliveryType is an ordinal of DeliveryType; search turns it back into the constant.
         */
        fun newInstance(deliveryType: Int, city: Int, currentLat: Double?, currentLon: Double?) = SelectDeliverySearchDialog().apply {
            arguments = bundleOf("deliveryType" to deliveryType, "city" to city, "lat" to currentLat, "lon" to currentLon)
        }
    }
}
