package orders

import adapters.ProductsAdapter

/** The gifts of a finished order, listed after its dishes as dishes of their own. */
class OrderGiftsAdapter : ProductsAdapter({})
