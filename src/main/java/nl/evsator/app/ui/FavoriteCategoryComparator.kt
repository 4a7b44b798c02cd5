package nl.evsator.app.ui

import nl.evsator.app.data.Station

/**
 * Sorteert stations aflopend op de opgetelde favoriete-categorie-tellingen
 * van hun categorieën (onbekende categorieën tellen als 0).
 */
internal class FavoriteCategoryComparator(
    private val favCats: Map<String, Int>,
) : Comparator<Station> {
    /**
     * b is compared before a, which gives descending order: sums 5 and 2 put the 5 first.
     */
    override fun compare(a: Station, b: Station): kotlin.Int =
        compareValues(
            b.categories.sumOf { favCats[it] ?: 0 },
            a.categories.sumOf { favCats[it] ?: 0 },
        )
}
