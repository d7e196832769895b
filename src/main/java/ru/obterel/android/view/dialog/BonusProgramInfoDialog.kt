package ru.obterel.android.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import entity.BonusProgram
import moxy.MvpAppCompatDialogFragment
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogBonusProgramInfoBinding
import ru.obterel.android.presenter.BonusProgramInfoPresenter
import view.BonusProgramInfoView

/** The bonus program's levels and how much of an order bonuses may pay, over the bonus card. */
class BonusProgramInfoDialog : MvpAppCompatDialogFragment(), BonusProgramInfoView {
    @InjectPresenter
    lateinit var presenter: BonusProgramInfoPresenter

    private var binding: DialogBonusProgramInfoBinding? = null

    @ProvidePresenter
    fun providePresenter() = BonusProgramInfoPresenter().apply {
        setBonusProgramInfo(requireArguments().getSerializable(ARG_PROGRAM) as BonusProgram?, requireArguments().getInt(ARG_PERCENT))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DialogBonusProgramInfoBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun showBonusProgram(program: BonusProgram) {
        binding?.levels?.text = program.levels.joinToString("\n") {
            getString(R.string.bonus_info_level, it.name, it.percent, (it.targetSum ?: 0f).toInt())
        }
    }

    override fun showPaymentPercent(percent: Int) {
        binding?.paymentPercent?.text = getString(R.string.bonus_info_payment_percent, percent)
    }

    companion object {
        private const val ARG_PROGRAM = "program"
        private const val ARG_PERCENT = "percent"

        fun newInstance(bonusProgram: BonusProgram, paymentPercent: Int) = BonusProgramInfoDialog().apply {
            arguments = bundleOf(ARG_PROGRAM to bonusProgram, ARG_PERCENT to paymentPercent)
        }
    }
}

class `BonusProgramInfoDialog$$PresentersBinder` : moxy.PresenterBinder<BonusProgramInfoDialog>() {
    override fun getPresenterFields(): List<moxy.presenter.PresenterField<in BonusProgramInfoDialog>> = listOf(Binding())

    inner class Binding : moxy.presenter.PresenterField<BonusProgramInfoDialog>("presenter", null, BonusProgramInfoPresenter::class.java) {
        override fun bind(target: BonusProgramInfoDialog, presenter: moxy.MvpPresenter<*>) {
            target.presenter = presenter as BonusProgramInfoPresenter
        }

        override fun providePresenter(delegated: BonusProgramInfoDialog): moxy.MvpPresenter<*> = delegated.providePresenter()
    }
}
