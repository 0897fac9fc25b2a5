package dev.velratro.warroom.data

// Conteggio f2b: valore attuale e totale.
data class F2b(val now: Int?, val total: Int?)
