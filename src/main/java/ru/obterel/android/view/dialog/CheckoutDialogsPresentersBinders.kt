package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.AddressesConfirmationPresenter
import ru.obterel.android.presenter.DeliveryTomorrowPresenter
import ru.obterel.android.presenter.cart.CompensationPresenter
import ru.obterel.android.presenter.cart.DeliveryClosestSelfPresenter

class `AddressesConfirmationDialog$$PresentersBinder` : PresenterBinder<AddressesConfirmationDialog>() {
    override fun getPresenterFields(): List<PresenterField<in AddressesConfirmationDialog>> = listOf(
        object : PresenterField<AddressesConfirmationDialog>("presenter", null, AddressesConfirmationPresenter::class.java) {
            override fun bind(target: AddressesConfirmationDialog, presenter: MvpPresenter<*>) {
                target.presenter = presenter as AddressesConfirmationPresenter
            }

            override fun providePresenter(delegated: AddressesConfirmationDialog): MvpPresenter<*> = delegated.providePresenter()
        })
}

class `DeliveryClosestSelfDialog$$PresentersBinder` : PresenterBinder<DeliveryClosestSelfDialog>() {
    override fun getPresenterFields(): List<PresenterField<in DeliveryClosestSelfDialog>> = listOf(
        object : PresenterField<DeliveryClosestSelfDialog>("presenter", null, DeliveryClosestSelfPresenter::class.java) {
            override fun bind(target: DeliveryClosestSelfDialog, presenter: MvpPresenter<*>) {
                target.presenter = presenter as DeliveryClosestSelfPresenter
            }

            override fun providePresenter(delegated: DeliveryClosestSelfDialog): MvpPresenter<*> = delegated.providePresenter()
        })
}

class `CompensationDialog$$PresentersBinder` : PresenterBinder<CompensationDialog>() {
    override fun getPresenterFields(): List<PresenterField<in CompensationDialog>> = listOf(
        object : PresenterField<CompensationDialog>("presenter", null, CompensationPresenter::class.java) {
            override fun bind(target: CompensationDialog, presenter: MvpPresenter<*>) {
                target.presenter = presenter as CompensationPresenter
            }

            override fun providePresenter(delegated: CompensationDialog): MvpPresenter<*> = delegated.providePresenter()
        })
}

class `DeliveryTomorrowDialog$$PresentersBinder` : PresenterBinder<DeliveryTomorrowDialog>() {
    override fun getPresenterFields(): List<PresenterField<in DeliveryTomorrowDialog>> = listOf(
        object : PresenterField<DeliveryTomorrowDialog>("presenter", null, DeliveryTomorrowPresenter::class.java) {
            override fun bind(target: DeliveryTomorrowDialog, presenter: MvpPresenter<*>) {
                target.presenter = presenter as DeliveryTomorrowPresenter
            }

            override fun providePresenter(delegated: DeliveryTomorrowDialog): MvpPresenter<*> = delegated.providePresenter()
        })
}

class `SbpPaymentDialog$$PresentersBinder` : PresenterBinder<SbpPaymentDialog>() {
    override fun getPresenterFields(): List<PresenterField<in SbpPaymentDialog>> = listOf(
        object : PresenterField<SbpPaymentDialog>("presenter", null, ru.obterel.android.presenter.SbpPaymentPresenter::class.java) {
            override fun bind(target: SbpPaymentDialog, presenter: MvpPresenter<*>) {
                target.presenter = presenter as ru.obterel.android.presenter.SbpPaymentPresenter
            }

            override fun providePresenter(delegated: SbpPaymentDialog): MvpPresenter<*> = delegated.createPresenter()
        })
}
