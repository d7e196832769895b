package ru.obterel.android.view.component.design_system

/** The weight of a check box's text: the GoulashComponentSettings text weight by ordinal. */
enum class CheckBoxTextWeight { BOLD, REGULAR }
