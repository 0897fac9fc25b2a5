package dev.velratro.warroom.data

import java.io.IOException

/** HTTP 错误，带响应状态码。 */
class HttpException(val code: Int, msg: String) : IOException(msg)
