/*
 * Uploads one image and answers the id the server gives it.
 */
package media

import io.reactivex.Single
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** POST info/feedbackUpload (multipart "file"): the image bytes; answers the attachment id. */
class UploadImageUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Int, ByteArray>() {
    override fun build(params: ByteArray?): Single<Int> =
        api.uploadImage(MultipartBody.Part.createFormData("file", "image.jpg", RequestBody.create(MediaType.parse("image/*"), params!!)))
            .map { it.id }
}
