/*
 * Sort modes, each holding a label computed once through L.t when the enum initializes.
 */
package nl.evsator.app

import nl.evsator.app.i18n.L

enum class SortMode(val label: String) {
    MIX(L.t("Mix")),
    LISTENERS(L.t("Luisteraars")),
    VOTES(L.t("Stemmen")),
    NAME(L.t("Naam"));
}
