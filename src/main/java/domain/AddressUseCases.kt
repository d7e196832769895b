/*
 * Three UseCase subclasses over ApiMethods that list, edit and delete saved delivery addresses.
 * Each build returns a Single mapped from the response wrapper to an address list or to its
 * success flag.
 */
package domain

import delivery.DeliveryAddress
import io.reactivex.Single
import javax.inject.Inject
import request.RemoveAddressBody
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** The user's saved addresses (GET address). */
class GetUserAddressesUseCase @Inject constructor(private val api: ApiMethods) : UseCase<List<DeliveryAddress>, Unit>() {
    /**
     * Both arguments of getUserAddresses are sent as null.
     */
    override fun build(params: Unit?): Single<List<DeliveryAddress>> = api.getUserAddresses(null, null).map { it.addresses }
}

/** Saves the changes of a saved address (POST address/edit); true when the backend took them. */
class UpdateUserAddressUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Boolean, UpdateUserAddressUseCase.Params>() {
    class Params(val address: DeliveryAddress)

    /**
     * params!! throws when the use case runs without Params, so the Single is never built; callers
     * must always pass one.
     */
    override fun build(params: Params?): Single<Boolean> = api.updateUserAddress(params!!.address).map { it.success }
}

/** Deletes a saved address (POST address/delete); true when it is gone. */
class DeleteAddressByIdUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Boolean, DeleteAddressByIdUseCase.Params>() {
    class Params(val id: Int)

    /**
     * Same non-null precondition; the id is wrapped in RemoveAddressBody as the request body.
     */
    override fun build(params: Params?): Single<Boolean> = api.removeAddressById(RemoveAddressBody(params!!.id)).map { it.success }
}
