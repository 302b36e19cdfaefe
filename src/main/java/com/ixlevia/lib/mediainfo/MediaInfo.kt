/*
 * Finds the certificates that signed the app's own installed APK by verifying its signature with
 * apksig on an IO coroutine. The result is cached in a shared field, so a later load reports the
 * cached list at once and then again after verifying anew. Suspending callers wait through
 * CertificatesCallback.
 */
package com.ixlevia.lib.mediainfo

import android.content.Context
import android.os.Build
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.X509Certificate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object MediaInfo : CoroutineScope {
    /**
     * Every launch from this object runs on the IO dispatcher, through the coroutineContext
     * override below.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private var signerCertificates: List<X509Certificate>? = null

    suspend fun getSignerCertificate(context: Context): X509Certificate? = awaitSignerCertificates(context)?.first()

    /**
     * Resumes with the first list delivered, which is the cached one when a cache exists.
     */
    suspend fun awaitSignerCertificates(context: Context): List<X509Certificate>? = suspendCancellableCoroutine { continuation ->
        loadSignerCertificates(context, callback = CertificatesCallback(continuation))
    }

    // Reports cached certificates right away, then reloads them from the APK signature
    fun loadSignerCertificates(context: Context, callback: (List<X509Certificate>?) -> Unit) {
        signerCertificates?.let { callback(it) }
        launch {
            val apkFile = File(context.packageResourcePath)
            val verifier = ApkVerifier.Builder(apkFile)
            // Verification covers platform versions from Android M upward.
            val result = verifier.setMinCheckedPlatformVersion(Build.VERSION_CODES.M).build()
            val sigResult = result.verify()

            // The v3, v2 and v4 signers are joined in that order, so the first entry comes from v3
            // when v3 signers are present.
            val certificates = sigResult.v3SchemeSigners.flatMap { it.certificates } +
                    sigResult.v2SchemeSigners.flatMap { it.certificates } +
                    sigResult.v4SchemeSigners.flatMap { it.certificates }

            MediaInfo.signerCertificates = certificates
            // The callback runs on the main thread.
            withContext(Dispatchers.Main) {
                callback(signerCertificates)
            }
        }
    }

    private class CertificatesCallback(
        private val continuation: CancellableContinuation<List<X509Certificate>?>
    ) : (List<X509Certificate>?) -> Unit {
        override fun invoke(certificates: List<X509Certificate>?) {
            // With a cache, the callback fires twice; only the first call resumes, and later calls
            // or calls after cancellation are ignored.
            if (continuation.isActive) {
                continuation.resumeWith(Result.success(certificates))
            }
        }
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
