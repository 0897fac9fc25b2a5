package dev.velratro.warroom.data

// f2b 计数：当前值与累计值。
data class F2b(val now: Int?, val total: Int?)
