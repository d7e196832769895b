/*
 * Binds an inflated view to FragmentSearchDishBinding by delegating to its bind function, for the
 * dialog's viewBinding.
 */
package ru.obterel.android.view.dialog

import android.view.View
import ru.obterel.android.databinding.FragmentSearchDishBinding

object ViewBindingFactory : (View) -> FragmentSearchDishBinding by (FragmentSearchDishBinding::bind)
