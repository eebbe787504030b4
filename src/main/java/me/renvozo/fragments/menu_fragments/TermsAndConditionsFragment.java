/*
 * Menu page that shows the web page at StaticUtils.TERMS_CONDITIONS.
 */
package me.renvozo.fragments.menu_fragments;

import me.renvozo.utils.StaticUtils;

public class TermsAndConditionsFragment extends WebPageFragment {

    @Override
    protected String getPageUrl() {
        return StaticUtils.TERMS_CONDITIONS;
    }
}
