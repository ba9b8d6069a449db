/*
 * Two overrides feed the shared web view screen: one supplies a localized toolbar title and the
 * other builds the profile page address for the user's selected language.
 */
package com.brivolio.qibilivraison.page.profile

import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.page.base.BaseWebViewActivity
import com.brivolio.qibilivraison.utils.ServiceConstants

class ProfileWebViewActivity : BaseWebViewActivity() {

    override fun getToolbarTitle(): String {
            // Resolves the title through ResourceMng, passing the resource id together with the
            // matching key name.
            return ResourceMng.getInstance(this).getString(
                R.string.screen_profile_my_contact_info,
                "screen_profile_my_contact_info"
            )
        }

    override fun getUrl(): String {
            val resourceMng = ResourceMng.getInstance(this)
            val selectedLanguageCode = resourceMng.getSelectedLanguageCode()

            // Substitutes the selected language code for the placeholder in the profile address.
            // For example, code "fr" turns "language_code={language}" into "language_code=fr".
            return ServiceConstants.Profile.URL.replace(
                ServiceConstants.LANGUAGE_IDENTIFIER,
                selectedLanguageCode
            )
        }
}
