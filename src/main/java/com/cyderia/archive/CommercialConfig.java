/*
 * Fixed product, channel, store SKU, free page count and site-code settings.
 */
package com.cyderia.archive;

final class CommercialConfig {
    static final boolean ALLOW_SITE_CODE = true;
    static final String PRODUCT = "hs-archive";
    static final String CHANNEL = "site";
    static final String SKU = "hs_archive_lifetime";
    static final int FREE_PAGES = 5;
}
