package com.brivolio.qibilivraison.page.privacy

import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.page.base.BaseWebViewActivity

class PrivacyWebViewActivity : BaseWebViewActivity() {

    override fun getToolbarTitle(): String = ResourceMng.getInstance(this).getString(R.string.screen_privacy_title, "screen_privacy_title")

    override fun getUrl(): String {
        val selectedLanguageCode = ResourceMng.getInstance(this).getSelectedLanguageCode()
        // The {language} placeholder carries the selected language code, so the privacy page loads
        // in the language chosen in the app.
        return "https://app.ordering-service.example/api/legal/?language={language}&type=privacy&add_header=1"
                .replace("{language}", selectedLanguageCode)
    }
}
