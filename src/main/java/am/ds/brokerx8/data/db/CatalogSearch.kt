/*
 * Builds parameterized queries for local item and partner search: each lower-case input word
 * becomes an escaped LIKE condition on the search column, joined with AND, so a row must contain
 * every word.
 */
package am.ds.brokerx8.data.db

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Локальный поиск по каталогу.
 * Слова из запроса приводятся к lower-case;
 * LIKE — буквально (`%`/`_` в запросе не джокеры); пробел = AND слов.
 */
object CatalogSearch {

    /** [text] — строка ввода; [grp]/[subgroup] — необязательные фильтры. */
    fun query(text: String, grp: String?, subgroup: String?): SupportSQLiteQuery {
        // Whitespace runs split the words and blank input yields none, e.g. "  Red  cup " gives
        // red and cup.
        val words = text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val where = mutableListOf<String>()
        val args = mutableListOf<Any?>()
        for (w in words) {
            where += "i.search LIKE ? ESCAPE '\\'"
            args += "%" + w.likeEscape() + "%"
        }
        // Null filters add nothing; a non-null filter must match exactly.
        if (grp != null) { where += "i.grp = ?"; args += grp }
        if (subgroup != null) { where += "i.subgroup = ?"; args += subgroup }
        // With no words and no filters every item is returned.
        val whereSql = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")
        // LEFT JOINs keep items lacking stock or photo rows, leaving quant, reserved and photo
        // null.
        return SimpleSQLiteQuery(
            """
            SELECT i.id, i.name, i.barcode, i.grp, i.subgroup, i.price, s.quant, s.reserved, p.version AS photo
            FROM items i
            LEFT JOIN stock s ON s.itemId = i.id
            LEFT JOIN photos p ON p.itemId = i.id
            $whereSql
            ORDER BY i.name
        """,
            args.toTypedArray(),
        )
    }

    /** Партнёры по полю `search` — всё в одном SQL, слова запроса в lower-case. */
    fun partners(text: String): SupportSQLiteQuery {
        val words = text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val where = words.map { "search LIKE ? ESCAPE '\\'" }
        val args = words.map { "%" + it.likeEscape() + "%" }
        // Blank input lists every partner.
        val whereSql = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")
        return SimpleSQLiteQuery("SELECT * FROM partners $whereSql ORDER BY name", args.toTypedArray())
    }

    /**
     * Backslash is escaped first so the backslashes added before % and _ are not doubled; this
     * pairs with ESCAPE '\'.
     */
    private fun String.likeEscape() = replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
