/*
 * Menu page that shows the web page at StaticUtils.PRIVACY_POLICY.
 */
package me.renvozo.fragments.menu_fragments;

import me.renvozo.utils.StaticUtils;

public class PrivacyPolicyFragment extends WebPageFragment {

    @Override
    protected String getPageUrl() {
        return StaticUtils.PRIVACY_POLICY;
    }
}
