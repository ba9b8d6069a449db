/*
 * Enumerates two event kinds: restaurant selection and navigation to the restaurant view.
 */
package com.brivolio.qibilivraison.events

enum class Event {
    RESTAURANT_SELECTED,
    NAVIGATE_TO_RESTAURANT_VIEW
}
