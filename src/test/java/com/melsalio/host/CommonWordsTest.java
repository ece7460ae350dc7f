package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The common words from the main screen's star buttons: the text row's star saves the typed text
 * and shows the list; the voice row's star opens the list in a popup, where a word is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonWordsTest {

    /**
     * Reads the adapter, not the child views, so every word counts, laid out or not.
     */
    private static List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add((String) list.getAdapter().getItem(i));
        }
        return words;
    }

    private static void save(Activity main, String word) {
        ((EditText) main.findViewById(R.id.id_text_input_edit_text)).setText(word);
        main.findViewById(R.id.id_text_input_star_button).performClick();
        AppStart.run(300);
    }

    private static ListView openPopup(Activity main) {
        main.findViewById(R.id.id_voice_input_star_button).performClick();
        // The popup's content view is the list itself.
        AppStart.run(500);
        return (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void wordsAreAddedDeletedAndPickedInTheTextInputLanguage() throws Exception {
        Activity main = AppStart.launch();
        // Text is typed in French; a speech translation pair makes the voice row available.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("key_text_input_language", "6")
                .putString("key_speech_translation_language", "1").commit();
        ListView shown = main.findViewById(R.id.common_words_view);
        EditText text = main.findViewById(R.id.id_text_input_edit_text);
        save(main, "à demain");
        // A newly saved word is listed first.
        assertEquals("à demain", words(shown).get(0));
        // deleted at once, before the list is loaded again, though typing refilters it while
        // the dialog is open
        String other = words(shown).get(1);
        // Asks to delete row 0, "à demain".
        shown.getOnItemLongClickListener().onItemLongClick(shown, null, 0, 0);
        text.setText(other);
        // Confirming deletes the long-clicked word, not what row 0 shows after the list is
        // refiltered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(300);
        assertTrue(words(shown).contains(other));
        text.setText("");
        // Waits up to 10 s for the unfiltered list, which holds "Merci", to load again.
        for (int i = 0; i < 100 && !words(shown).contains("Merci"); i++) {
            AppStart.run(100);
        }
        assertFalse(words(shown).contains("à demain"));
        save(main, "bonne nuit");

        // Switches to the voice row, whose popup lists the words of the text input language.
        main.findViewById(R.id.id_text_input_voice_button).performClick();
        AppStart.run(1000);
        ListView popup = openPopup(main);
        List<String> listed = words(popup);
        assertEquals("bonne nuit", listed.get(0));
        // The saved word plus the four built-in words, and not the deleted one.
        assertEquals(new HashSet<>(Arrays.asList("bonne nuit", "Bonjour", "Merci", "Oui", "Non")), new HashSet<>(listed));
        // Picking a word sends it, and it ranks with the most used from then on.
        popup.performItemClick(null, listed.indexOf("Bonjour"), 0);
        for (int i = 0; i < 100 && !AppStart.texts(main.findViewById(R.id.recognised_result_view)).contains("Bonjour"); i++) {
            AppStart.run(100);
        }
        assertTrue(AppStart.texts(main.findViewById(R.id.recognised_result_view)).contains("Bonjour"));
        // One pick is enough to rank it in the top two.
        assertTrue(words(openPopup(main)).subList(0, 2).contains("Bonjour"));
    }
}
