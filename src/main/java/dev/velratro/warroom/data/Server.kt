package dev.velratro.warroom.data

enum class Server(val label: String, val engineName: String, val base: String) {
    MASTER("总控", "聚合网关", "https://master.warroom.example"),
    YC2("yc2", "Python 引擎", "https://yc2.warroom.example"),
    YC("yc", "Node 引擎", "https://yc.warroom.example"),
}
