package dev.velratro.warroom.data

// Freschezza dei dati: età di news e snapshot in secondi, numero di snapshot.
// Un valore null = freschezza sconosciuta.
data class Fresh(val newsAgeS: Long?, val snapshotAgeS: Long?, val snapshotsN: Int?)
