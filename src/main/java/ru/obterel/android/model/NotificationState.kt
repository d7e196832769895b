package ru.obterel.android.model

/** The order screen's notification banner: none, a prompt to turn push on, or push is on. */
enum class NotificationState { Hidden, Warning, Enabled }
