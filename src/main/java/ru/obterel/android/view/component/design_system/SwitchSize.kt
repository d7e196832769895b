package ru.obterel.android.view.component.design_system

/** A switch's size: the GoulashSwitchSettings size by ordinal. */
enum class SwitchSize { L, M }
