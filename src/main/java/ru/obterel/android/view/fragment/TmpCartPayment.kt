package ru.obterel.android.view.fragment
class CartPaymentFragment : androidx.fragment.app.Fragment()
