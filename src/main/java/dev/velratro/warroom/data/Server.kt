/*
 * Fixed set of backend servers, each carrying a display label, an engine name and a base address.
 */
package dev.velratro.warroom.data

/**
 * defaultBase stays private, so callers read base, whose getter checks the system property on
 * every access and falls back to the default.
 */
enum class Server(val label: String, val engineName: String, private val defaultBase: String) {
    MASTER("总控", "聚合网关", "https://master.warroom.example"),
    YC2("yc2", "Python 引擎", "https://yc2.warroom.example"),
    YC("yc", "Node 引擎", "https://yc.warroom.example"),
    ;

    /** 服务器地址；系统属性 warroom.base.<NAME> 可改指其他地址。 */
    val base: String get() = System.getProperty("warroom.base.$name", defaultBase)
}
