/*
 * Boots the Noel MIDlet in a headless MicroEmulator for each test and finds its game-loop thread
 * from the stack traces. It then drives the canvas three ways: through pointer callbacks, through
 * key state recorded with GameCanvasKeyAccess, and through reflection on private fields and
 * methods. Changes to a running game are made inside between(), which holds the canvas monitor
 * while the loop is parked in getKeyStates(), so the writes land between frames. Some tests call
 * inicio() and colisiones() directly and so avoid the loop's timing. The "noel" record store is
 * read and written directly to check saved scores, and end() taps Salir after every test until the
 * game thread dies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator does (Headless, no display, --rms memory), one fresh
 * MIDlet per test, and drives it through the canvas's pointer callbacks and key state.
 */
public class NoelTest {

    /**
     * Seven name:time entries of the form AAAAAAAA:999.00. A new best time followed by these seven
     * makes eight entries, which matches the eight slots read back as record[1] to record[8].
     */
    private static final String DEFAULTS = "AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;"
            + "AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;";

    private Noel noel;
    private Noel.ExampleGameCanvas c;
    /**
     * Found by start(); stays null if start() fails before the scan, and end() then does nothing.
     */
    private Thread game;
    /**
     * Canvas size, read once the canvas is shown; every tap position is derived from it.
     */
    private int w;
    private int h;

    private void start(int width, int height) throws Exception {
        // Loading the application through the system class loader lets the cast to Noel and the
        // reflective reads share the test's classes.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "" + width, "" + height, "Noel"});
        noel = (Noel) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> noel.getDisplay().getCurrent() != null);
        c = (Noel.ExampleGameCanvas) noel.getDisplay().getCurrent();
        w = c.getWidth();
        h = c.getHeight();
        // Waiting for the menu flag means the canvas loop is already running before the thread
        // scan below.
        waitFor(() -> noel.waitfor_menu);
        // Any thread whose stack contains ExampleGameCanvas.run is a candidate. When a thread from
        // an earlier test is still alive, the highest id, which is the newest thread, wins.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("Noel$ExampleGameCanvas") && e.getMethodName().equals("run")
                        && (game == null || game.getId() < t.getKey().getId())) {
                    game = t.getKey();
                }
            }
        }
    }

    private void start() throws Exception {
        start(240, 320);
    }

    /** Leaves whatever screen the game thread is on and taps Salir, so that no thread spins on. */
    @After
    public void end() throws Exception {
        // Runs at most 100 rounds, each with a join of up to 100 ms. Each round stops the canvas
        // and clears name entry, which would otherwise take the tap, then taps the bar at index 7.
        for (int i = 0; i < 100 && game != null && game.isAlive(); i++) {
            c.stop();
            c.input_nombre = false;
            tap(w / 2, bar(7));
            game.join(100);
        }
    }

    /**
     * Polls every 5 ms and fails with "timed out" after 10 s; exceptions thrown by done propagate
     * to the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks from the runtime class up through its superclasses and rethrows
        // NoSuchFieldException only once a class with no superclass has been tried.
        for (Class<?> k = o.getClass();; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (k.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    /**
     * Unboxes the value, so a field that does not hold an Integer throws ClassCastException.
     */
    private int num(String name) throws Exception {
        return (Integer) get(c, name);
    }

    /**
     * The tests index the board from 1 to size(); with size 4, p[4][4] exists and p[5][1] is null.
     */
    private Noel.pantalla[][] board() throws Exception {
        return (Noel.pantalla[][]) get(c, "p");
    }

    private Sprite sprite(String name) throws Exception {
        return (Sprite) get(c, name);
    }

    /**
     * Both events run on the test thread, not on the game thread.
     */
    private void tap(int x, int y) {
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
    }

    private int bar(int n) {
        // Bars are h * factor_menu tall, so n + 0.5 gives the middle of bar n. For example, with h
        // = 320 and a factor of 0.1, bar(1) is 48.
        return (int) (h * noel.factor_menu * (n + 0.5));
    }

    /** Taps a menu bar whose option comes back to the menu. */
    private void menu(int n) throws Exception {
        tap(w / 2, bar(n));
        waitFor(() -> noel.waitfor_menu);
    }

    /** Jugar, then a tap past the instructions. */
    private void play() throws Exception {
        // Bar 1 is Jugar, and a tap in the centre dismisses the instructions. The two empty
        // between() calls make sure the loop has come round to getKeyStates twice after that tap.
        tap(w / 2, bar(1));
        waitFor(() -> c.instrucciones);
        tap(w / 2, h / 2);
        between(() -> { });
        between(() -> { });
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so the reflective helpers can run inside
     * between().
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs step between two frames of the game loop, which stops for the canvas's lock in
     * getKeyStates() while the test holds it.
     */
    private void between(Step step) throws Exception {
        // The test takes the canvas monitor first. A game thread then found BLOCKED in
        // getKeyStates is stopped at a known point in its frame.
        synchronized (c) {
            waitFor(this::held);
            step.run();
        }
        // Waiting for the block to clear keeps a following between() from mistaking the same stall
        // for the next frame.
        waitFor(() -> !held());
    }

    private boolean held() {
        StackTraceElement[] at = game.getStackTrace();
        // Both checks are needed: a thread blocked anywhere else is not between frames.
        return game.getState() == Thread.State.BLOCKED && at.length > 0 && at[0].getMethodName().equals("getKeyStates");
    }

    private void show(int i, int j) throws Exception {
        set(c, "px", i);
        set(c, "py", j);
        // After px and py are set, the private cambia_pantalla loads screen (i, j). The wall test
        // checks that sprarbol then sits at that screen's tree position.
        Method m = c.getClass().getDeclaredMethod("cambia_pantalla");
        m.setAccessible(true);
        m.invoke(c);
    }

    /**
     * Sets the logical coordinates and the sprite together; placeOn moves only the sprite.
     */
    private void moveTo(int x, int y) throws Exception {
        set(c, "currentX", x);
        set(c, "currentY", y);
        sprite("sprite").setPosition(x, y);
    }

    private int size() throws Exception {
        // The board side. Level 3 gives 4, that is level + 1.
        return (Integer) get(noel, "maxpx");
    }

    /** Goes to the screen that shows the tree (or the scroll) and stands on it. */
    private void goTo(boolean tree) throws Exception {
        // Scans row by row from (1, 1), picks the first screen where the object is visible, and
        // stands 10 px inside its top-left corner.
        Noel.pantalla[][] p = board();
        for (int i = 1; i <= size(); i++) {
            for (int j = 1; j <= size(); j++) {
                Noel.coor o = tree ? p[i][j].arbol : p[i][j].pergamino;
                if (o.visible) {
                    show(i, j);
                    moveTo(o.x + 10, o.y + 10);
                    return;
                }
            }
        }
        fail("not on the board");
    }

    /** Puts the player where, of all that colisiones() tests, it touches only target (or nothing). */
    private boolean placeOn(Sprite target) throws Exception {
        // Collects what colisiones() checks on this screen: the ghost, the tree, the scroll, and
        // only the first n_c, n_v and n_a pool sprites, which are the slots this screen uses.
        Noel.pantalla s = board()[num("px")][num("py")];
        List<Sprite> all = new ArrayList<>(Arrays.asList(sprite("sprfantasma"), sprite("sprarbol"), sprite("sprpergamino")));
        all.addAll(Arrays.asList(c.sprcomida).subList(0, s.n_c));
        all.addAll(Arrays.asList(c.sprveneno).subList(0, s.n_v));
        all.addAll(Arrays.asList(c.spradornos).subList(0, s.n_a));
        Sprite me = sprite("sprite");
        // Sweeps in 4 px steps, starting off screen so that spots partly outside count. Collisions
        // are tested pixel by pixel. On false, the sprite is left at the last spot tried.
        for (int y = -40; y < h; y += 4) {
            for (int x = -30; x < w; x += 4) {
                me.setPosition(x, y);
                // A non-null target must be touched; a null target asks for a spot that touches
                // nothing.
                boolean alone = target == null || target.collidesWith(me, true);
                for (int k = 0; k < all.size() && alone; k++) {
                    // The target itself is skipped, so it is the only sprite allowed to touch.
                    alone = all.get(k) == target || !all.get(k).collidesWith(me, true);
                }
                if (alone) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stands on the first of pool's n sprites, from index from, that can be touched alone. */
    private int standOn(Sprite[] pool, int n, int from) throws Exception {
        // Returns the index used, so a second call from k + 1 lands on a different sprite.
        for (int k = from; k < n; k++) {
            if (placeOn(pool[k])) {
                return k;
            }
        }
        throw new AssertionError("none to stand on");
    }

    /** One colisiones() within the current second, so that time drains nothing. */
    private void frame() throws Exception {
        set(c, "h1", System.currentTimeMillis());
        // Because h1 was just set to the current time, this call sees no full second gone.
        // energyRules relies on that to count only the collision effects.
        c.colisiones();
    }

    private int[] screen() throws Exception {
        // Copies the offscreen buffer's w * h pixels, using a scanline stride of w.
        int[] rgb = new int[w * h];
        ((Image) get(c, "offscreenBuffer")).getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    private String store() throws Exception {
        // Opens the store, creating it if absent, and returns record 1 as text, or null when the
        // store is empty. RMS record ids start at 1.
        RecordStore rs = RecordStore.openRecordStore("noel", true);
        String s = rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
        rs.closeRecordStore();
        return s;
    }

    private void save(String records) throws Exception {
        // On an empty store, the added record gets id 1, which is the one store() and lee_fichero
        // read.
        RecordStore rs = RecordStore.openRecordStore("noel", true);
        rs.addRecord(records.getBytes(), 0, records.length());
        rs.closeRecordStore();
    }

    @Test
    public void startsOnTheMenu() throws Exception {
        start();
        assertArrayEquals(new String[] {"NOEL by Abetolab", "Jugar", "Nivel 1 (2x2)", "Musica OFF", "Efectos sonoros OFF",
            "Instrucciones", "Puntuaciones", "Salir"}, Arrays.copyOf(c.Tmenu, 8));
        // The emulator calls startApp again when it resumes the MIDlet after a pause.
        noel.pauseApp();
        noel.startApp();
        // The same canvas object is still shown after the resume.
        assertSame(c, noel.getDisplay().getCurrent());
    }

    @Test
    public void levelCyclesOneToEightAndSizesTheBoard() throws Exception {
        start();
        // Eight taps from level 1 show levels 2 to 8 and then 1 again; level L is shown as
        // (L+1)x(L+1).
        for (int n = 2; n <= 9; n++) {
            menu(2);
            int level = n == 9 ? 1 : n;
            assertEquals("Nivel " + level + " (" + (level + 1) + "x" + (level + 1) + ")", c.Tmenu[2]);
        }
        // Two more taps reach level 3, so the board is 4 by 4.
        menu(2);
        menu(2);
        play();
        assertEquals(4, size());
        assertNotNull(board()[4][4]);
        assertNull(board()[5][1]);
    }

    @Test
    public void musicSwitchesFromTheMenuAndFromTheNoteIcon() throws Exception {
        start();
        Player tune = (Player) get(noel, "player");
        menu(3);
        waitFor(() -> "Musica ON".equals(c.Tmenu[3]));
        assertEquals(Player.STARTED, tune.getState());
        menu(3);
        waitFor(() -> "Musica OFF".equals(c.Tmenu[3]));
        assertNotEquals(Player.STARTED, tune.getState());
        play();
        // The note icon at (w - 15, 5) switches only the tune; playefectos stays true across both
        // taps.
        tap(w - 15, 5);
        assertEquals(Player.STARTED, tune.getState());
        assertEquals(true, get(noel, "playefectos"));
        tap(w - 15, 5);
        assertNotEquals(Player.STARTED, tune.getState());
        assertEquals(true, get(noel, "playefectos"));
    }

    @Test
    public void effectsSwitchOnAndOff() throws Exception {
        start();
        menu(4);
        waitFor(() -> "Efectos sonoros ON".equals(c.Tmenu[4]));
        assertEquals(true, get(noel, "playefectos"));
        menu(4);
        waitFor(() -> "Efectos sonoros OFF".equals(c.Tmenu[4]));
        assertEquals(false, get(noel, "playefectos"));
    }

    @Test
    public void instructionsShowSevenPagesOneATapThenTheMenu() throws Exception {
        start();
        // Bar 5 opens the instructions. Each page's pixels must differ from the last page's; for
        // page 1, Arrays.equals(null, shown) is false.
        tap(w / 2, bar(5));
        int[] last = null;
        for (int page = 1; page <= 7; page++) {
            waitFor(() -> noel.waitfor_manual);
            assertEquals(page, c.pag_man);
            int[] shown = screen();
            assertFalse("page " + page + " shown twice", Arrays.equals(last, shown));
            last = shown;
            tap(w / 2, h / 2);
        }
        // After the seventh tap the manual flag clears and the menu returns.
        waitFor(() -> noel.waitfor_menu);
        assertFalse(c.manual);
    }

    @Test
    public void scoresShowTheStoreOrTheDefaults() throws Exception {
        start();
        // With an empty store, all eight slots show the defaults.
        tap(w / 2, bar(6));
        waitFor(() -> c.scores);
        for (int i = 1; i <= 8; i++) {
            assertEquals("AAAAAAAA", noel.record[i].nombre);
            assertEquals("999.00", noel.record[i].tiempo);
        }
        // Tapping bar 6 again leaves the scores and returns to the menu.
        menu(6);
        assertFalse(c.scores);
        // Eight entries in total, so the added name lands in slot 8.
        save(DEFAULTS + "PAPANOEL:123.45;");
        c.lee_fichero();
        tap(w / 2, bar(6));
        waitFor(() -> c.scores);
        assertEquals("AAAAAAAA", noel.record[7].nombre);
        assertEquals("PAPANOEL", noel.record[8].nombre);
        assertEquals("123.45", noel.record[8].tiempo);
    }

    @Test
    public void playShowsTheInstructionsThenTheBoardAndTouchWalks() throws Exception {
        start();
        tap(w / 2, bar(1));
        waitFor(() -> c.instrucciones);
        assertTrue((Boolean) get(c, "isPlay"));
        tap(w / 2, h / 2);
        assertFalse(c.instrucciones);
        int[] from = new int[2];
        // The walk step, in pixels.
        int paso = num("paso");
        between(() -> {
            // A clear spot with room to walk right, then a touch far to the right on the same row.
            for (int y = 60; from[0] == 0; y += 8) {
                for (int x = 40; x < w / 2 && from[0] == 0; x += 8) {
                    // The start spot and the next two steps to the right must all be free.
                    if (c.ok(x, y) && c.ok(x + paso, y) && c.ok(x + 2 * paso, y)) {
                        moveTo(x, y);
                        from[0] = x;
                        from[1] = y;
                    }
                }
            }
            // Pressing inside the lock means the walk starts on the next frame.
            c.pointerPressed(w - 40, from[1] + 16);
        });
        waitFor(() -> num("currentX") != from[0]);
        c.pointerReleased(w - 40, from[1] + 16);
        // X moves only in whole steps and only to the right; Y stays put.
        assertEquals(0, (num("currentX") - from[0]) % paso);
        assertTrue(num("currentX") > from[0]);
        assertEquals(from[1], num("currentY"));
    }

    @Test
    public void theScrollUnlocksTheMapThatATapShowsAndTheNextHides() throws Exception {
        start();
        play();
        // The map may already be held; otherwise standing on the scroll lets the next frame pick
        // it up.
        if (!c.tiene_mapa) {
            between(() -> goTo(false));
        }
        waitFor(() -> c.tiene_mapa);
        Sprite map = sprite("sprmapa");
        // A tap inside the map icon shows the map; after two frames, a tap in the centre hides it.
        tap(map.getX() + 5, map.getY() + 5);
        assertTrue(c.ver_mapa);
        between(() -> { });
        between(() -> { });
        tap(w / 2, h / 2);
        assertFalse(c.ver_mapa);
    }

    /** Six ornaments hang already; the player carries the seventh onto the tree. */
    private void win(boolean visitedAll) throws Exception {
        // Inside the lock, six ornaments are set as placed, the player carries ornament frame 0
        // (tiene_adorno of -1 means none), and the player stands on the tree. visitedAll marks
        // every screen visited.
        between(() -> {
            c.adornoscolocados = 6;
            c.tiene_adorno = 0;
            goTo(true);
            for (int i = 1; i <= size(); i++) {
                for (int j = 1; j <= size(); j++) {
                    board()[i][j].visitado |= visitedAll;
                }
            }
        });
        waitFor(() -> c.victoria);
    }

    @Test
    public void aNewRecordAsksForANameAndSavesIt() throws Exception {
        start();
        play();
        win(true);
        waitFor(() -> (Boolean) get(c, "hayrecord"));
        tap(w / 2, h / 2);
        // The letter grid is ready once sprletras[8] is loaded.
        waitFor(() -> c.input_nombre && noel.sprletras[8] != null);
        // The letter columns are w / 10 wide. Three taps on the grid and the confirm tap near the
        // bottom give the name C.AAAAAA checked below.
        int a = w / 10;
        tap(a + 1, h / 4);
        tap(a + 1, h / 4);
        tap(2 * a + 1, 3 * h / 4);
        tap(w / 2, h - 10);
        waitFor(() -> noel.waitfor_menu);
        String time = noel.record[1].tiempo;
        assertTrue(Float.parseFloat(time) < 999);
        // The new time is stored first, followed by the seven defaults.
        assertEquals("C.AAAAAA:" + time + ";" + DEFAULTS, store());
        tap(w / 2, bar(6));
        waitFor(() -> c.scores);
        assertEquals("C.AAAAAA", noel.record[1].nombre);
        menu(6);
        // Blanking the name before lee_fichero proves it is read back from the store.
        noel.record[1].nombre = "";
        c.lee_fichero();
        assertEquals("C.AAAAAA", noel.record[1].nombre);
        assertEquals(time, noel.record[1].tiempo);
    }

    /** A won game that sets no record goes back to the menu at the first tap. */
    private void winWithoutRecord(boolean visitedAll) throws Exception {
        play();
        win(visitedAll);
        // Gives the loop time to settle hayrecord before it is checked.
        Thread.sleep(200);
        assertFalse((Boolean) get(c, "hayrecord"));
        tap(w / 2, h / 2);
        waitFor(() -> noel.waitfor_menu);
    }

    @Test
    public void aSlowerRunOrOneThatVisitedTooFewScreensSavesNothing() throws Exception {
        start();
        // A win that skips unvisited screens saves nothing, even against default times of 999.
        winWithoutRecord(false);
        assertNull(store());
        // A stored best of 0.01 beats any real run, so a full-visit win leaves the store
        // unchanged.
        save("PAPANOEL:0.01;" + DEFAULTS);
        c.lee_fichero();
        winWithoutRecord(true);
        assertEquals("PAPANOEL:0.01;" + DEFAULTS, store());
    }

    @Test
    public void runningOutOfEnergyLosesAndSalirLeavesAtOnce() throws Exception {
        start();
        play();
        // Zero energy set between frames leads to defeat with salir already set.
        between(() -> c.ncomida = 0);
        waitFor(() -> c.derrota && c.salir);
        // The bottom-right corner leaves at once, without the confirmation.
        tap(w - 10, h - 10);
        assertFalse(c.aviso);
        waitFor(() -> noel.waitfor_menu);
    }

    @Test
    public void salirAsksAndNoGoesOnWhileSiLeaves() throws Exception {
        start();
        play();
        // The bottom-right corner asks for confirmation. A tap at the right middle answers No, and
        // one at the left middle answers Si.
        tap(w - 10, h - 10);
        assertTrue(c.aviso);
        tap(w - 10, h / 2);
        assertFalse(c.aviso);
        between(() -> { });
        assertTrue((Boolean) get(c, "isPlay"));
        tap(w - 10, h - 10);
        assertTrue(c.aviso);
        tap(10, h / 2);
        waitFor(() -> noel.waitfor_menu);
    }

    @Test
    public void arrowKeysWalkAsTouchDoes() throws Exception {
        start();
        play();
        // Records key state that getKeyStates() then returns to the game loop.
        GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(c);
        int paso = num("paso");
        // Each key's first try is a diagonal step: UP and LEFT up-left, DOWN down-left, RIGHT up-right.
        int[][] tries = {{Canvas.UP, 0, -1, -1, -1}, {Canvas.DOWN, 0, 1, -1, 1}, {Canvas.LEFT, -1, 0, -1, -1},
            {Canvas.RIGHT, 1, 0, 1, -1}};
        // The columns are: key code, the expected x and y signs of the move, and the first
        // diagonal step in whole steps.
        for (int[] k : tries) {
            int[] from = new int[2];
            between(() -> {
                for (int y = 60; from[0] == 0; y += 8) {
                    for (int x = 60; x < w - 80 && from[0] == 0; x += 8) {
                        // Both the start spot and that diagonal target must be free.
                        if (c.ok(x, y) && c.ok(x + k[3] * paso, y + k[4] * paso)) {
                            moveTo(x, y);
                            from[0] = x;
                            from[1] = y;
                        }
                    }
                }
                keys.recordKeyPressed(c, k[0]);
            });
            waitFor(() -> num("currentX") != from[0] || num("currentY") != from[1]);
            keys.recordKeyReleased(c, k[0]);
            // The key stays latched for one more frame.
            between(() -> { });
            // The move's dot product with the expected direction must be positive; for UP, (0, -1)
            // requires Y to fall.
            assertTrue((num("currentX") - from[0]) * k[1] + (num("currentY") - from[1]) * k[2] > 0);
        }
    }

    @Test
    public void salirEndsTheMidlet() throws Exception {
        start();
        // Bar 7 ends the MIDlet; its thread must die within 5 s, and it must stop being the
        // current MIDlet.
        tap(w / 2, bar(7));
        game.join(5000);
        assertFalse(game.isAlive());
        assertNotSame(noel, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void energyRules() throws Exception {
        start();
        // Two taps reach level 3, and inicio() builds the board without the game loop.
        menu(2);
        menu(2);
        c.inicio();
        Noel.pantalla[][] p = board();
        // Time drains 5 a second.
        assertTrue(placeOn(null));
        c.ncomida = 5000;
        frame();
        assertEquals(5000, c.ncomida);
        // No h1 reset here: more than a second passes, so one call drains 5, giving 5000 - 5 =
        // 4995.
        Thread.sleep(1100);
        c.colisiones();
        assertEquals(4995, c.ncomida);
        // A cookie adds 40 once, up to 10000.
        Noel.pantalla s = p[num("px")][num("py")];
        c.ncomida = 5000;
        int k = standOn(c.sprcomida, s.n_c, 0);
        // Two frames on the same cookie still add 40 only once, because the cookie is hidden after
        // the first.
        frame();
        frame();
        assertEquals(5040, c.ncomida);
        assertFalse(s.c[k].visible);
        // 9990 + 40 is capped at 10000. A second cookie from k + 1 is used because cookie k is
        // gone.
        c.ncomida = 9990;
        standOn(c.sprcomida, s.n_c, k + 1);
        frame();
        assertEquals(10000, c.ncomida);
        // Poison costs 100, then 20 more each hit.
        c.ncomida = 5000;
        k = standOn(c.sprveneno, s.n_v, 0);
        // Two hits cost 100 and then 120, leaving 4780, and the next cost, nveneno, is 140.
        frame();
        standOn(c.sprveneno, s.n_v, k + 1);
        frame();
        assertEquals(5000 - 100 - 120, c.ncomida);
        assertEquals(140, c.nveneno);
        // The ghost costs 100 each frame.
        boolean ghost = false;
        // Shows the first screen with a visible ghost on which the player can touch it alone.
        for (int i = 1; i <= size(); i++) {
            for (int j = 1; j <= size(); j++) {
                if (!ghost && p[i][j].fan.visible) {
                    show(i, j);
                    ghost = placeOn(sprite("sprfantasma"));
                }
            }
        }
        assertTrue(ghost);
        c.ncomida = 5000;
        // Two frames cost 100 each: 5000 - 200 = 4800.
        frame();
        frame();
        assertEquals(4800, c.ncomida);
        assertFalse(c.derrota);
        c.ncomida = 0;
        frame();
        assertTrue(c.derrota);
    }

    @Test
    public void ornamentsAreCarriedOneAtATimeAndHungOnTheTree() throws Exception {
        start();
        menu(2);
        menu(2);
        c.inicio();
        Noel.pantalla[][] p = board();
        int taken = -1;
        int tried = 0;
        // Tries every ornament on every screen. The first one touched is picked up (tiene_adorno
        // becomes its frame) and hidden; later ones stay visible because only one is carried at a
        // time.
        for (int i = 1; i <= size(); i++) {
            for (int j = 1; j <= size(); j++) {
                for (int k = 0; k < p[i][j].n_a; k++) {
                    show(i, j);
                    if (placeOn(c.spradornos[k])) {
                        frame();
                        if (tried++ == 0) {
                            taken = p[i][j].a[k].frame;
                        }
                        // The first is carried off; the others stay where they are.
                        assertEquals(tried > 1, p[i][j].a[k].visible);
                        assertEquals(taken, c.tiene_adorno);
                    }
                }
            }
        }
        // At least two ornaments were touched, so the one-at-a-time rule was tested.
        assertTrue(tried > 1);
        goTo(true);
        Noel.pantalla s = board()[num("px")][num("py")];
        // Touching the tree hangs the carried ornament: the count becomes 1, aa[0] keeps its
        // frame, and spradornosa[0] overlaps the tree.
        assertTrue(placeOn(sprite("sprarbol")));
        frame();
        assertEquals(-1, c.tiene_adorno);
        assertEquals(1, c.adornoscolocados);
        assertEquals(1, s.n_aa);
        assertEquals(taken, s.aa[0].frame);
        assertTrue(sprite("sprarbol").collidesWith(c.spradornosa[0], true));
    }

    @Test
    public void wallsStopThePlayerAndAnEdgeLeadsToTheNextScreen() throws Exception {
        start();
        // The default level 1 gives a 2 by 2 board.
        c.inicio();
        Noel.pantalla[][] p = board();
        boolean stopped = false;
        for (int i = 1; i <= 2 && !stopped; i++) {
            for (int j = 1; j <= 2 && !stopped; j++) {
                show(i, j);
                for (int k = 0; k < p[i][j].n_m && !stopped; k++) {
                    // Just right of wall k: the feet probe at (x + 10, y + 32) would enter it one step left.
                    int x = p[i][j].m[k].x + 17;
                    int y = p[i][j].m[k].y - 26;
                    // Keeps the candidate spot well inside the screen and free of walls.
                    if (x > 20 && x < w - 40 && y > 20 && y < h - 50 && c.ok(x, y)) {
                        moveTo(x, y);
                        // A touch to the lower left would walk into the wall, so the player stays
                        // put.
                        c.procesa(x - 100, y + 16);
                        assertEquals(x, num("currentX"));
                        assertEquals(y, num("currentY"));
                        stopped = true;
                    }
                }
            }
        }
        assertTrue(stopped);
        // Starting near the right edge of screen (1, 1), a touch past that edge moves to screen
        // (2, 1): X restarts at 10, the new screen is marked visited, and its tree sprite is in
        // place.
        show(1, 1);
        p[2][1].visitado = false;
        moveTo(w - 29, 100);
        c.procesa(w - 13, 116);
        assertEquals(2, num("px"));
        assertEquals(1, num("py"));
        assertEquals(10, num("currentX"));
        assertTrue(p[2][1].visitado);
        assertEquals(p[2][1].arbol.x, sprite("sprarbol").getX());
    }

    @Test
    public void eachScreenIsBuiltClearOfItsWallsAndARedoneScreenKeepsOnlyItsLastTry() throws Exception {
        // On a small screen cookie placement gives up now and then, and inicializa_pantalla redoes
        // that screen. With this seed it does so on the 9 x 9 board.
        start(168, 210);
        // Seven taps reach level 8, a 9 by 9 board; the seeded Random fixes the layout.
        for (int n = 1; n < 8; n++) {
            menu(2);
        }
        set(c, "rand", new Random(0));
        c.inicio();
        Sprite wall = c.sprmuros[0];
        // These sprites are made visible because MIDP collidesWith ignores hidden sprites.
        wall.setVisible(true);
        Sprite[] on = {c.sprcomida[0], c.sprveneno[0], sprite("sprpergamino")};
        for (Sprite t : on) {
            t.setVisible(true);
        }
        for (int i = 1; i <= 9; i++) {
            for (int j = 1; j <= 9; j++) {
                Noel.pantalla s = board()[i][j];
                // Every screen holds exactly c.max cookies.
                assertEquals(c.max, s.n_c);
                List<Noel.coor> placed = new ArrayList<>(Arrays.asList(s.c).subList(0, s.n_c));
                placed.addAll(Arrays.asList(s.v).subList(0, s.n_v));
                placed.add(s.pergamino);
                int own = 0;
                for (int k = 0; k < s.n_m; k++) {
                    // Copies of a neighbour's walls stand on this screen's edges. Those on the right
                    // and bottom edges come from screens built after this one.
                    Noel.coor m = s.m[k];
                    own += m.x == 0 || m.y == 0 || m.x == w - 27 || m.y == h - 26 ? 0 : 1;
                    wall.setPosition(m.x, m.y);
                    // Edge walls on the right and bottom are skipped. Each placed item is tested
                    // with a matching sprite: first the cookies, then the poisons, then the
                    // scroll.
                    for (int n = 0; n < placed.size() && m.x < w - 27 && m.y < h - 26; n++) {
                        Sprite t = on[n < s.n_c ? 0 : n < s.n_c + s.n_v ? 1 : 2];
                        t.setPosition(placed.get(n).x, placed.get(n).y);
                        assertFalse(wall.collidesWith(t, true));
                    }
                }
                // At most eight walls per screen are the screen's own, excluding the edge copies.
                assertTrue(own <= 8);
            }
        }
    }
}
