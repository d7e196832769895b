package ru.obterel.android.view.dialog

import androidx.fragment.app.Fragment
import navigation.Router
import ru.obterel.android.view.base.BaseActivity

/** The activity's router, for the dialogs that open a screen. */
fun Fragment.getRouter(): Router = (requireActivity() as BaseActivity).router
