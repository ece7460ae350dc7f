/*
 * Checks that TranslationResult.parse turns a JSON array into one result per object, with its
 * detected language and every translation in order. It also checks that parsing stops at a
 * non-object element but keeps the results before it. Text that isn't JSON, and null, both yield
 * an empty list.
 */
package com.melsalio.azure.translationsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Parsing of the Translator response that Translate.translate joins into lines. */
public class TranslationResultTest {

    @Test
    public void parsesDetectedLanguageAndEveryTranslation() {
        List<TranslationResult> results = TranslationResult.parse("[{\"detectedLanguage\":"
                + "{\"language\":\"en\",\"score\":0.5},\"translations\":[{\"text\":\"你好\",\"to\":"
                + "\"zh-Hans\"},{\"text\":\"Bonjour\",\"to\":\"fr\"}]}]");
        assertEquals(1, results.size());
        TranslationResult result = results.get(0);
        assertEquals("en", result.detectedLanguage.language);
        // A zero tolerance works here because 0.5 is exactly representable as a float.
        assertEquals(0.5f, result.detectedLanguage.score, 0f);
        assertEquals(2, result.translations.size());
        assertEquals("你好", result.translations.get(0).text);
        assertEquals("zh-Hans", result.translations.get(0).to);
        assertEquals("Bonjour", result.translations.get(1).text);
        assertEquals("fr", result.translations.get(1).to);
    }

    @Test
    public void badInputKeepsWhatWasParsedBeforeIt() {
        // The second element is not an object: parsing stops there, the first result stays.
        List<TranslationResult> results = TranslationResult.parse("[{\"translations\":[{\"text\":\"a\"}]}, 5]");
        assertEquals(1, results.size());
        // A missing detectedLanguage object leaves the field null, and a translation without "to"
        // leaves its target null.
        assertNull(results.get(0).detectedLanguage);
        assertEquals("a", results.get(0).translations.get(0).text);
        assertNull(results.get(0).translations.get(0).to);

        // Unparseable text gives an empty list rather than an exception.
        assertTrue(TranslationResult.parse("Http Error").isEmpty());
        assertTrue(TranslationResult.parse(null).isEmpty());
    }
}
