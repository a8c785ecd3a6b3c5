package com.fenlerel;

/**
 * Features that this build of the program offers.
 */
public class AppConfig {
    /**
     * Premium is bought inside the program, through the store of the distribution channel.
     */
    public static boolean isGoPremiumEnabled() {
        return true;
    }

    /**
     * The folder that My Documents starts at; null lets the program find the folder that holds
     * the most documents.
     */
    public static final String defaultDocumentsPath = null;
}
