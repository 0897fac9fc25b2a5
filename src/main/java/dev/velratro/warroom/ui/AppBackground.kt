package dev.velratro.warroom.ui

/** Background style drawn behind every page; [label] is its display name.
 *  The "SWIM_*" backgrounds and ANIME are drawable illustrations, the others
 *  are drawn from theme colors. */
enum class AppBackground(val label: String) {
    /**
     * Declaration order sets the order of chips in the background picker.
     */
    ANIME("星光少女"),
    AURORA("流光"),
    CLEAN("纯净"),
    SWIM_DAY("晴海泳装"),
    SWIM_SUNSET("珊瑚夕照"),
    SWIM_MOON("月夜泳池"),
}
