/*
 * Supplies a localized toolbar title and a terms page address with the selected language filled
 * in, following the same pattern as the profile screen.
 */
package com.brivolio.qibilivraison.page.terms

import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.page.base.BaseWebViewActivity
import com.brivolio.qibilivraison.utils.ServiceConstants

class TermsWebViewActivity : BaseWebViewActivity() {

    override fun getToolbarTitle(): String {
            // The title is looked up by its resource id and its key name, as on the other web view
            // screens.
            return ResourceMng.getInstance(this).getString(
                R.string.screen_terms_title,
                "screen_terms_title"
            )
        }

    override fun getUrl(): String {
            val resourceMng = ResourceMng.getInstance(this)
            val selectedLanguageCode = resourceMng.getSelectedLanguageCode()

            // String.replace substitutes every occurrence of the placeholder, so
            // "language={language}" with code "en" becomes "language=en".
            return ServiceConstants.Terms.URL.replace(
                ServiceConstants.LANGUAGE_IDENTIFIER,
                selectedLanguageCode
            )
        }
}
