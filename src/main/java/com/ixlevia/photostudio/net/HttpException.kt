package com.ixlevia.photostudio.net

import okhttp3.Response
import java.io.IOException

/**
 * Исключение, явно сигнализирующее о статусе HTTP-ответа (2xx проходит, остальные бросаем).
 */
class HttpException(response: Response) : IOException("HTTP ${response.code} ${response.message}") {
    /**
     * Only the reason phrase is exposed; the code appears just in the message, e.g. "HTTP 404 Not
     * Found".
     */
    private val code: Int = response.code
    val msg: String = response.message
}
