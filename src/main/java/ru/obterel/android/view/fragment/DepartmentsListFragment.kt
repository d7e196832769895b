/*
 * Shows a list of departments handed in when the fragment is made. newInstance packs the list into
 * the fragment arguments, and providePresenter unpacks it and passes it to the injected presenter.
 * showDepartments puts the data it receives into the adapter, and phone taps in the list go to
 * dialPhone.
 */
package ru.obterel.android.view.fragment

import contract.DepartmentsView
import adapter.DepartmentsAdapter
import base.BaseScreenFragment
import base.viewBinding
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import model.DepartmentInfoModel
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.DepartmentPresenter
import ru.obterel.android.databinding.FragmentDepartmentsListBinding
import javax.inject.Inject
import di.DepartmentsMapComponent

class DepartmentsListFragment : BaseScreenFragment(), DepartmentsView {
    private val binding by viewBinding(FragmentDepartmentsListBinding::bind)
    /**
     * Starts empty so the recycler has an adapter before any data arrives; showDepartments
     * replaces the adapter's list, not the adapter.
     */
    private var adapter = DepartmentsAdapter(emptyList())

    @Inject
    @InjectPresenter
    lateinit var presenter: DepartmentPresenter

    companion object {
        /**
         * Create new instance of [DepartmentsListFragment].
         */
        fun newInstance(departments: List<DepartmentInfoModel>) = DepartmentsListFragment().apply {
            arguments = Bundle().apply {
                // This key must match the one read in providePresenter.
                putParcelableArray("pro.arora.mobile.sushishef.DEPARTMENTS", departments.toTypedArray())
            }
        }
    }

    @ProvidePresenter
    fun providePresenter() = presenter.apply {
        // Throws if the arguments or the array are missing, so the fragment must be made through
        // newInstance.
        setDepartmentInfo(requireArguments().getParcelableArray("pro.arora.mobile.sushishef.DEPARTMENTS")!!.map { it as DepartmentInfoModel }.toList())
    }

    override fun showDepartments(data: List<DepartmentInfoModel>) {
        adapter.departments = data
    }

    override fun getLayoutRes(): Int? = R.layout.fragment_departments_list

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so presenter is set before the base class runs;
        // reading an unset lateinit property throws.
        component(DepartmentsMapComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()
    }

    private fun initRecycler() {
        // Set before the adapter is attached, so every phone tap goes to dialPhone.
        adapter.phoneListener = object : DepartmentsAdapter.PhoneListener {
            override fun onPhoneClick(phoneNumber: String) {
                dialPhone(phoneNumber)
            }
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = this.adapter
    }
}
