/*
 * Builds, once at class load, two lookups between Windows language ids and language tags: a
 * SparseArray from id to tag and a HashMap from tag back to id. Each entry of the static table
 * goes through add, which files the tag under four spellings, so callers need not normalize
 * separators; getLanguageId adds one retry with the tag lowered, for mixed case input.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

/**
 * Windows language ids (LCID, as stored in SpanProperties.LANGUAGE) and their BCP 47 tags.
 * languageNames / LANGUAGE_TAGS map an id to its tag ("en-US"); LANGUAGE_IDS maps a tag back to
 * the id and also accepts the "en_US" form and lower case ("en-us").
 */
public final class PropertyMappings
{
    public static final SparseArray<String> languageNames = new SparseArray<String>();
    /**
     * The same SparseArray object under a second name, so a put through either name shows in both.
     */
    public static final SparseArray<String> LANGUAGE_TAGS = languageNames;
    /**
     * Keys are tags in up to four spellings, each pointing to the one Integer made in add.
     */
    public static final HashMap<String, Integer> LANGUAGE_IDS = new HashMap<String, Integer>();

    static
    {
        add(0x0401, "ar-SA");
        add(0x0402, "bg-BG");
        add(0x0403, "ca-ES");
        add(0x0404, "zh-TW");
        add(0x0405, "cs-CZ");
        add(0x0406, "da-DK");
        add(0x0407, "de-DE");
        add(0x0408, "el-GR");
        add(0x0409, "en-US");
        add(0x040A, "es-ES_tradnl");
        add(0x040B, "fi-FI");
        add(0x040C, "fr-FR");
        add(0x040D, "he-IL");
        add(0x040E, "hu-HU");
        add(0x040F, "is-IS");
        add(0x0410, "it-IT");
        add(0x0411, "ja-JP");
        add(0x0412, "ko-KR");
        add(0x0413, "nl-NL");
        add(0x0414, "nb-NO");
        add(0x0415, "pl-PL");
        add(0x0416, "pt-BR");
        add(0x0417, "rm-CH");
        add(0x0418, "ro-RO");
        add(0x0419, "ru-RU");
        add(0x041A, "hr-HR");
        add(0x041B, "sk-SK");
        add(0x041C, "sq-AL");
        add(0x041D, "sv-SE");
        add(0x041E, "th-TH");
        add(0x041F, "tr-TR");
        add(0x0420, "ur-PK");
        add(0x0421, "id-ID");
        add(0x0422, "uk-UA");
        add(0x0423, "be-BY");
        add(0x0424, "sl-SI");
        add(0x0425, "et-EE");
        add(0x0426, "lv-LV");
        add(0x0427, "lt-LT");
        add(0x0429, "fa-IR");
        add(0x042A, "vi-VN");
        add(0x042B, "hy-AM");
        add(0x042C, "az-Latn-AZ");
        add(0x042D, "eu-ES");
        add(0x042F, "mk-MK");
        add(0x0436, "af-ZA");
        add(0x0437, "ka-GE");
        add(0x0438, "fo-FO");
        add(0x0439, "hi-IN");
        add(0x043A, "mt-MT");
        add(0x043E, "ms-MY");
        add(0x043F, "kk-KZ");
        add(0x0441, "sw-KE");
        add(0x0443, "uz-Latn-UZ");
        add(0x0445, "bn-IN");
        add(0x0446, "pa-IN");
        add(0x0447, "gu-IN");
        add(0x0449, "ta-IN");
        add(0x044A, "te-IN");
        add(0x044B, "kn-IN");
        add(0x044C, "ml-IN");
        add(0x044E, "mr-IN");
        add(0x0456, "gl-ES");
        add(0x0464, "fil-PH");
        add(0x0804, "zh-CN");
        add(0x0807, "de-CH");
        add(0x0809, "en-GB");
        add(0x080A, "es-MX");
        add(0x080C, "fr-BE");
        add(0x0810, "it-CH");
        add(0x0813, "nl-BE");
        add(0x0814, "nn-NO");
        add(0x0816, "pt-PT");
        add(0x081A, "sr-Latn-CS");
        add(0x081D, "sv-FI");
        add(0x0C04, "zh-HK");
        add(0x0C07, "de-AT");
        add(0x0C09, "en-AU");
        add(0x0C0A, "es-ES");
        add(0x0C0C, "fr-CA");
        add(0x0C1A, "sr-Cyrl-CS");
        add(0x1004, "zh-SG");
        add(0x1009, "en-CA");
        add(0x100C, "fr-CH");
        add(0x1407, "de-LI");
        add(0x1409, "en-NZ");
        add(0x140C, "fr-LU");
        add(0x1809, "en-IE");
        add(0x1C09, "en-ZA");
        add(0x2C0A, "es-AR");
        add(0x4009, "en-IN");
    }

    /**
     * Only static lookups; no instances.
     */
    private PropertyMappings()
    {
    }

    /**
     * For example add(0x0409, "en-US") stores 0x0409 to "en-US" and maps "en-US", "en_US", "en-us"
     * and "en_us" to 0x0409; a tag with no upper case letters puts the same key twice, which is
     * harmless.
     */
    private static void add(int id, String tag)
    {
        languageNames.put(id, tag);
        Integer key = Integer.valueOf(id);
        LANGUAGE_IDS.put(tag, key);
        // Underscore form, as java.util.Locale.toString writes tags such as en_US; "es-ES_tradnl"
        // becomes "es_ES_tradnl".
        LANGUAGE_IDS.put(tag.replace('-', '_'), key);
        // Locale.ROOT keeps the lowering free of the default locale's rules, such as the Turkish
        // dotless i.
        LANGUAGE_IDS.put(tag.toLowerCase(Locale.ROOT), key);
        // Both changes at once, so "en_us" resolves by the exact lookup alone.
        LANGUAGE_IDS.put(tag.replace('-', '_').toLowerCase(Locale.ROOT), key);
    }

    /**
     * The id for a tag such as "en-US", "en_US" or "de-de", or null when the tag is unknown.
     */
    public static Integer getLanguageId(String tag)
    {
        // A null tag gives null rather than reaching the map.
        if (tag == null)
            return null;
        // Exact match first; the lowered retry catches spellings such as "EN-US" or "En_Us", which
        // lower to stored keys. A tag that differs in another way, such as "en" alone, still gives
        // null.
        Integer id = LANGUAGE_IDS.get(tag);
        return (id != null) ? id : LANGUAGE_IDS.get(tag.toLowerCase(Locale.ROOT));
    }
}
