/*
 * Runs the background-removal call end to end against BackendStub to pin down how sign-in works.
 * The first call logs in and stores both tokens. An expired access token is renewed with the
 * refresh token, while a token the server rejects, or an expired refresh token, leads to a new
 * login. Failures come back as a failed Result. MemoryAuthDataManager keeps the tokens in memory
 * and counts each getAuthData call as a login. Every call of removeBackground sets the base URL
 * and calls Backend.init with the same manager, so tokens carry over from one call to the next
 * within a test.
 */
package app.backend

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import app.context.ContentUrls
import app.media2.decodeBitmapOrThrow
import app.media2.toRequestBody
import com.auth0.android.jwt.JWT
import com.ixlevia.lib.backend.api.ai.rmbg.v1.data.RmBGRequestData
import com.ixlevia.lib.backend.api.auth.AuthApi
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.data.AuthData
import java.io.IOException
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.BackendStub
import unnamed.BinaryArtifactsResponse

/**
 * The backend calls (here background removal, "<base>/ai/v1/img2msk") through ValbeLixInterceptor
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendSignInTest {
    private class MemoryAuthDataManager : AuthDataManager {
        val access = MutableStateFlow<String?>(null)
        val refresh = MutableStateFlow<String?>(null)
        var logins = 0

        override suspend fun getAuthData(): AuthData {
            // The tests tell a refresh apart from a new login by this count alone.
            logins++
            return AuthData("user-1", "com.ixlevia.posters", 208, "info", "", emptyMap())
        }

        override suspend fun saveAccessToken(token: String) {
            access.value = token
        }

        override suspend fun saveTokens(accessToken: String, refreshToken: String) {
            access.value = accessToken
            refresh.value = refreshToken
        }

        override suspend fun clearTokens() {
            access.value = null
            refresh.value = null
        }

        override fun getAccessToken() = access

        override fun getRefreshToken() = refresh
    }

    private val auth = MemoryAuthDataManager()

    /** A light photo with a dark red square in the middle. */
    private fun photo(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(240, 240, 235))
        for (x in 20 until 44) for (y in 12 until 36) setPixel(x, y, Color.rgb(200, 30, 40))
    }

    private fun removeBackground(baseUrl: String = BackendStub.baseUrl): Result<BinaryArtifactsResponse> {
        // The base URL travels through a system property, which is set before Backend.init on
        // every call.
        System.setProperty(ContentUrls.BACKEND_PROPERTY, baseUrl)
        Backend.init(auth)
        return runBlocking {
            // Sends the photo as the request body with default request data and returns the
            // service's Result instead of throwing.
            Backend.getInstance().aiClient.rmbgV1().service.removeBackground(RmBGRequestData(), photo().toRequestBody())
        }
    }

    /** An unsigned token that expires `expiresIn` seconds from now (negative: already expired). */
    private fun forgedToken(expiresIn: Long): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // exp is in whole seconds since the epoch, so a negative expiresIn puts it in the past.
        val exp = System.currentTimeMillis() / 1000 + expiresIn
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString("""{"sub":"user-1","type":"access","exp":$exp}""".toByteArray())
        return "$header.$payload.${encoder.encodeToString(ByteArray(32))}"
    }

    @Test
    fun firstCallLogsInStoresTheTokensAndGetsTheMask() {
        val response = removeBackground().getOrThrow()

        // One login, and both stored tokens decode to the stub's subject.
        assertEquals(1, auth.logins)
        assertEquals("user-1", JWT(auth.access.value!!).subject)
        assertEquals("user-1", JWT(auth.refresh.value!!).subject)
        val mask = response.artifacts.first().decodeBitmapOrThrow()
        // The mask has the same 64×48 size as the photo.
        assertEquals(64 to 48, mask.width to mask.height)
        // The square is the subject: white in the mask, the border-coloured background black.
        assertEquals(Color.WHITE, mask.getPixel(32, 24))
        assertEquals(Color.BLACK, mask.getPixel(2, 2))
    }

    @Test
    fun expiredAccessTokenIsRefreshedWithoutLoggingInAgain() {
        removeBackground().getOrThrow()
        // Kept so the test can show that the refresh left it unchanged.
        val refreshToken = auth.refresh.value
        val expired = forgedToken(-60)
        auth.access.value = expired

        assertTrue(removeBackground().isSuccess)
        // The count stays at 1, so the expired access token was renewed through the refresh token
        // and not through a new login.
        assertEquals(1, auth.logins)
        assertNotEquals(expired, auth.access.value)
        assertEquals(refreshToken, auth.refresh.value)
    }

    @Test
    fun tokenTheServerRejectsWith422LeadsToANewLoginAndARetry() {
        removeBackground().getOrThrow()
        // Unexpired, so the interceptor sends it, but not signed by the server.
        auth.access.value = forgedToken(600)

        // After the server rejects the token, the client logs in again and repeats the call, which
        // brings the count to 2.
        assertTrue(removeBackground().isSuccess)
        assertEquals(2, auth.logins)
    }

    @Test
    fun expiredRefreshTokenFallsBackToLogin() {
        removeBackground().getOrThrow()
        auth.access.value = forgedToken(-60)
        // With both tokens expired no refresh is possible, so a second login replaces them.
        auth.refresh.value = forgedToken(-30)

        assertTrue(removeBackground().isSuccess)
        assertEquals(2, auth.logins)
        assertEquals("user-1", JWT(auth.refresh.value!!).subject)
    }

    @Test
    fun requestThatFailsBeforeItIsSentComesBackAsAFailedResult() {
        // A header value with a line break fails while the request is built, so the call
        // completes before the caller suspends.
        val result = runBlocking { AuthApi("${BackendStub.baseUrl}/auth").jwt.refreshAccessToken("Bearer a\nb") }

        // The exception is carried inside the Result and does not escape runBlocking.
        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun unreachableBackendGivesAnIoFailureAndStoresNoToken() {
        // Port 0 asks the system for a free port, and closing the socket leaves nothing listening
        // on it, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }

        val error = removeBackground("http://127.0.0.1:$closedPort").exceptionOrNull()

        assertTrue(error is IOException)
        // Login never reached a server, so no access token was saved.
        assertEquals(null, auth.access.value)
    }
}
