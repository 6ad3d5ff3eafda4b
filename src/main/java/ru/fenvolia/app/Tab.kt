/*
 * Defines a closed set of two singleton tabs, Records and Site.
 */
package ru.fenvolia.app

sealed class Tab {
    data object Records : Tab()
    data object Site : Tab()
}
