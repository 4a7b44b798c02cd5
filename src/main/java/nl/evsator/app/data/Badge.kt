package nl.evsator.app.data

// ── Luisteraar-badges (gamification) ─────────────────────────────────────────
data class Badge(
    val key: String,
    val icon: String,
    val name: String,
    val how: String,
    val have: Int,
    val need: Int,
) { val earned: Boolean get() = have >= need }
