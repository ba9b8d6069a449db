/*
 * Persists two locations, the device's current one and a user-selected one, as float pairs in a
 * private SharedPreferences file. The location getter prefers the selected pair and falls back to
 * the current pair, and removeSelected clears the selection so the fallback applies again. Each
 * coordinate is narrowed from Double to Float on save and widened back on read, so stored values
 * keep only float precision.
 */
package com.brivolio.qibilivraison.data

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.maps.model.LatLng

class LocationDataHandler(context: Context) {

    private val sharedPreference: SharedPreferences =
        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    val location: LatLng
        get() {
            val selectedLocation = getSelected()
            // If nothing was ever saved, the fallback gives LatLng(-1.0, -1.0) from the defaults,
            // never null.
            return selectedLocation ?: getCurrent()
        }

    fun saveCurrent(currentLocation: LatLng) {
        saveDoubleAsFloatPref(CURRENT_LATITUDE, currentLocation.latitude)
        saveDoubleAsFloatPref(CURRENT_LONGITUDE, currentLocation.longitude)
    }

    private fun getCurrent(): LatLng = LatLng(
        getFloatPrefAsDouble(CURRENT_LATITUDE),
        getFloatPrefAsDouble(CURRENT_LONGITUDE)
    )

    fun saveSelected(selectedLocation: LatLng) {
        saveDoubleAsFloatPref(SELECTED_LATITUDE, selectedLocation.latitude)
        saveDoubleAsFloatPref(SELECTED_LONGITUDE, selectedLocation.longitude)
    }

    private fun getSelected(): LatLng? {
        val latitude = getFloatPrefAsDouble(SELECTED_LATITUDE)
        val longitude = getFloatPrefAsDouble(SELECTED_LONGITUDE)
        // -1 marks an unset key, and the selection counts as missing only when both coordinates
        // equal -1, so a saved (-1.0, -1.0) also reads as no selection.
        if (latitude == DEFAULT_DOUBLE_VALUE && longitude == DEFAULT_DOUBLE_VALUE)
            return null
        return LatLng(latitude, longitude)
    }

    fun removeSelected() {
        // Each key is removed in its own edit, so a reader could briefly see only the longitude
        // left.
        sharedPreference.edit().remove(SELECTED_LATITUDE).apply()
        sharedPreference.edit().remove(SELECTED_LONGITUDE).apply()
    }

    private fun getFloatPrefAsDouble(key: String): Double {
        return sharedPreference.getFloat(key, DEFAULT_FLOAT_VALUE).toDouble()
    }

    private fun saveDoubleAsFloatPref(key: String, value: Double) {
        sharedPreference.edit().putFloat(key, value.toFloat()).apply()
    }

    companion object {
        private const val SHARED_PREF_NAME = "address_list_file_name"
        private const val SELECTED_LATITUDE = "selected_location_latitude"
        private const val SELECTED_LONGITUDE = "selected_location_longitude"
        private const val CURRENT_LATITUDE = "current_location_latitude"
        private const val CURRENT_LONGITUDE = "current_location_longitude"

        private const val DEFAULT_FLOAT_VALUE = -1f
        private const val DEFAULT_DOUBLE_VALUE = -1.0

        /**
         * Each call builds a new handler, and every instance reads and writes the same preferences
         * file.
         */
        fun instance(context: Context): LocationDataHandler {
            return LocationDataHandler(context)
        }

    }
}
