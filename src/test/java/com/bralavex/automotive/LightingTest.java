/*
 * Tests of the lighting screens reached from setup: main, intensity, customize (with and without
 * bars), saved custom themes and preset themes. Helpers open the screens and wait for a known read
 * before each test goes on. Colour lists are read through the third visible row and moved by
 * setting the selection, then delivering an idle scroll state to the list's own listener. Each
 * write is checked as a message the instrument received, usually counted from a sentCount() taken
 * just before the action.
 */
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

    /**
     * When rtx is true, RHV is answered with VHVT before lighting opens. Either way, the helper
     * waits for RLDFB so the screen's reads are under way.
     */
    private void openLighting(boolean rtx) {
        connect();
        if (rtx) {
            instrument.set("RHV", "VHVT");
        }
        openSetup("lighting");
        waitForSent("RLDFB");
    }

    /**
     * Customize is always opened from day mode. The wait for RLDDS must pass before the tests read
     * the lists.
     */
    private void openCustomize() {
        openLighting(false);
        tap("customize");
        waitForSent("RLDDS");
    }

    /**
     * Returns the adapter item two rows below the first visible one. After scroll(list, 20) puts
     * row 20 at the top, this is item 22.
     */
    private String shown(int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        return (String) list.getAdapter().getItem(list.getFirstVisiblePosition() + 2);
    }

    /**
     * setSelectionFromTop moves the list without a scroll gesture, so the idle state is delivered
     * by hand to the list's own OnScrollListener. The short idle before it lets the selection
     * settle, and the longer idle after it lets the app handle the new row.
     */
    private void scroll(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.setSelectionFromTop(position, 0);
        idle(50);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(200);
    }

    /**
     * The order is fixed, so a saved and a reloaded set compare element by element with
     * List.equals.
     */
    private List<String> shownColours() {
        return Arrays.asList(shown(R.id.list_view_gauge), shown(R.id.list_view_needle), shown(R.id.list_view_number),
                shown(R.id.list_view_label), shown(R.id.list_view_grid));
    }

    /** Saves the set shown, changes every list, loads the theme: the set and its writes return. */
    private void saveChangeAndLoad(String writes) {
        // The five shown colours are kept before saving. Saving then has to produce the first
        // theme name, "custom theme 1".
        List<String> saved = shownColours();
        tap("save/load");
        tap("save");
        assertShows("custom theme 1");
        back();

        // Moving every list to row 20 must change at least one shown colour, otherwise the reload
        // below would prove nothing.
        for (int list : new int[] {R.id.list_view_gauge, R.id.list_view_needle, R.id.list_view_number, R.id.list_view_label, R.id.list_view_grid}) {
            scroll(list, 20);
        }
        assertFalse(saved.equals(shownColours()));

        int count = sentCount();
        tap("save/load");
        tap("load");
        // Only the last write is waited for. For "SLDFC05 SLDNC03 SLDDG12 SLDDL10 SLDDS01" that is
        // SLDDS01, taken after the final space. Every token is then checked in sentSince(count).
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
        // These are the day colours the instrument's canned replies produce, and their writes
        // follow in saveChangeAndLoad.
        assertEquals(Arrays.asList("GREEN FLAG", "COOLANT", "NIGHTFALL", "QUENCHED", "KEYLIME"), shownColours());
        saveChangeAndLoad("SLDFC05 SLDNC03 SLDDG12 SLDDL10 SLDDS01");
    }

    @Test
    public void aSavedThemeLoadsBackInNightMode() {
        openCustomize();
        // Switching to night must read the night set, ending with RLNDS, before the lists are
        // compared.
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
        // Three saves in a row take the names 1 to 3.
        assertShows("custom theme 3");

        // A fourth save must be refused with a dialog, and no fourth name may appear.
        tap("save");
        assertEquals("There are already three saved themes. Delete one, then press save.", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(find("custom theme 4") == null);

        // Delete must remove "custom theme 1", and the next save reuses that name.
        tap("delete");
        assertTrue(find("custom theme 1") == null);
        tap("save");
        assertShows("custom theme 1");
    }

    /**
     * find returns the label inside the multi-state toggle, so its parent is the ToggleButton
     * whose getValue gives the selected position.
     */
    private int toggleValue(String position) {
        return ((org.honorato.multistatetogglebutton.ToggleButton) find(position).getParent()).getValue();
    }

    @Test
    public void lightingMainReadsDayNightAndNeedleTheme() {
        connect();
        // The replies are set before the screen opens so its first reads get them. The idle(300)
        // after the wait lets the rows take the values.
        instrument.set("RLDFB", "VLDFB00");
        instrument.set("RLNDB", "VLNDB09");
        instrument.set("RLPO", "VLPOO");
        instrument.set("RHV", "VHVT");
        openSetup("lighting");
        waitForSent("RLDFB");
        idle(300);

        // With VLDFB00 the day toggle must sit at position 1, and with VLPOO the needle toggle at
        // position 2.
        assertEquals(1, toggleValue("off"));
        assertEquals(9, inRow("night light", android.widget.SeekBar.class).getProgress());
        assertEquals(2, toggleValue("orange"));
    }

    @Test
    public void lightingMainRowsSendTheirSettings() {
        openLighting(true);

        // Every wait counts from the same start, so each write only has to appear somewhere after
        // the first action.
        int count = sentCount();
        toggle("day light", "off");
        waitForSent("SLDABF", count);
        toggle("day light", "on");
        waitForSent("SLDABN", count);
        slide("night light", 20);
        waitForSent("SLNAB20", count);
        tap("white");
        waitForSent("SLPOF", count);
        tap("orange");
        waitForSent("SLPOO", count);
        tap("auto");
        waitForSent("SLPOA", count);
    }

    @Test
    public void lightingFactoryResetWritesTheDefaultsAndReadsAgain() {
        openLighting(true);

        int count = sentCount();
        tap("factory settings");
        assertEquals("Do you really want to reset?", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitForSent("SLPOA", count);
        // After OK, entries 1 to 4 since count must be exactly these defaults in this order. Entry
        // 0 is not checked, and RLNFB must follow as the reads start again.
        assertEquals(Arrays.asList("SLDABF", "SLNAB15", "SLPB00", "SLPOA"), sentSince(count).subList(1, 5));
        waitForSent("RLNFB", count);
    }

    @Test
    public void aCancelledFactoryResetLeavesTheReadsGoing() {
        openLighting(true);

        tap("factory settings");
        dialogMessage();
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        // After Cancel, the VLNFB15 reply must still move the read chain on to RLNDB.
        int count = sentCount();
        instrument.transmit("*VLNFB15\r\n");
        waitForSent("RLNDB", count);
    }

    @Test
    public void customizeOpensTheBarsScreenOnlyWithBarGauges() {
        openLighting(true);
        tap("customize");
        assertEquals("LightingCustomFragment", activity.getActiveFragment().getScreenId());
        back();

        // After this reply, lighting is reopened from the setup menu so its reads see the new
        // value. Once they have run, customize must open the bars screen.
        instrument.set("RLDBC", "VLDBC05");
        back();
        tap("lighting");
        // The start index is one below sentCount(), so an RLDFB that is already the latest message
        // still satisfies the wait.
        waitForSent("RLDFB", sentCount() - 1);
        idle(300);
        tap("customize");
        assertEquals("LightingCustomWithBarsFragment", activity.getActiveFragment().getScreenId());
    }

    @Test
    public void intensitySlidersFollowTheChainAndSendTheirLevels() {
        connect();
        instrument.set("RLDDB", "VLDDB22");
        openSetup("lighting");
        waitForSent("RLDFB");
        tap("intensity");
        waitForSent("RLNNB");
        idle(300);
        // VLDDB22 shows as progress 21, and sliding to 10 sends SLDDB11. The slider is one below
        // the sent level.
        assertEquals(21, inRow("display", android.widget.SeekBar.class).getProgress());

        int count = sentCount();
        slide("display", 10);
        waitForSent("SLDDB11", count);
        inRow("display", android.widget.CheckBox.class).performClick();
        // The first click on the row's checkbox expects SLDDB31, and the second expects SLDDB30.
        waitForSent("SLDDB31", count);
        inRow("display", android.widget.CheckBox.class).performClick();
        waitForSent("SLDDB30", count);
    }

    @Test
    public void customizePreviewsRereadsAndSavesBothSets() {
        openCustomize();

        int count = sentCount();
        // Scrolling the gauge list to row 3 must send DLDFC03 at once, before any save.
        scroll(R.id.list_view_gauge, 3);
        waitForSent("DLDFC03", count);
        tap("day");
        waitForSent("RLDFC", count);
        waitForSent("RLDDS", count);
        count = sentCount();
        // Both "day" and "both" must re-read the set from RLDFC through RLDDS.
        tap("both");
        waitForSent("RLDFC", count);
        waitForSent("RLDDS", count);

        count = sentCount();
        tap("save");
        waitForSent("SLNDS01", count);
        List<String> writes = new java.util.ArrayList<>();
        // Only SL writes are kept, so reads and previews interleaved with them do not affect the
        // comparison. In "both" mode the day values are written twice, first as SLD and then as
        // SLN.
        for (String sent : sentSince(count)) {
            if (sent.startsWith("SL")) {
                writes.add(sent);
            }
        }
        assertEquals(Arrays.asList("SLDFC05", "SLDNC03", "SLDDG12", "SLDDL10", "SLDDS01",
                "SLNFC05", "SLNNC03", "SLNDG12", "SLNDL10", "SLNDS01"), writes);
        assertShows("Saved");
    }

    @Test
    public void customizeWithBarsReadsAndSavesTheBarColours() {
        connect();
        instrument.set("RHV", "VHVT");
        instrument.set("RLDBC", "VLDBC05");
        openSetup("lighting");
        waitForSent("RLDFB");
        idle(300);
        tap("customize");
        waitForSent("RLDDS");

        int count = sentCount();
        tap("save");
        waitForSent("SLDBW20", count);
        List<String> sent = sentSince(count);
        // With VLDBC05 read, the bars screen saves the five colour writes followed by SLDBC05 and
        // SLDBW20.
        assertEquals(Arrays.asList("SLDFC05", "SLDNC03", "SLDDG12", "SLDDL10", "SLDDS01", "SLDBC05", "SLDBW20"),
                sent.subList(0, 7));
        assertShows("Saved");
    }

    @Test
    public void themeShowsThePresetsAndSavesOnlyOnSave() {
        openLighting(false);
        tap("theme");
        waitForSent("RLPN");
        // Day shows preset 03 and night shows 05, both from the canned replies.
        assertEquals("03", valueOf("preset"));

        tap("night");
        assertEquals("05", valueOf("preset"));
        int count = sentCount();
        pick("preset", "07");
        tap("save");
        waitForSent("SLPN07", count);

        back();
        tap("theme");
        // The wait starts at count + 1.
        waitForSent("RLPN", count + 1);
        tap("night");
        assertEquals("07", valueOf("preset"));
        pick("preset", "09");
        back();
        idle(300);
        // 07 was saved and shows again. Picking 09 and leaving with back must never send SLPN09,
        // because only save writes the preset.
        assertFalse(sentSince(count).contains("SLPN09"));
    }
}
