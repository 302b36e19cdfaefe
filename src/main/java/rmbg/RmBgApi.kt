package rmbg

import com.ixlevia.lib.backend.api.ai.rmbg.v1.data.RmBGRequestData

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import okhttp3.RequestBody

import unnamed.BinaryArtifactsResponse

/**
 * Uploads the request data and the image as one multipart POST to img2msk, relative to the
 * Retrofit base URL.
 */
interface RmBgApi {

    // The part name carries a filename into the Content-Disposition header
    @Multipart
    @POST("img2msk")
    suspend fun removeBackground(
        @Part("data") data: RmBGRequestData, @Part("image\"; filename=\"image") image: RequestBody
    ): Result<BinaryArtifactsResponse>
}
