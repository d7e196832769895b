package ru.obterel.android.view.dialog.rating_score

import adapters.DishAdapter

/** The components of a dish with their stars: rows as the dishes of the rating dialog. */
class RatingAdapterProvider(onScore: (Float, Int) -> Unit) : DishAdapter(onScore)
