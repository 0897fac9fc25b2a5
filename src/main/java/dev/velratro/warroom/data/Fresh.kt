package dev.velratro.warroom.data

// 数据新鲜度：消息与快照的时长（秒）及快照数量。
// null = 新鲜度未知。
data class Fresh(val newsAgeS: Long?, val snapshotAgeS: Long?, val snapshotsN: Int?)
