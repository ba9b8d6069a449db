/*
 * Central set of fixed values for talking to the backend: a base API address, a request timeout,
 * and key names grouped by feature. It also holds page addresses that web view screens load after
 * calling replace on LANGUAGE_IDENTIFIER with the chosen language code.
 */
package com.brivolio.qibilivraison.utils

object ServiceConstants {

    const val BASE_URL = "https://app.menuorders.example/api/"
    // Placeholder in the URLs below, replaced with the selected language code
    const val LANGUAGE_IDENTIFIER = "{language}"
    const val TIMEOUT = 50000L

    /**
     * Key names for restaurant data, such as a restaurant id and a latitude/longitude pair.
     */
    object Restaurant {
        const val IDS = "ids"
        const val RESTAURANT_ID = "restaurantId"
        const val LATITUDE = "lat"
        const val LONGITUDE = "lng"
        const val BUNDLE_ID = "bundle_id"
    }

    object Order {
        const val TRACKER = "tracker"
    }

    object Location {
        const val ADDRESS = "address"
    }

    object Profile {
        /**
         * Its {language} text matches LANGUAGE_IDENTIFIER exactly; any change to one must be
         * mirrored in the other, or the substitution silently leaves the placeholder in place.
         */
        const val URL =
            "https://app.menuorders.example/ordering/user/profile?client=brivolio&client_platform=android&language_code={language}"
    }

    object Address {
        const val URL =
            "https://app.menuorders.example/ordering/user/address?client=brivolio&client_platform=android&language_code={language}"
    }

    object Privacy {
        /**
         * The privacy and terms addresses share one legal endpoint and differ only in the type
         * parameter.
         */
        const val URL =
            "https://app.menuorders.example/api/legal/?language={language}&type=privacy&add_header=1"
    }

    object Terms {
        /**
         * ServiceConstants.Terms.URL is what TermsWebViewActivity fills in.
         */
        const val URL =
            "https://app.menuorders.example/api/legal/?language={language}&type=eula_restaurants&add_header=1"
    }

    object Share {
        const val TRACKER = "tracker"
    }
}
