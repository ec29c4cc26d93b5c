package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;


import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The lighting screens: main, intensity, customize, custom themes and preset themes. */
public class LightingTest extends AppTest {

    private void openLighting(boolean rtx) {
        connect();
        if (rtx) {
            instrument.set("RHV", "VHVT");
        }
        openSetup("lighting");
        waitForSent("RLDFB");
    }

    private void openCustomize() {
        openLighting(false);
        tap("customize");
        waitForSent("RLDDS");
    }

    private String shown(int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        return (String) list.getAdapter().getItem(list.getFirstVisiblePosition() + 2);
    }

    private void scroll(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.setSelectionFromTop(position, 0);
        idle(50);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(200);
    }

    private List<String> shownColours() {
        return Arrays.asList(shown(R.id.list_view_gauge), shown(R.id.list_view_needle), shown(R.id.list_view_number),
                shown(R.id.list_view_label), shown(R.id.list_view_grid));
    }

    /** Saves the set shown, changes every list, loads the theme: the set and its writes return. */
    private void saveChangeAndLoad(String writes) {
        List<String> saved = shownColours();
        tap("save/load");
        tap("save");
        assertShows("custom theme 1");
        back();

        for (int list : new int[] {R.id.list_view_gauge, R.id.list_view_needle, R.id.list_view_number, R.id.list_view_label, R.id.list_view_grid}) {
            scroll(list, 20);
        }
        assertFalse(saved.equals(shownColours()));

        int count = sentCount();
        tap("save/load");
        tap("load");
        waitForSent(writes.substring(writes.lastIndexOf(' ') + 1), count);
        assertEquals(saved, shownColours());
        List<String> sent = sentSince(count);
        for (String write : writes.split(" ")) {
            assertTrue(write + " in " + sent, sent.contains(write));
        }
    }

    @Test
    public void aSavedThemeLoadsBackInDayMode() {
        openCustomize();
        assertEquals(Arrays.asList("GREEN FLAG", "COOLANT", "NIGHTFALL", "QUENCHED", "KEYLIME"), shownColours());
        saveChangeAndLoad("SLDFC05 SLDNC03 SLDDG12 SLDDL10 SLDDS01");
    }

    @Test
    public void aSavedThemeLoadsBackInNightMode() {
        openCustomize();
        tap("night");
        waitForSent("RLNDS");
        assertEquals(Arrays.asList("TURQUOISE", "SAGE", "AMETHYST", "DENIM JACKET", "KRYPTONITE"), shownColours());
        saveChangeAndLoad("SLNFC07 SLNNC04 SLNDG13 SLNDL11 SLNDS02");
    }

    @Test
    public void aFourthThemeIsRefusedUntilOneIsDeleted() {
        openCustomize();
        tap("save/load");
        tap("save");
        tap("save");
        tap("save");
        assertShows("custom theme 3");

        tap("save");
        assertEquals("There are already three saved themes. Delete one, then press save.", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(find("custom theme 4") == null);

        tap("delete");
        assertTrue(find("custom theme 1") == null);
        tap("save");
        assertShows("custom theme 1");
    }
}
