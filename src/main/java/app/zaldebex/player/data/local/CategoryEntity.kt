package app.zaldebex.player.data.local

/**
 * Ties between equal order values keep list position when ranking categories.
 */
data class CategoryEntity(
    val categoryId: String,
    val playlistId: Int,
    val type: String,
    val categoryName: String,
    val parentId: Int,
    val order: Int = 0
)
