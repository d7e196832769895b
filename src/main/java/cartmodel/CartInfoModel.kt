package cartmodel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import ru.obterel.android.model.ItemInfo

/**
 * What the product card opens with: the dish ([requestId]), modifiers chosen before ([itemInfos]),
 * whether it may be ordered from the card, kitchen comments chosen before, and whether the card
 * edits a line already in the cart.
 */
@Parcelize
data class CartInfoModel(
    val requestId: Int,
    val itemInfos: List<ItemInfo>?,
    val isOrderAllowed: Boolean,
    val commentIds: List<Int>?,
    val isItemInCart: Boolean = false,
    val isDelivery: Boolean = false
) : Parcelable
