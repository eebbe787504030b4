/*
 * Menu page that shows the web page at StaticUtils.ABOUT_US.
 */
package me.renvozo.fragments.menu_fragments;

import me.renvozo.utils.StaticUtils;

public class AboutUsFragment extends WebPageFragment {

    @Override
    protected String getPageUrl() {
        return StaticUtils.ABOUT_US;
    }
}
