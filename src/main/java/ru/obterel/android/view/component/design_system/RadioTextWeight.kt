package ru.obterel.android.view.component.design_system

/** The weight of a radio button's text: the GoulashComponentSettings text weight by ordinal. */
enum class RadioTextWeight { BOLD, REGULAR }
