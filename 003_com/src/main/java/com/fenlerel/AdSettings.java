package com.fenlerel;

/**
 * Settings of this build that differ from store to store. The ones that name an account with an
 * outside service come from system properties and are unset by default.
 */
public class AdSettings {
    /**
     * 3 is Samsung Apps (see PurchaseHandlerFactory); set with the system property
     * "com.fenlerel.office.channel".
     */
    public static int getDistributionChannel() {
        return Integer.getInteger("com.fenlerel.office.channel", 0);
    }

    /**
     * The banner ad unit of this build; without one no banner is shown.
     */
    public static String getAdmobUnitId() {
        return System.getProperty("com.fenlerel.office.admobUnitId");
    }

    /**
     * The page that the image over the banner opens.
     */
    public static String getAdBannerUrl() {
        return System.getProperty("com.fenlerel.office.adBannerUrl", "http://www.vendor.example");
    }

    /**
     * Whether the store sells premium only as a subscription, without the one-time licence.
     */
    public static boolean isSubscriptionOnly() {
        return Boolean.getBoolean("com.fenlerel.office.subscriptionOnly");
    }

    /**
     * The Samsung IAP item group of premium, and of the premium pack bought with the HP group.
     */
    public static String getIapGroupId() {
        return System.getProperty("com.fenlerel.office.iapGroupId");
    }

    public static String getIapHpGroupId() {
        return System.getProperty("com.fenlerel.office.iapHpGroupId");
    }

    /**
     * The Samsung items of the monthly, yearly and one-time licence, used where the purchase
     * settings name none.
     */
    public static String getDefaultGroupId() {
        return System.getProperty("com.fenlerel.office.iapMonthlyItem");
    }

    public static String getDefaultItemId() {
        return System.getProperty("com.fenlerel.office.iapYearlyItem");
    }

    public static String getDefaultProductId() {
        return System.getProperty("com.fenlerel.office.iapOneTimeItem");
    }

    /**
     * Store pages of the premium add-on apps whose packages PremiumAddonsTableView looks for.
     */
    public static String getOxfordDictUrl() {
        return "market://details?id=com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem";
    }

    public static String getQuickWriteUrl() {
        return "market://details?id=com.fenlerel.inputmethod.latin";
    }

    public static String getQuickSpellUrl() {
        return "market://details?id=com.fenlerel.spellcheckerpremium";
    }

    public static String getQuickPdfUrl() {
        return "market://details?id=com.fenlerel.mobiscanner";
    }

    public static boolean showWelcomeScreen() {
        return true;
    }

    /**
     * Whether the welcome screen asks for the storage permission before the file browser opens;
     * nothing else in this build asks for it.
     */
    public static boolean askForPermissions() {
        return true;
    }

    /**
     * Whether this build signs in to Google and OneDrive with the alternate client ids; set with
     * the system property "com.fenlerel.office.alternateClientId".
     */
    public static boolean useAlternateClientId() {
        return Boolean.getBoolean("com.fenlerel.office.alternateClientId");
    }

    /**
     * Whether this build only shows documents: the outline's text fields take no typing. Set with
     * the system property "com.fenlerel.office.editingDisabled".
     */
    public static boolean isEditingDisabled() {
        return Boolean.getBoolean("com.fenlerel.office.editingDisabled");
    }
}
