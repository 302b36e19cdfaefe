package unnamed

import com.ixlevia.lib.backend.api.parse.v1.data.ParseBooleanResponse

import ku.k_2
import ku.o_2

/**
 * Arguments travel as a string map body; failures come back inside Result.
 */
interface CloudFunctionService {
    /**
     * Calls the aiFlagNSFWResponse cloud function.
     * @param data request body holding the response id.
     */
    @k_2("X-Parse-Application-Id: YOUR_PARSE_APPLICATION_ID")
    @o_2("functions/aiFlagNSFWResponse")
    suspend fun aiFlagNSFWResponse(
        @ku.a_2 data: Map<String, String>,
    ): Result<ParseBooleanResponse>
}
