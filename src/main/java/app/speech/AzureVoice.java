/*
 * Describes a fixed set of speech-synthesis voices as immutable value objects, each holding a
 * language-region tag, a gender and the full voice name string. The public static constants are
 * the catalog: callers choose a voice by referring to one of them and then read its public final
 * fields directly. Nothing is looked up or computed at run time; the class only stores what each
 * constant is built with.
 */
package app.speech;

@SuppressWarnings("unused")
public class AzureVoice {

    /**
     * Only two values exist, and each constant below names one of them explicitly; no code in this
     * class reads or branches on the gender, so it is plain data for whoever selects a voice.
     */
    public enum Gender {
        Male,
        Female
    }

    /**
     * 语言代码
     */
    public final String locale;

    /**
     * 发音人名称(Azure)
     */
    public final String displayName;

    /**
     * 发音人性别
     */
    public final Gender gender;

    /**
     * The parameter order is locale, gender, displayName, which differs from the order the fields
     * are declared in; because locale and displayName are both strings, passing them the wrong way
     * round still compiles, so a new entry should copy the shape of an existing constant. No
     * argument is checked, so null or malformed values are stored as given.
     */
    public AzureVoice(String locale, Gender gender, String displayName) {
        this.locale = locale;
        this.displayName = displayName;
        // The class does not override equals or hashCode, so two instances built with identical
        // arguments are distinct objects; code that compares voices should compare against the
        // shared constants by reference or compare the fields themselves.
        this.gender = gender;
    }

    // region VoiceList
    public static final AzureVoice AR_EG_HODA = new AzureVoice("ar-EG", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ar-EG, Hoda)");
    /**
     * Each display name follows one pattern: a fixed prefix followed, in parentheses, by the same
     * locale tag passed as the first argument and then the voice name. Some voice names end in RUS
     * and some carry a third part after a comma; these are kept verbatim as part of the string, so
     * the whole text must be copied exactly when entries are added.
     */
    public static final AzureVoice AR_SA_NAAYF = new AzureVoice("ar-SA", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ar-SA, Naayf)");
    /**
     * The list runs in alphabetical order of locale tag, with all entries for one locale next to
     * each other, which shows where a new voice belongs.
     */
    public static final AzureVoice BG_BG_IVAN = new AzureVoice("bg-BG", Gender.Male, "Microsoft Server Speech Text to Speech Voice (bg-BG, Ivan)");
    public static final AzureVoice CA_ES_HERENA_RUS = new AzureVoice("ca-ES", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ca-ES, HerenaRUS)");
    public static final AzureVoice CS_CZ_JAKUB = new AzureVoice("cs-CZ", Gender.Male, "Microsoft Server Speech Text to Speech Voice (cs-CZ, Jakub)");
    public static final AzureVoice DA_DK_HELLE_RUS = new AzureVoice("da-DK", Gender.Female, "Microsoft Server Speech Text to Speech Voice (da-DK, HelleRUS)");
    public static final AzureVoice DE_AT_MICHAEL = new AzureVoice("de-AT", Gender.Male, "Microsoft Server Speech Text to Speech Voice (de-AT, Michael)");
    public static final AzureVoice DE_CH_KARSTEN = new AzureVoice("de-CH", Gender.Male, "Microsoft Server Speech Text to Speech Voice (de-CH, Karsten)");
    /**
     * Several locales have more than one voice, as de-DE does in these three entries; Hedda and
     * HeddaRUS share both locale and gender, so only the display name tells them apart, and
     * selecting by locale and gender alone cannot pick between them.
     */
    public static final AzureVoice DE_DE_HEDDA = new AzureVoice("de-DE", Gender.Female, "Microsoft Server Speech Text to Speech Voice (de-DE, Hedda)");
    public static final AzureVoice DE_DE_HEDDA_RUS = new AzureVoice("de-DE", Gender.Female, "Microsoft Server Speech Text to Speech Voice (de-DE, HeddaRUS)");
    public static final AzureVoice DE_DE_STEFAN_APOLLO = new AzureVoice("de-DE", Gender.Male, "Microsoft Server Speech Text to Speech Voice (de-DE, Stefan, Apollo)");
    public static final AzureVoice EL_GR_STEFANOS = new AzureVoice("el-GR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (el-GR, Stefanos)");
    /**
     * Region matters as well as language: en-AU, en-CA, en-GB, en-IE, en-IN and en-US are separate
     * tags, so matching by the language part alone would mix voices from all of them.
     */
    public static final AzureVoice EN_AU_CATHERINE = new AzureVoice("en-AU", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-AU, Catherine)");
    public static final AzureVoice EN_AU_HAYLEY_RUS = new AzureVoice("en-AU", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-AU, HayleyRUS)");
    public static final AzureVoice EN_CA_LINDA = new AzureVoice("en-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-CA, Linda)");
    public static final AzureVoice EN_CA_HEATHER_RUS = new AzureVoice("en-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-CA, HeatherRUS)");
    public static final AzureVoice EN_GB_SUSAN_APOLLO = new AzureVoice("en-GB", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-GB, Susan, Apollo)");
    public static final AzureVoice EN_GB_HAZEL_RUS = new AzureVoice("en-GB", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-GB, HazelRUS)");
    public static final AzureVoice EN_GB_GEORGE_APOLLO = new AzureVoice("en-GB", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-GB, George, Apollo)");
    public static final AzureVoice EN_IE_SEAN = new AzureVoice("en-IE", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-IE, Sean)");
    public static final AzureVoice EN_IN_HEERA_APOLLO = new AzureVoice("en-IN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-IN, Heera, Apollo)");
    public static final AzureVoice EN_IN_PRIYA_RUS = new AzureVoice("en-IN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-IN, PriyaRUS)");
    public static final AzureVoice EN_IN_RAVI_APOLLO = new AzureVoice("en-IN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-IN, Ravi, Apollo)");
    public static final AzureVoice EN_US_ZIRA_RUS = new AzureVoice("en-US", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-US, ZiraRUS)");
    public static final AzureVoice EN_US_JESSA_RUS = new AzureVoice("en-US", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-US, JessaRUS)");
    public static final AzureVoice EN_US_BENJAMIN_RUS = new AzureVoice("en-US", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-US, BenjaminRUS)");
    public static final AzureVoice ES_ES_LAURA_APOLLO = new AzureVoice("es-ES", Gender.Female, "Microsoft Server Speech Text to Speech Voice (es-ES, Laura, Apollo)");
    public static final AzureVoice ES_ES_HELENA_RUS = new AzureVoice("es-ES", Gender.Female, "Microsoft Server Speech Text to Speech Voice (es-ES, HelenaRUS)");
    public static final AzureVoice ES_ES_PABLO_APOLLO = new AzureVoice("es-ES", Gender.Male, "Microsoft Server Speech Text to Speech Voice (es-ES, Pablo, Apollo)");
    public static final AzureVoice ES_MX_HILDA_RUS = new AzureVoice("es-MX", Gender.Female, "Microsoft Server Speech Text to Speech Voice (es-MX, HildaRUS)");
    public static final AzureVoice ES_MX_RAUL_APOLLO = new AzureVoice("es-MX", Gender.Male, "Microsoft Server Speech Text to Speech Voice (es-MX, Raul, Apollo)");
    public static final AzureVoice FI_FI_HEIDI_RUS = new AzureVoice("fi-FI", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fi-FI, HeidiRUS)");
    public static final AzureVoice FR_CA_CAROLINE = new AzureVoice("fr-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-CA, Caroline)");
    public static final AzureVoice FR_CA_HARMONIE_RUS = new AzureVoice("fr-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-CA, HarmonieRUS)");
    public static final AzureVoice FR_CH_GUILLAUME = new AzureVoice("fr-CH", Gender.Male, "Microsoft Server Speech Text to Speech Voice (fr-CH, Guillaume)");
    public static final AzureVoice FR_FR_JULIE_APOLLO = new AzureVoice("fr-FR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-FR, Julie, Apollo)");
    public static final AzureVoice FR_FR_HORTENSE_RUS = new AzureVoice("fr-FR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-FR, HortenseRUS)");
    public static final AzureVoice FR_FR_PAUL_APOLLO = new AzureVoice("fr-FR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (fr-FR, Paul, Apollo)");
    public static final AzureVoice HE_IL_ASAF = new AzureVoice("he-IL", Gender.Male, "Microsoft Server Speech Text to Speech Voice (he-IL, Asaf)");
    public static final AzureVoice HI_IN_KALPANA_APOLLO = new AzureVoice("hi-IN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (hi-IN, Kalpana, Apollo)");
    public static final AzureVoice HI_IN_HEMANT = new AzureVoice("hi-IN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (hi-IN, Hemant)");
    public static final AzureVoice HR_HR_MATEJ = new AzureVoice("hr-HR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (hr-HR, Matej)");
    public static final AzureVoice HU_HU_SZABOLCS = new AzureVoice("hu-HU", Gender.Male, "Microsoft Server Speech Text to Speech Voice (hu-HU, Szabolcs)");
    public static final AzureVoice ID_ID_ANDIKA = new AzureVoice("id-ID", Gender.Male, "Microsoft Server Speech Text to Speech Voice (id-ID, Andika)");
    public static final AzureVoice IT_IT_COSIMO_APOLLO = new AzureVoice("it-IT", Gender.Male, "Microsoft Server Speech Text to Speech Voice (it-IT, Cosimo, Apollo)");
    /**
     * ja-JP has five entries, more than any other locale in the list, so code that expects one
     * voice per locale will find several here.
     */
    public static final AzureVoice JA_JP_AYUMI_APOLLO = new AzureVoice("ja-JP", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ja-JP, Ayumi, Apollo)");
    public static final AzureVoice JA_JP_ICHIRO_APOLLO = new AzureVoice("ja-JP", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ja-JP, Ichiro, Apollo)");
    public static final AzureVoice JA_JP_HARUKA_RUS = new AzureVoice("ja-JP", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ja-JP, HarukaRUS)");
    public static final AzureVoice JA_JP_LUCIA_RUS = new AzureVoice("ja-JP", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ja-JP, LuciaRUS)");
    public static final AzureVoice JA_JP_EKATERINA_RUS = new AzureVoice("ja-JP", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ja-JP, EkaterinaRUS)");
    public static final AzureVoice KO_KR_HEAMI_RUS = new AzureVoice("ko-KR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ko-KR, HeamiRUS)");
    public static final AzureVoice MS_MY_RIZWAN = new AzureVoice("ms-MY", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ms-MY, Rizwan)");
    public static final AzureVoice NB_NO_HULDA_RUS = new AzureVoice("nb-NO", Gender.Female, "Microsoft Server Speech Text to Speech Voice (nb-NO, HuldaRUS)");
    public static final AzureVoice NL_NL_HANNA_RUS = new AzureVoice("nl-NL", Gender.Female, "Microsoft Server Speech Text to Speech Voice (nl-NL, HannaRUS)");
    public static final AzureVoice PL_PL_PAULINA_RUS = new AzureVoice("pl-PL", Gender.Female, "Microsoft Server Speech Text to Speech Voice (pl-PL, PaulinaRUS)");
    public static final AzureVoice PT_BR_HELOISA_RUS = new AzureVoice("pt-BR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (pt-BR, HeloisaRUS)");
    public static final AzureVoice PT_BR_DANIEL_APOLLO = new AzureVoice("pt-BR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (pt-BR, Daniel, Apollo)");
    public static final AzureVoice PT_PT_HELIA_RUS = new AzureVoice("pt-PT", Gender.Female, "Microsoft Server Speech Text to Speech Voice (pt-PT, HeliaRUS)");
    public static final AzureVoice RO_RO_ANDREI = new AzureVoice("ro-RO", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ro-RO, Andrei)");
    public static final AzureVoice RU_RU_IRINA_APOLLO = new AzureVoice("ru-RU", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ru-RU, Irina, Apollo)");
    public static final AzureVoice RU_RU_PAVEL_APOLLO = new AzureVoice("ru-RU", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ru-RU, Pavel, Apollo)");
    public static final AzureVoice SK_SK_FILIP = new AzureVoice("sk-SK", Gender.Male, "Microsoft Server Speech Text to Speech Voice (sk-SK, Filip)");
    public static final AzureVoice SL_SI_LADO = new AzureVoice("sl-SI", Gender.Male, "Microsoft Server Speech Text to Speech Voice (sl-SI, Lado)");
    public static final AzureVoice SV_SE_HEDVIG_RUS = new AzureVoice("sv-SE", Gender.Female, "Microsoft Server Speech Text to Speech Voice (sv-SE, HedvigRUS)");
    public static final AzureVoice TA_IN_VALLUVAR = new AzureVoice("ta-IN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ta-IN, Valluvar)");
    public static final AzureVoice TH_TH_PATTARA = new AzureVoice("th-TH", Gender.Male, "Microsoft Server Speech Text to Speech Voice (th-TH, Pattara)");
    public static final AzureVoice TR_TR_SEDA_RUS = new AzureVoice("tr-TR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (tr-TR, SedaRUS)");
    public static final AzureVoice VI_VN_AN = new AzureVoice("vi-VN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (vi-VN, An)");
    /**
     * Chinese voices are split across zh-CN, zh-HK and zh-TW, each with its own locale tag; a
     * caller that picks by locale must supply the full tag including the region to reach the right
     * group.
     */
    public static final AzureVoice ZH_CN_HUIHUI_RUS = new AzureVoice("zh-CN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-CN, HuihuiRUS)");
    public static final AzureVoice ZH_CN_YAOYAO_APOLLO = new AzureVoice("zh-CN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-CN, Yaoyao, Apollo)");
    public static final AzureVoice ZH_CN_KANGKANG_APOLLO = new AzureVoice("zh-CN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (zh-CN, Kangkang, Apollo)");
    /**
     * Both of these use the base name Tracy; their constant names and display strings differ only
     * in the suffix, so the suffix is part of what identifies the voice and must not be trimmed.
     */
    public static final AzureVoice ZH_HK_TRACY_APOLLO = new AzureVoice("zh-HK", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-HK, Tracy, Apollo)");
    public static final AzureVoice ZH_HK_TRACY_RUS = new AzureVoice("zh-HK", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-HK, TracyRUS)");
    public static final AzureVoice ZH_HK_DANNY_APOLLO = new AzureVoice("zh-HK", Gender.Male, "Microsoft Server Speech Text to Speech Voice (zh-HK, Danny, Apollo)");
    public static final AzureVoice ZH_TW_YATING_APOLLO = new AzureVoice("zh-TW", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-TW, Yating, Apollo)");
    public static final AzureVoice ZH_TW_HANHAN_RUS = new AzureVoice("zh-TW", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-TW, HanHanRUS)");
    /**
     * Each constant is created once when the class is initialized, so every reference to it
     * anywhere in the program shares the same instance.
     */
    public static final AzureVoice ZH_TW_ZHIWEI_APOLLO = new AzureVoice("zh-TW", Gender.Male, "Microsoft Server Speech Text to Speech Voice (zh-TW, Zhiwei, Apollo)");

    // endregion
}
