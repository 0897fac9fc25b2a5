package dev.velratro.warroom.data

import java.io.IOException

/** Errore HTTP con il codice di stato della risposta. */
class HttpException(val code: Int, msg: String) : IOException(msg)
