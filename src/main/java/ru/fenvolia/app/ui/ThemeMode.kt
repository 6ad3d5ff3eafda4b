/*
 * Selects whether TextitTheme forces light, forces dark or follows system.
 */
package ru.fenvolia.app.ui

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM,
}
