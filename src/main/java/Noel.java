/*
 * A touch-screen MIDP game in which the player walks a character across a grid of screens, eats
 * cookies for energy, avoids poison and a wandering spiral, and carries ornaments one at a time to
 * a tree. The MIDlet creates one GameCanvas, whose single thread runs the menu loop and, inside
 * it, the per-frame game loop. Pointer callbacks arrive on the event thread and only set fields
 * and clear volatile wait flags that the game thread busy-waits on. Each screen's layout lives in
 * a pantalla object, and shared sprite pools are reloaded from the current screen (px, py) before
 * anything is drawn or collision-tested. Best times per level are kept as one RecordStore record
 * of "name:time;" entries.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet entry class. It creates the canvas once and holds the state the canvas reads and writes
 * through its noel reference: background and ending images, the five sound players, the sound
 * switches, the current level, the debug wait flags and the best-time table with its name-entry
 * sprites.
 */
public class Noel extends MIDlet {

    private Display display;
    private Image fondo2;
    private Image fondo3;
    private Image arbol_adornado;
    private Image arbol_quemado;

    /**
     * One best-time entry. The time is kept as text and parsed with Double.valueOf when compared,
     * so an unset slot holding 999.00 is beaten by any valid finish under 999 seconds.
     */
    static class sco {

        String nombre = "AAAAAAAA";
        String tiempo = "999.00";
    }
    // Máximo de pantallas
    private int maxpx = 10;
    /**
     * Reset in inicio to nivel + 1. The initial 10 is used only to size the canvas's screen array
     * to 11 x 11, which fits the largest 9 x 9 grid indexed from 1 plus the neighbour at maxpx + 1
     * read in inicializa_pantalla.
     */
    private int maxpy = 10;
    //igual que grado
    private int nivel = 1;
    // Depuración
    String st = "";
    /**
     * When true, drawDebug stops the game thread on many setup steps until the screen is tapped.
     */
    boolean depura = false;
    /**
     * When true, walls come from the fixed block layout in coloca_muros_lab instead of the random
     * placement in coloca_muros.
     */
    boolean muros_lab = false;
    /**
     * Each flag is set by the game thread before it spins and cleared by p_P on the event thread;
     * volatile makes the spinning loop see the change.
     */
    volatile boolean waitfor_menu = false;
    volatile boolean waitfor_manual = false;
    volatile boolean waitfor_debug = false;
    // Música
    private Player player;
    private Player player_win;
    private Player player_golpe;
    private Player player_comida;
    private Player player_adorno;
    /**
     * Toggled from the menu and from the music icon during play; PlayMusic checks both before
     * starting any player.
     */
    private boolean playmusica = false;
    private boolean playefectos = false;
    // Puntuaciones
    int tope = 9;
    // Menu
    double factor_menu = 0.11;
    // Almacena las puntuaciones
    private static RecordStore myStore;
    /**
     * Entries 1..8 are created in the canvas constructor and filled by lee_fichero.
     */
    sco[] record = new sco[tope];
    /**
     * Serialised table as "name:time;" repeated; rebuilt by graba_fichero and consumed entry by
     * entry while lee_fichero parses it.
     */
    String Trecord;
    String st_err;
    // Sprites empleados para la introduccion del nombre
    Sprite[] sprletras = new Sprite[tope];
    // Flecha encima del sprite letras
    Sprite[] sprup = new Sprite[tope];
    // flecha debajo del sprite letras
    Sprite[] sprdown = new Sprite[tope];

    /**
     * The first call builds the canvas and starts the game thread. A call that resumes the MIDlet
     * after pauseApp finds them still running and keeps them.
     */
    public void startApp() {
        if (display != null) {
            return;
        }
        try {


            display = Display.getDisplay(this);

            // The constructor loads images and sounds and reads the stored records before the
            // canvas is shown.
            ExampleGameCanvas gameCanvas = new ExampleGameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            // start fetches the Graphics object and launches the thread that runs the whole menu
            // and game.
            gameCanvas.start();
            display.setCurrent(gameCanvas);

        } catch (Exception ex) {
            System.out.println(ex);
        }

    }

    public Display getDisplay() {
        return display;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void exit() {
        System.gc();
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Position of one placed item plus whether it is still present; eaten cookies, touched poison
     * and picked-up items are marked by setting visible to false.
     */
    static class coor {

        int x = 0;
        int y = 0;

        boolean visible = true;
    }

    /**
     * Like coor but also keeps the sprite frame, which identifies the ornament kind so it looks
     * the same when seen again or when hung on the tree.
     */
    static class coor2 {

        int x = 0;
        int y = 0;
        int frame = 0;

        boolean visible = true;
    }

    /**
     * Layout of one screen. The fixed arrays are filled from index 0 and only the first n_m, n_c,
     * n_v, n_a and n_aa entries are used. The four direction flags tell whether a neighbouring
     * screen exists and drive the edge arrows; visitado feeds the map and the record check.
     */
    static class pantalla {

        // Muros
        coor[] m = new coor[50];
        // Veneno
        coor[] v = new coor[20];
        // Comida
        coor[] c = new coor[20];
        // Adornos sin usar
        coor2[] a = new coor2[10];
        // Adornos usados
        coor2[] aa = new coor2[10];
        coor fan;
        coor arbol;
        coor pergamino;
        int n_m = 0;
        int n_c = 0;
        int n_v = 0;
        int n_a = 0;
        int n_aa = 0;
        boolean visitado = false;
        boolean norte = false;
        boolean sur = false;
        boolean este = false;
        boolean oeste = false;
    }

    /**
     * Runs the menu and game on its own thread (run) while the pointer callbacks mutate the same
     * fields from the event thread. Single sprites and sprite pools are shared by all screens and
     * repositioned from the current pantalla whenever px or py changes.
     */
    public static class ExampleGameCanvas extends GameCanvas implements Runnable {

        // Pantallas del juego
        private pantalla[][] p;

        private boolean isPlay;
        /**
         * Milliseconds slept per game frame (50). delay_v counts frames so poison animates every
         * fourth frame.
         */
        private long delay;
        private int delay_v;

        private int currentX;
        private int currentY;
        private int width;
        private int height;
        /**
         * True between press and release; while true each game frame moves the character one step
         * toward (XX, YY).
         */
        private boolean tactil_pulsado;
        // Coordenadas de último punto tactil pulsado
        private int XX;
        private int YY;
        /**
         * 1 up, 2 down, 3 right, 4 left, as set in procesa; it selects the walking frame range and
         * the idle frame on release.
         */
        private int ult_dir;
        /**
         * Pixels moved per step, on each axis for diagonal steps.
         */
        private int paso;
        // Pantalla en la que está el personaje
        private int px;
        private int py;
        private Date ahora;
        private Date hini;
        private Date hfin;
        private Date hora;
        /**
         * h1 holds the time of the last energy drain. It starts at 0, so the first colisiones call
         * drains immediately and later calls drain once per second.
         */
        private long h1;
        private long h2;
        /**
         * Millisecond timestamps of the start and the win; tiempo holds the difference in
         * hundredths of a second.
         */
        private long ini;
        private long fin;
        private float tiempo;
        private boolean hayrecord;
        private Random rand;
        // MAXIMOS DE LAS FIGURAS
        int max;
        int maxv;
        int maxm;
        int maxa;
        int maxaa;
        // Muros
        int nmuros;
        /**
         * Ornaments to hang to win; inicio sets it to 7, overriding the constructor's 6. nadornos
         * counts ornaments scattered, adornoscolocados those hung.
         */
        int maxadornos;
        int nadornos;
        int adornoscolocados;
        // NUEVOS SPRITES EN JAVA ME
        private Sprite sprite;
        // Utilizado para calcular colisiones con los muros
        private Sprite spritemini;
        private Sprite sprfondo;
        private Sprite sprfantasma;
        private Sprite sprtieneadorno;
        private Sprite sprarbol;
        private Sprite sprmapa;
        private Sprite sprmusica;
        private Sprite sprpergamino;
        private Sprite sprflechas;
        /**
         * Pools shared by all screens; asigna_* copy the current screen's coordinates into them
         * before drawing or testing.
         */
        Sprite[] sprcomida;
        Sprite[] sprveneno;
        Sprite[] sprmuros;
        Sprite[] spradornos;
        Sprite[] spradornosa;
        /**
         * ncomida is energy, clamped to 10000 in colisiones, with defeat below 0. nveneno is the
         * cost of the next poison touch and grows by 20 each time.
         */
        int ncomida;
        int nveneno;
        // -1 en caso de no tener ninguno
        int tiene_adorno;
        boolean tiene_mapa;
        // Mostrar las instrucciones
        boolean instrucciones;
        // Mostrar el manual
        boolean manual;
        // Mostrar las puntuaciones
        volatile boolean scores;
        // introducir nombre
        boolean input_nombre;
        String st_nombre;
        // Página de instrucciones actual
        int pag_man;
        /**
         * Cleared by a tap in p_P to leave the win screen, on which drawScreen spins.
         */
        volatile boolean victoria;
        boolean derrota;
        /**
         * Set once the defeat screen is drawn; after that the SALIR tap stops the game without
         * asking, and hit sounds are no longer played.
         */
        boolean salir;
        // ¿Quiere realmente salir?
        boolean aviso;
        // Mostrar el mapa
        boolean ver_mapa;
        // Lienzo
        Graphics g;
        // Estamos en el menu de inicio
        private boolean isMenu;
        // Menu seleccionado
        private int opcmenu;
        String[] Tmenu;
        InputStream is2;
        OutputStream os2;
        // Fichero de las puntuaciones
        String st_fichero;
        /**
         * Filled for columns 1..4 and rows 1..6 by extrae_lab; each value selects a wall block
         * pattern.
         */
        int[][] laberinto;
        private final Noel noel;

        public ExampleGameCanvas(Noel noel) {
            // true suppresses key events for game keys, so input() reads them by polling
            // getKeyStates.
            super(true);
            //Constructor
            this.noel = noel;
            max = 6;
            maxv = 4;
            maxm = 50;
            maxa = 5;
            maxaa = 10;
            nmuros = 8;
            // One extra row and column so indices 1..maxpx work and the neighbour at maxpx + 1 can
            // be read.
            p = new pantalla[noel.maxpx + 1][noel.maxpy + 1];

            maxadornos = 6;
            nadornos = 0;
            adornoscolocados = 0;
            isPlay = false;
            delay_v = 1;
            tactil_pulsado = false;
            ult_dir = 1;
            paso = 4;
            px = 1;
            py = 1;
            hayrecord = false;
            sprcomida = new Sprite[max];
            sprveneno = new Sprite[maxv];
            sprmuros = new Sprite[maxm];
            spradornos = new Sprite[maxa];
            spradornosa = new Sprite[maxaa];
            ncomida = 10000;
            nveneno = 100;
            tiene_adorno = -1;
            tiene_mapa = false;
            instrucciones = false;
            manual = false;
            scores = false;
            input_nombre = false;
            st_nombre = "AAAAAAAA";
            pag_man = 0;
            victoria = false;
            derrota = false;
            salir = false;
            aviso = false;
            ver_mapa = false;
            isMenu = true;
            opcmenu = 0;
            Tmenu = new String[9];
            st_fichero = "";
            laberinto = new int[10][10];
            setFullScreenMode(true);
            delay = 50;
            rand = new Random();
            ahora = new Date();
            // Seeded from the clock, so layouts and the background tune differ between runs.
            rand.setSeed(ahora.getTime());

            try {
                int i;
                // Muñequillo
                Image image = Image.createImage("/noel.png");
                sprite = new Sprite(image, 32, 48);
                // Para calcular colisiones con los muros
                Image imagemini = Image.createImage("/capamini.jpg");
                spritemini = new Sprite(imagemini, 14, 14);
                Image comida = Image.createImage("/galletas2.png");
                // Each pool entry is its own Sprite over the same image, so each keeps its own
                // position, frame and visibility.
                for (i = 0; i < max; i++) {
                    sprcomida[i] = new Sprite(comida, 47, 29);
                }
                Image veneno = Image.createImage("/veneno.png");
                for (i = 0; i < maxv; i++) {
                    sprveneno[i] = new Sprite(veneno, 32, 33);
                }
                Image muro = Image.createImage("/muro.png");
                for (i = 0; i < maxm; i++) {
                    sprmuros[i] = new Sprite(muro, 27, 26);
                }
                noel.fondo2 = Image.createImage("/suelo.jpg");
                noel.fondo3 = Image.createImage("/suelo.jpg"); 
                noel.arbol_adornado = Image.createImage("/arbol4b.jpg");
                noel.arbol_quemado = Image.createImage("/arbol_quemado.jpg");
                Image fantasma = Image.createImage("/espiral.png");
                sprfantasma = new Sprite(fantasma, 32, 29);
                Image arbol = Image.createImage("/arbol3.png");
                sprarbol = new Sprite(arbol, 101, 144);
                Image adornos = Image.createImage("/adornos3.png");
                for (i = 0; i < maxa; i++) {
                    spradornos[i] = new Sprite(adornos, 42, 31);
                }
                for (i = 0; i < maxaa; i++) {
                    spradornosa[i] = new Sprite(adornos, 42, 31);
                }
                // HUD icon showing the carried ornament, separate from the pools so drawing it
                // never moves a placed ornament.
                sprtieneadorno = new Sprite(adornos, 42, 31);
                Image mapa = Image.createImage("/mapa.png");
                sprmapa = new Sprite(mapa, 26, 20);
                // Sprite para situar la tecla de música.
                Image musica = Image.createImage("/musica.png");
                sprmusica = new Sprite(musica, 35, 29);
                Image pergamino = Image.createImage("/pergamino2.png");
                sprpergamino = new Sprite(pergamino, 40, 42);
                Image flechas = Image.createImage("/flechas.png");
                sprflechas = new Sprite(flechas, 40, 40);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Menú principal
            Tmenu[0] = "NOEL by Abetolab";
            // Cabecera
            Tmenu[1] = "Jugar";
            Tmenu[2] = "Nivel 1 (2x2)";
            Tmenu[3] = "Musica OFF";
            Tmenu[4] = "Efectos sonoros OFF";
            Tmenu[5] = "Instrucciones";
            Tmenu[6] = "Puntuaciones";
            Tmenu[7] = "Salir";
            // Creates the players here; background music starts only if playmusica is already
            // true.
            musica();
            int i;

            // Slot 0 is left unset; every loop over records uses 1..8.
            for (i = 1; i < noel.tope; i++) {
                noel.record[i] = new sco();
            }
            // Replaces the default table with the stored one when a record exists.
            lee_fichero();
        }

        public void start() {
            // Also fetched at the top of run; the drawing helpers use this field, not a parameter.
            g = getGraphics();
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * Clearing isPlay ends run's game loop after the current frame. Resetting opcmenu stops
         * the menu loop from dispatching the same option again. Called from both threads.
         */
        public void stop() {
            isPlay = false;
            opcmenu = 0;
        }

        /**
         * Walls, poison and cookies are redone together until cookie placement succeeds within its
         * attempt limit. A failed try first takes back the walls it appended here and in the
         * neighbouring screens. Placement checks collisions against (px, py), so this screen
         * becomes (px, py) and its walls are loaded into the sprites.
         */
        private void inicializa_pantalla(int i, int j) {
            boolean ok = false;
            // The current screen and its four neighbours, because coloca_muros appends border
            // copies of walls to neighbours. Entries outside the grid may be null and count as
            // zero walls.
            pantalla[] q = {p[i][j], p[i - 1][j], p[i][j - 1], p[i + 1][j], p[i][j + 1]};
            int[] n_m = new int[q.length];
            while (!ok) {
                ok = true;
                for (int k = 0; k < q.length; k++) {
                    // Snapshot of wall counts before this try, restored if cookie placement fails.
                    n_m[k] = q[k] == null ? 0 : q[k].n_m;
                }
                if (!noel.muros_lab) {
                    coloca_muros(i, j);
                }
                // The choca_* checks read the wall count of p[px][py] and test the sprmuros pool,
                // so both must refer to this screen before any placement.
                px = i;
                py = j;
                asigna_muros_sprite(i, j);
                coloca_veneno(i, j);
                if (!coloca_comida(i, j)) {
                    ok = false;
                    // Restoring the counts drops the walls appended in this try; their coordinates
                    // stay in the arrays but lie beyond n_m and are ignored. In maze mode no walls
                    // were appended, so the restore leaves them as they were.
                    for (int k = 0; k < q.length; k++) {
                        if (q[k] != null) {
                            q[k].n_m = n_m[k];
                        }
                    }
                }
            }
            // The spiral start is not checked against walls: y falls in 10..height-24 and x in
            // 30..width-64. It shows on a screen for 49 of the 100 possible draws.
            p[i][j].fan.y = rand.nextInt(getHeight() - 1 - 32) + 10;
            p[i][j].fan.x = rand.nextInt(getWidth() - 1 - 32 - 60) + 30;
            if (rand.nextInt(100) > 50) {
                p[i][j].fan.visible = true;
            } else {
                p[i][j].fan.visible = false;
            }

            if (noel.depura) {
                drawDebug("Coloca Pergamino");
            }
            int y;
            int x;
            // Draws again until the scroll misses every wall, with no attempt limit.
            do {
                y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                x = rand.nextInt(getWidth() - 1 - 32) + 1;

            } while (choca_pergamino_muro(x, y));
            p[i][j].pergamino.y = y;
            p[i][j].pergamino.x = x;
            // Hidden here; inicio later turns on the tree and the scroll on one random screen
            // each.
            p[i][j].pergamino.visible = false;
            p[i][j].arbol.y = rand.nextInt(getHeight() - 1 - sprarbol.getHeight());
            p[i][j].arbol.x = rand.nextInt(getWidth() - 1 - sprarbol.getWidth());
            p[i][j].arbol.visible = false;
            // Cuando pasemos de un sitio a otro le habremos asignado estos valores que colocaran cada uno de los elementos en la pantalla

            p[i][j].visitado = false;
        }

        /**
         * Starts a game: resets the score state, rebuilds every screen of a (nivel + 1) square
         * grid, scatters the ornaments, hides the tree and scroll on random screens, drops the
         * player on a free spot and starts the clock.
         */
        public void inicio() {
            width = getWidth();
            height = getHeight();
            sprfantasma.setPosition(width / 2, height / 2);
            ncomida = 10000;
            nveneno = 100;
            tiene_adorno = -1;
            tiene_mapa = false;
            instrucciones = false;
            victoria = false;
            derrota = false;
            salir = false;
            aviso = false;
            // Nivel 1: 2x2, Nivel 2: 3x3, ..., Nivel 8: 9x9
            noel.maxpx = noel.nivel + 1;
            noel.maxpy = noel.nivel + 1;
            maxadornos = 7;
            int i;
            // Every object is recreated so nothing carries over from a previous game on these
            // screens.
            for (i = 1; i <= noel.maxpx; i++) {
                for (int j = 1; j <= noel.maxpy; j++) {
                    p[i][j] = new pantalla();
                    int k;
                    for (k = 0; k < maxm; k++) {
                        p[i][j].m[k] = new coor();
                    }
                    for (k = 0; k < maxv; k++) {
                        p[i][j].v[k] = new coor();
                    }
                    for (k = 0; k < max; k++) {
                        p[i][j].c[k] = new coor();
                    }
                    for (k = 0; k < maxa; k++) {
                        p[i][j].a[k] = new coor2();
                    }
                    for (k = 0; k < maxaa; k++) {
                        p[i][j].aa[k] = new coor2();
                    }
                    p[i][j].arbol = new coor();
                    p[i][j].fan = new coor();
                    p[i][j].pergamino = new coor();
                    p[i][j].n_c = 0;
                    p[i][j].n_m = 0;
                    p[i][j].n_v = 0;
                    p[i][j].n_a = 0;
                    p[i][j].n_aa = 0;
                }
            }
            if (noel.depura) {
                drawDebug("Antes inicializacion de pantallas");
            }
            // The fixed layout fills all screens before per-screen setup, which then skips random
            // walls.
            if (noel.muros_lab) {
                coloca_muros_lab();
            }
            // Screens are set up column by column; a screen's items are checked against the walls
            // it holds at that moment, including copies mirrored in from screens already done.
            for (i = 1; i <= noel.maxpx; i++) {
                for (int j = 1; j <= noel.maxpy; j++) {
                    inicializa_pantalla(i, j);
                    // A screen has an exit in a direction only if a neighbour exists there: (1, 1)
                    // has only sur and este in a 2 x 2 grid.
                    if (j > 1) {
                        p[i][j].norte = true;
                    } else {
                        p[i][j].norte = false;
                    }

                    if (i > 1) {
                        p[i][j].oeste = true;
                    } else {
                        p[i][j].oeste = false;
                    }

                    if (j < noel.maxpy) {
                        p[i][j].sur = true;
                    } else {
                        p[i][j].sur = false;
                    }

                    if (i < noel.maxpx) {
                        p[i][j].este = true;
                    } else {
                        p[i][j].este = false;
                    }
                }
            }
            if (noel.depura) {
                drawDebug("Antes de la colocacion de los adornos");
            }
            nadornos = 0;
            adornoscolocados = 0;

            // Loops until maxadornos are scattered. coloca_adornos adds at most one and increments
            // nadornos only on success, and a screen already holding maxa ornaments adds none, so
            // the loop retries other screens.
            while (nadornos < maxadornos) {
                int y = rand.nextInt(noel.maxpy) + 1;
                int x = rand.nextInt(noel.maxpx) + 1;
                px = x;
                py = y;
                // Asigna los sprites de esa pantalla para comprobar las colisiones
                cambia_pantalla();
                coloca_adornos(x, y);
                // Se calcula directamente en coloca_adornos
            }

            // The tree and the scroll are made visible on independently chosen screens, which may
            // be the same one.
            p[rand.nextInt(noel.maxpx) + 1][rand.nextInt(noel.maxpy) + 1].arbol.visible = true;
            p[rand.nextInt(noel.maxpx) + 1][rand.nextInt(noel.maxpy) + 1].pergamino.visible = true;
            // The starting screen counts as visited for the map and for valida_record.
            px = rand.nextInt(noel.maxpx) + 1;
            py = rand.nextInt(noel.maxpy) + 1;
            p[px][py].visitado = true;
            cambia_pantalla();
            // Bounding-box test (false) with the foot probe, so the character never starts on a
            // wall.
            do {
                currentY = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                currentX = rand.nextInt(getWidth() - 1 - 32) + 1;
            } while (choca_capa_muro(currentX, currentY, false));

            // The timer starts only after setup, so generation time and the debug pauses do not
            // count.
            hini = new Date();
            ini = hini.getTime();
            hayrecord = false;
            if (noel.depura) {
                drawDebug("Fin INICIO()");
            }
        }

        /**
         * Tests the foot probe, offset by a third of the width and two thirds of the height (10,
         * 32 for a 32 x 48 frame), against the first n_m wall sprites. metodo selects pixel-level
         * collision. The character sprite is also moved to (x, y), which colisiones later tests
         * against.
         */
        public boolean choca_capa_muro(int x, int y, boolean metodo) {
            boolean c = false;
            // Calculo a partir del pie del sprite
            spritemini.setPosition(x + sprite.getWidth() / 3, y + (int) (sprite.getHeight() / 1.5));
            spritemini.setVisible(true);
            sprite.setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(spritemini, metodo)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Moves the scroll sprite to the candidate spot and tests it pixel by pixel against the
         * current screen's walls; sprmuros must already hold p[px][py].
         */
        public boolean choca_pergamino_muro(int x, int y) {
            boolean c = false;
            sprpergamino.setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprpergamino, true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Moves cookie sprite n to the candidate spot as a side effect, so a free spot is already
         * in place when the caller accepts it.
         */
        public boolean choca_comida_muro(int n, int x, int y) {
            boolean c = false;
            sprcomida[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprcomida[n], true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Tests loose-ornament sprite n against the walls; the sprite keeps the tested position.
         */
        public boolean choca_adorno_muro(int n, int x, int y) {
            boolean c = false;
            spradornos[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(spradornos[n], true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Same pattern for poison sprite n.
         */
        public boolean choca_veneno_muro(int n, int x, int y) {
            boolean c = false;
            sprveneno[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprveneno[n], true)) {
                    c = true;
                }
            }

            return c;
        }

        /**
         * Uses the probe at the top centre of the ornament, x plus half its width, and returns
         * true when it touches opaque pixels of the tree. The caller loops until true, so sprarbol
         * must already sit at the current screen's tree.
         */
        public boolean choca_adorno_arbol(int n, int x, int y) {
            boolean c = false;
            spritemini.setPosition(x + spradornosa[n].getWidth() / 2, y);
            spritemini.setVisible(true);
            if (sprarbol.collidesWith(spritemini, true)) {
                c = true;
            }

            return c;
        }

        /**
         * Tests against the first n_v poison sprites, which coloca_veneno positioned just before
         * on this screen.
         */
        public boolean choca_comida_veneno(int n, int x, int y) {
            boolean c = false;
            sprcomida[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_v; i++) {
                if (sprveneno[i].collidesWith(sprcomida[n], true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Places all maxv poison sprites on free floor: y in 1..height-53 and x in 1..width-33,
         * retried until no wall is hit. Each gets a random starting animation frame from 0 to 7.
         */
        public void coloca_veneno(int npx, int npy) {

            p[npx][npy].n_v = maxv;
            for (int i = 0; i < maxv; i++) {
                sprveneno[i].setVisible(true);
                int y;
                int x;
                do {
                    y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                    x = rand.nextInt(getWidth() - 1 - 32) + 1;
                } while (choca_veneno_muro(i, x, y));
                p[npx][npy].v[i].x = x;
                p[npx][npy].v[i].y = y;
                p[npx][npy].v[i].visible = true;
                sprveneno[i].setPosition(x, y);
                sprveneno[i].setFrame(rand.nextInt(8));

            }
        }

        /**
         * Also picks a new random frame, so the animation phase changes each time a screen is
         * entered.
         */
        public void asigna_veneno_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_v; i++) {
                sprveneno[i].setPosition(p[npx][npy].v[i].x, p[npx][npy].v[i].y);
                sprveneno[i].setVisible(p[npx][npy].v[i].visible);
                sprveneno[i].setFrame(rand.nextInt(8));
            }
        }

        /**
         * patron is a 3 x 3 pattern read row by row; '*' at index f * 3 + c puts a wall at column
         * c, row f. Cells are sprite width * 1.5 by sprite height * 0.8, which is 48 x 38 for a 32
         * x 48 frame. New walls are appended, and cells past maxm are dropped.
         */
        public void c_b_l(int npx, int npy, int x, int y, String patron) {
            int tx = (int) (sprite.getWidth() * 1.5);
            int ty = (int) (sprite.getHeight() * 0.8);
            int i = p[npx][npy].n_m;
            for (int f = 0; f < 3; f++) {
                for (int c = 0; c < 3; c++) {
                    if (i < maxm) {
                        // Tests one character of the pattern; the pattern must hold at least 9
                        // characters.
                        if (patron.substring(f * 3 + c, f * 3 + c + 1).startsWith("*")) {
                            p[npx][npy].m[i].x = x + tx * c;
                            p[npx][npy].m[i].y = y + ty * f;
                            i++;
                        }
                    }
                    if (noel.depura) {
                        drawDebug("" + npx + "." + npy + "|Pos:" + (f * 3 + c) + patron.substring(f * 3 + c, f * 3 + c + 1) + "Colocando muro en posicion: " + (x + tx * c) + "." + (y + ty * f));
                    }
                }
            }
            // Walls added by this call are kept by raising the count past them.
            p[npx][npy].n_m = i;
            if (noel.depura) {
                drawDebug("muros colocados:" + i);
            }
        }

        /**
         * Values 1..16 select a 3 x 3 pattern of wall cells; any other value adds no walls.
         */
        public void coloca_bloque_lab(int npx, int npy, int x, int y, int n) {

            switch (n) {
                case 1:
                    c_b_l(npx, npy, x, y, "***   ***");
                    break;
                case 2:
                    c_b_l(npx, npy, x, y, "* ** ** *");
                    break;
                case 3:
                    c_b_l(npx, npy, x, y, "***   * *");
                    break;
                case 4:
                    c_b_l(npx, npy, x, y, "* *   ***");
                    break;
                case 5:
                    c_b_l(npx, npy, x, y, "* *  ** *");
                    break;
                case 6:
                    c_b_l(npx, npy, x, y, "* **  * *");
                    break;
                case 7:
                    c_b_l(npx, npy, x, y, "* *   * *");
                    break;
                case 8:
                    c_b_l(npx, npy, x, y, "**** ****");
                    break;
                case 9:
                    c_b_l(npx, npy, x, y, "***  ****");
                    break;
                case 10:
                    c_b_l(npx, npy, x, y, "****  ***");
                    break;
                case 11:
                    c_b_l(npx, npy, x, y, "**** ** *");
                    break;
                case 12:
                    c_b_l(npx, npy, x, y, "* ** ****");
                    break;
                case 13:
                    c_b_l(npx, npy, x, y, "***  ** *");
                    break;
                case 14:
                    c_b_l(npx, npy, x, y, "* **  ***");
                    break;
                case 15:
                    c_b_l(npx, npy, x, y, "****  * *");
                    break;
                case 16:
                    c_b_l(npx, npy, x, y, "* *  ****");
                    break;
            }

        }

        /**
         * Reads the 24 semicolon-terminated numbers in order, filling laberinto[1..4][i] for row i
         * = 1, then row 2, up to row 6. The first index is the block column, the second the block
         * row.
         */
        public void extrae_lab() {

            String aux = "";
            String stlaberinto = "11;11;15;5;6;5;2;12;2;12;2;11;2;15;5;2;6;5;14;5;12;14;9;12;";

            for (int i = 1; i <= 6; i++) {
                for (int j = 1; j <= 4; j++) {
                    int k = stlaberinto.indexOf(";");
                    aux = stlaberinto.substring(0, k);

                    stlaberinto = stlaberinto.substring(k + 1);
                    laberinto[j][i] = Integer.parseInt(aux);
                }
            }

        }

        /**
         * Each screen holds two block columns by three block rows. Block (i1, j1) of screen (i, j)
         * reads laberinto[(i - 1) * 2 + i1][(j - 1) * 3 + j1] and is placed at 144 * (i1 - 1), 114
         * * (j1 - 1) for a 32 x 48 frame, three cells of 48 x 38 per block.
         */
        public void coloca_muros_lab() {
            if (noel.depura) {
                drawDebug("" + noel.maxpx + " " + noel.maxpy);
            }
            extrae_lab();
            for (int i = 1; i <= noel.maxpx; i++) {
                for (int j = 1; j <= noel.maxpy; j++) {//PANTALLAS
                    int pixelx = 0;
                    for (int i1 = 1; i1 <= 2; i1++) {//BLOQUES
                        int pixely = 0;
                        for (int j1 = 1; j1 <= 3; j1++) {
                            if (noel.depura) {
                                drawDebug("Colocando bloque del laberinto: " + i + "." + j + "|" + ((i - 1) * 2) + i1 + "." + ((j - 1) * 3) + j1 + "Bloque:" + laberinto[(i - 1) * 2 + i1][(j - 1) * 3 + j1]);
                            }
                            coloca_bloque_lab(i, j, pixelx, pixely, laberinto[(i - 1) * 2 + i1][(j - 1) * 3 + j1]);
                            pixely += (int) (sprite.getHeight() * 0.8) * 3;
                        }
                        pixelx += (int) (sprite.getWidth() * 1.5) * 3;
                    }
                }
            }
            if (noel.depura) {
                drawDebug("Acabando de colcar muros");
            }
        }

        /**
         * Places nmuros walls anywhere on the screen, including over the edge arrows. A wall near
         * an edge is copied to the facing edge of the neighbour at the same x or y, so a barrier
         * continues across the border.
         */
        public void coloca_muros(int npx, int npy) {
            for (int i = 0; i < nmuros; i++) {
                int y = rand.nextInt(getHeight() - sprmuros[0].getHeight());
                int x = rand.nextInt(getWidth() - sprmuros[0].getWidth());
                // Post-increment: n is the free slot and the count grows past it.
                int n = p[npx][npy].n_m++;
                p[npx][npy].m[n].x = x;
                p[npx][npy].m[n].y = y;
                p[npx][npy].m[n].visible = true;

                sprmuros[i].setPosition(x, y);
                sprmuros[i].setVisible(true);
                // Los muros junto a un borde se repiten en el borde de la pantalla vecina
                if (x < sprite.getWidth() + 5 && npx > 1) {
                    n = p[npx - 1][npy].n_m++;
                    p[npx - 1][npy].m[n].x = getWidth() - sprmuros[0].getWidth();
                    p[npx - 1][npy].m[n].y = y;
                }
                if (y < sprite.getHeight() + 5 && npy > 1) {
                    n = p[npx][npy - 1].n_m++;
                    p[npx][npy - 1].m[n].x = x;
                    p[npx][npy - 1].m[n].y = getHeight() - sprmuros[0].getHeight();
                }
                // With width 240 and a 27 px wall the threshold is x > 176; the copy sits at x = 0
                // on the east screen.
                if (x > getWidth() - sprmuros[0].getWidth() - sprite.getWidth() - 5 && npx < noel.maxpx) {
                    n = p[npx + 1][npy].n_m++;
                    p[npx + 1][npy].m[n].x = 0;
                    p[npx + 1][npy].m[n].y = y;
                }
                if (y > getHeight() - sprmuros[0].getHeight() - sprite.getHeight() - 5 && npy < noel.maxpy) {
                    n = p[npx][npy + 1].n_m++;
                    p[npx][npy + 1].m[n].x = x;
                    p[npx][npy + 1].m[n].y = 0;
                }

            }
        }

        /**
         * Pool sprites past n_m keep stale positions, but every loop over walls stops at n_m, so
         * they are never drawn or tested.
         */
        public void asigna_muros_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_m; i++) {
                sprmuros[i].setPosition(p[npx][npy].m[i].x, p[npx][npy].m[i].y);
                sprmuros[i].setVisible(p[npx][npy].m[i].visible);
            }
        }

        /**
         * The 1000-attempt limit is shared by all cookies. Once it is reached, the remaining
         * cookies take one unchecked draw each and false is returned, so inicializa_pantalla
         * redoes the whole screen.
         */
        public boolean coloca_comida(int npx, int npy) {
            int i = 0;
            int intentos = 0;
            // A redone screen counts only the cookies of this try.
            p[npx][npy].n_c = 0;
            for (i = 0; i < max; i++) {
                sprcomida[i].setVisible(true);

                int y;
                int x;
                do {
                    intentos++;
                    y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                    x = rand.nextInt(getWidth() - 1 - 32) + 1;
                } while (intentos < 1000 && (choca_comida_muro(i, x, y) || choca_comida_veneno(i, x, y)));
                p[npx][npy].c[i].x = x;
                p[npx][npy].c[i].y = y;
                p[npx][npy].c[i].visible = true;
                sprcomida[i].setPosition(x, y);
                p[npx][npy].n_c++;
            }
            if (intentos < 1000) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * Adds one ornament at index n_a with a random frame from 0 to 5, which becomes the kind
         * the player carries. A full screen adds nothing but still returns true; a failed
         * placement returns false without counting.
         */
        public boolean coloca_adornos(int npx, int npy) {
            int intentos = 0;
            int n = p[npx][npy].n_a;
            int y;
            int x;
            if (n < maxa) {
                do {
                    intentos++;
                    y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                    x = rand.nextInt(getWidth() - 1 - 32) + 1;
                } while (intentos < 1000 && (choca_adorno_muro(n, x, y)));
                if (intentos < 1000) {
                    spradornos[n].setVisible(true);

                    p[npx][npy].a[n].x = x;
                    p[npx][npy].a[n].y = y;
                    p[npx][npy].a[n].visible = true;
                    p[npx][npy].a[n].frame = rand.nextInt(6);
                    spradornos[n].setPosition(x, y);
                    spradornos[n].setFrame(p[npx][npy].a[n].frame);

                    p[npx][npy].n_a++;
                    nadornos++;
                }
            }
            if (intentos < 1000) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * Positions and visibility come from the screen, so eaten cookies stay hidden when the
         * player returns.
         */
        public void asigna_comida_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_c; i++) {
                sprcomida[i].setPosition(p[npx][npy].c[i].x, p[npx][npy].c[i].y);
                sprcomida[i].setVisible(p[npx][npy].c[i].visible);
            }

        }

        public void asigna_adornos_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_a; i++) {
                spradornos[i].setPosition(p[npx][npy].a[i].x, p[npx][npy].a[i].y);
                spradornos[i].setFrame(p[npx][npy].a[i].frame);
                spradornos[i].setVisible(p[npx][npy].a[i].visible);
            }

        }

        /**
         * Also called from colisiones right after an ornament is hung, so it shows in the same
         * frame.
         */
        public void asigna_adornosarbol_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_aa; i++) {
                spradornosa[i].setPosition(p[npx][npy].aa[i].x, p[npx][npy].aa[i].y);
                spradornosa[i].setFrame(p[npx][npy].aa[i].frame);
                spradornosa[i].setVisible(p[npx][npy].aa[i].visible);
            }

        }

        /**
         * Runs once per game frame after movement and applies every contact effect. The character
         * sprite must already be at the current position, which the last choca_capa_muro call in
         * procesa ensures.
         */
        public void colisiones() {
            // Ajustar en función del tiempo
            hora = new Date();
            h2 = hora.getTime();
            // Drains 5 energy per elapsed second, so a full bar of 10000 lasts about 33 minutes
            // with no cookies.
            if (h2 - h1 > 1000) {
                ncomida -= 5;
                h1 = h2;
            }
            int i;
            for (i = 0; i < p[px][py].n_c; i++) {
                //Si queremos mayor precisión o un factor de penalización mayor utilizar true
                if (sprcomida[i].collidesWith(sprite, true)) {
                    if (sprcomida[i].isVisible()) {
                        // +40 is counted only while the cookie is still visible; it is hidden both
                        // in the pool and in the screen data.
                        ncomida += 40;
                    }
                    sprcomida[i].setVisible(false);
                    p[px][py].c[i].visible = false;
                    if (noel.playefectos) {
                        PlayMusic(4);
                    }
                }
            }
            for (i = 0; i < p[px][py].n_v; i++) {
                //Si queremos mayor precisión o un factor de penalización mayor utilizar true
                if (sprveneno[i].collidesWith(sprite, true)) {
                    // Each touch costs the current penalty and raises it by 20: 100, then 120,
                    // then 140.
                    ncomida -= nveneno;
                    nveneno += 20;
                    sprveneno[i].setVisible(false);
                    p[px][py].v[i].visible = false;
                    if (noel.playefectos && !salir) {
                        PlayMusic(3);
                    }
                }
            }
            // Costs 100 for every frame of contact, about 20 times a second at the 50 ms delay.
            if (sprfantasma.collidesWith(sprite, true)) {
                ncomida -= 100;
                if (noel.playefectos && !salir) {
                    PlayMusic(3);
                }
            }

            for (i = 0; i < p[px][py].n_a; i++) {
                if (spradornos[i].collidesWith(sprite, true)) {
                    // Only an empty hand picks up an ornament; touching others while carrying
                    // leaves them in place.
                    if (tiene_adorno == -1) {
                        tiene_adorno = spradornos[i].getFrame();
                        p[px][py].a[i].visible = false;

                        spradornos[i].setVisible(false);

                        if (noel.playefectos) {
                            PlayMusic(5);
                        }
                    }
                }

            }
            if (sprpergamino.collidesWith(sprite, true)) {

                tiene_mapa = true;
                p[px][py].pergamino.visible = false;
                sprpergamino.setVisible(false);
            }
            if (sprarbol.collidesWith(sprite, true)) {

                // Hangs the carried ornament on a random spot that widens downward: k in 0..89
                // sets the row tree y + 20 + k and a span of k + 1 px. With the tree at (50, 60),
                // width 101 and k = 40, y is 120 and x is 65..105. The spot is redrawn until it
                // lies on the tree.
                if (tiene_adorno > -1) {
                    p[px][py].aa[p[px][py].n_aa].visible = true;
                    int k;
                    p[px][py].aa[p[px][py].n_aa].frame = tiene_adorno;
                    do {
                        k = rand.nextInt(90);
                        p[px][py].aa[p[px][py].n_aa].y = sprarbol.getY() + 20 + k;
                        p[px][py].aa[p[px][py].n_aa].x = sprarbol.getX() + (sprarbol.getWidth() / 2) - 15 - (k / 2) + rand.nextInt(k + 1);
                    } while (!choca_adorno_arbol(p[px][py].n_aa, p[px][py].aa[p[px][py].n_aa].x, p[px][py].aa[p[px][py].n_aa].y));
                    p[px][py].n_aa++;
                    tiene_adorno = -1;
                    adornoscolocados++;
                    asigna_adornosarbol_sprite(px, py);
                    // The win is reached when the hung count equals the number scattered.
                    if (adornoscolocados == maxadornos) {
                        victoria = true;
                    }
                    if (noel.playefectos) {
                        PlayMusic(5);
                    }
                }
            }
            if (ncomida > 10000) {
                ncomida = 10000;
            }
            // Defeat is flagged here and shown by drawScreen; the game loop keeps running until
            // the player leaves.
            if (ncomida < 0) {
                derrota = true;
            }
        }

        /**
         * Single game thread: the menu loop runs until opcmenu is 7 (Salir). Each pass redraws the
         * menu and busy-waits until a tap sets opcmenu and then clears waitfor_menu.
         */
        public void run() {
            //Run graphic loop.
            g = getGraphics();
            while (opcmenu != 7) {
                // Set before drawing so a tap during drawing still releases the wait below.
                noel.waitfor_menu = true;
                if (noel.playmusica) {
                    Tmenu[3] = "Musica ON";

                } else {
                    Tmenu[3] = "Musica OFF";

                }
                if (noel.playefectos) {
                    Tmenu[4] = "Efectos sonoros ON";
                } else {
                    Tmenu[4] = "Efectos sonoros OFF";
                }
                menu(g, 7, Tmenu, 1);
                while (noel.waitfor_menu) {
                }
                // inicio builds the level, then the instructions screen shows until the first tap.
                // Each frame reads keys, steps toward the touch point, applies contacts, draws and
                // sleeps; stop() ends the loop.
                if (opcmenu == 1) {
                    isPlay = true;
                    inicio();
                    instrucciones = true;
                    while (isPlay) {
                        input();
                        // Mover el personaje
                        if (tactil_pulsado) {
                            procesa(XX, YY);
                        }
                        colisiones();
                        drawScreen(g);
                        try {
                            //this thread will pause 50  milliseconds.
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                // Cycles the level 1..8; opcmenu is reset so the next pass only redraws the menu.
                if (opcmenu == 2) {
                    noel.nivel++;
                    opcmenu = 0;
                    if (noel.nivel == 9) {
                        noel.nivel = 1;
                    }
                    switch (noel.nivel) {
                        case 1:
                            Tmenu[2] = "Nivel 1 (2x2)";
                            break;
                        case 2:
                            Tmenu[2] = "Nivel 2 (3x3)";
                            break;
                        case 3:
                            Tmenu[2] = "Nivel 3 (4x4)";
                            break;
                        case 4:
                            Tmenu[2] = "Nivel 4 (5x5)";
                            break;
                        case 5:
                            Tmenu[2] = "Nivel 5 (6x6)";
                            break;
                        case 6:
                            Tmenu[2] = "Nivel 6 (7x7)";
                            break;
                        case 7:
                            Tmenu[2] = "Nivel 7 (8x8)";
                            break;
                        case 8:
                            Tmenu[2] = "Nivel 8 (9x9)";
                            break;
                    }
                }
                if (opcmenu == 3) {
                    noel.playmusica = !noel.playmusica;
                    opcmenu = 0;
                    if (noel.playmusica) {
                        // This label is replaced by the Musica text at the top of the next pass.
                        Tmenu[3] = "Sonido ON";
                    } else {
                        Tmenu[3] = "Sonido OFF";
                    }
                    PlayMusic(1);
                }
                if (opcmenu == 4) {
                    noel.playefectos = !noel.playefectos;
                    opcmenu = 0;
                    if (noel.playefectos) {
                        Tmenu[4] = "Efectos sonoros ON";
                    } else {
                        Tmenu[4] = "Efectos de sonoros OFF";
                    }
                    PlayMusic(1);
                }
                // p_P advances pag_man on each tap and clears manual after page 7, which ends this
                // loop and leaves opcmenu at 0.
                if (opcmenu == 5) {
                    manual = true;

                    pag_man = 1;
                    while (manual) {

                        pinta_fondo(2);
                        //Color tinta
                        g.setColor(200, 40, 40);
                        if (pag_man == 1) {
                            divide_texto("INSTRUCCIONES(1)|El objetivo del juego es colocar los adonornos navideños en el arbol de Navidad.|Las galletitas te dan vida y las tormentas te la quitan.|Si quedas sin energia PIERDES. Si logras colocar todos los adornos GANAS.");
                        }
                        if (pag_man == 2) {
                            divide_texto("INSTRUCCIONES(2)|La cantidad de vida que te quitan las tormentas azules aumenta cada vez que las toques. El tiempo también juega en tu contra puesto que te va restando energía lentamente.");
                        }
                        if (pag_man == 3) {
                            divide_texto("INSTRUCCIONES(3)|ELEMENTOS|ARBOL: Coloca los adornos en el arbol.|PERGAMINO: Cuando lo tengas se activará la vista del MAPA.|FLECHAS: Indican que en esa dirección existe más tablero de juego.");
                        }
                        if (pag_man == 4) {
                            divide_texto("INSTRUCCIONES(4)|Si el MAPA está activado, PINCHA en él y se mostrará un plano de la zona de juego. Las pantallas visitadas aparecen con los elementos. Las pantallas NO visitadas aún aparecen en negro. Los puntos de colores son los elementos que hay en ellas. El punto AZUL es nuestro personaje.");
                        }
                        if (pag_man == 5) {
                            divide_texto("INSTRUCCIONES(5)|TABLERO DE JUEGO|En la parte superior izquierda de la pantalla esta situada la barra de energia. En la parte superior derecha aparece un MAPA tachado. Cuando encuentres el pergamino se activará el mapa.");
                        }
                        if (pag_man == 6) {
                            divide_texto("INSTRUCCIONES(6)|MOVIMIENTO|Toca la pantalla tactil hacia donde quieras que se mueva el personaje. Si no hay obstaculos por medio, el personaje se moverá hacia esa dirección.|Para pasar de pantalla toca en los bordes de la pantalla.");
                        }
                        if (pag_man == 7) {
                            divide_texto("INSTRUCCIONES(7)|RECORDS|Sólo se almacena un record por cada nivel.|El record se logra completando el nivel en el menor tiempo posible.|Un record NO es valido si no se ha visitado almenos la mitad de las pantallas del tablero.");
                        }
                        g.setColor(40, 0, 40);
                        g.drawString("ACEPTAR", (getWidth() - g.getFont().stringWidth("ACEPTAR")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
                        flushGraphics();
                        noel.waitfor_manual = true;
                        while (noel.waitfor_manual) {
                        }
                    }
                }
                // The list stays drawn until a tap clears scores.
                if (opcmenu == 6) {
                    scores = true;

                    opcmenu = 0;
                    flushGraphics();

                    pinta_fondo(2);
                    g.setColor(255, 255, 255);

                    Pinta_records(8);
                    flushGraphics();
                    while (scores) {
                    }

                }
            }
            // Reached only when the Salir option (7) ends the menu loop.
            noel.destroyApp(true);
        }

        private void input() {
            int keyStates = getKeyStates();
            // Exact equality changes volume only when up or down is the only key held; the same
            // key also moves the character below.
            if (keyStates == UP_PRESSED) {
                changeVolume(+5);
            }
            if (keyStates == DOWN_PRESSED) {
                changeVolume(-5);
            }

            // Keys walk by targeting the screen edge in that direction, reusing the touch movement
            // in procesa.
            if ((keyStates & LEFT_PRESSED) != 0) {
                // Mover hacia la izquierda
                procesa(0, currentY);
            }
            if ((keyStates & RIGHT_PRESSED) != 0) {
                // Mover hacia la derecha

                if (currentX + 5 < width) {
                    procesa(getWidth(), currentY);
                }
            }
            if ((keyStates & UP_PRESSED) != 0) {
                procesa(currentX, 0);
            }
            if ((keyStates & DOWN_PRESSED) != 0) {
                procesa(currentX, getHeight());
            }
        }

        /**
         * Moves the spiral 5 px in one of four random directions, then may step it 1 px toward the
         * player on each axis. The chance is d > 75 - 4 * nivel: 28 of 100 values at level 1 and
         * 56 at level 8.
         */
        private void mueve_fantasma() {
            int d = rand.nextInt(4) + 1;
            int x = sprfantasma.getX();
            int y = sprfantasma.getY();
            switch (d) {
                case 1:
                    y -= 5;
                    break;
                case 2:
                    y += 5;
                    break;
                case 3:
                    x += 5;
                    break;
                case 4:
                    x -= 5;
                    break;
            }
            // Si nivel es alto perseguirá al jugador
            // A mayor nivel, más posibilidades tendrá de seguir al personaje
            d = rand.nextInt(100);
            if (d > 75 - (4 * noel.nivel)) {
                if (currentX < x) {
                    x--;
                } else {
                    x++;
                }
                if (currentY < y) {
                    y--;
                } else {
                    y++;
                }
            }
            if (x < 0) {
                x = 0;
            }
            if (x > getWidth() - sprfantasma.getWidth()) {
                x = getWidth() - sprfantasma.getWidth();
            }
            // The minimum of 20 keeps the spiral below the HUD row.
            if (y < 20) {
                y = 20;
            }
            if (y > getHeight() - sprfantasma.getHeight()) {
                y = getHeight() - sprfantasma.getHeight();
            }
            sprfantasma.setPosition(x, y);
        }

        /**
         * Blocks the calling thread, checking every 100 ms, until a tap clears waitfor_debug.
         */
        private void drawDebug(String texto) {
            pinta_fondo(2);

            g.setColor(255, 0, 255);
            divide_texto("DEPURACION ACTIVADA|----------------------|" + texto);
            noel.waitfor_debug = true;
            flushGraphics();
            do {
                try {
                    Thread.sleep(delay * 2);
                } catch (InterruptedException ie) {
                }
            } while (noel.waitfor_debug);

        }

        /**
         * Cells are width / (maxpx + 1) wide, leaving half a cell as margin on each side. With
         * width 240 at level 1, cells are 80 px wide starting at x = 40 and 120. Positions inside
         * a screen are divided by the same factor. Markers shrink as the level rises.
         */
        private void drawMapa() {
            // Dibuja el mapa
            double factorx = noel.maxpx + 1;
            double factory = noel.maxpy + 1;
            int ancho = (int) (getWidth() / factorx);
            int alto = (int) (getHeight() / factory);
            int dx = ancho / 2;
            int dy = alto / 2;
            for (int i = 1; i <= noel.maxpx; i++) {
                for (int j = 1; j <= noel.maxpy; j++) {
                    if (p[i][j].visitado) {
                        g.setColor(128, 128, 128);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    g.fillRect((i - 1) * ancho + dx, (j - 1) * alto + dy, ancho, alto);
                    g.setColor(255, 255, 255);
                    g.drawRect((i - 1) * ancho + dx, (j - 1) * alto + dy, ancho, alto);
                    // The player marker is drawn in the current cell whether or not it has been
                    // visited.
                    if (px == i && py == j) {
                        g.setColor(80, 80, 255);
                        g.fillRect((int) ((i - 1) * ancho + dx + (currentX + 10) / factorx), (int) ((j - 1) * alto + dy + (currentY + 20) / factory), 8 - noel.nivel + 4, 8 - noel.nivel + 4);
                    }
                    // Walls and items are shown only for visited screens.
                    if (p[i][j].visitado) {
                        g.setColor(64, 255, 64);
                        int k;
                        for (k = 0; k < p[i][j].n_m; k++) {
                            g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].m[k].x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].m[k].y + 10) / factory), (8 - noel.nivel) / 2 + 2, (8 - noel.nivel) / 2 + 2);
                        }
                        g.setColor(255, 210, 80);
                        for (k = 0; k < p[i][j].n_c; k++) {
                            if (p[i][j].c[k].visible) {
                                g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].c[k].x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].c[k].y + 10) / factory), (8 - noel.nivel) / 2 + 2, (8 - noel.nivel) / 2 + 2);
                            }
                        }
                        g.setColor(0, 0, 0);
                        for (k = 0; k < p[i][j].n_v; k++) {
                            if (p[i][j].v[k].visible) {
                                g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].v[k].x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].v[k].y + 10) / factory), (8 - noel.nivel) / 2 + 2, (8 - noel.nivel) / 2 + 2);
                            }
                        }
                        g.setColor(255, 255, 255);
                        if (p[i][j].fan.visible) {
                            g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].fan.x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].fan.y + 10) / factory), 8 - noel.nivel + 3, 8 - noel.nivel + 3);
                        }
                        g.setColor(130, 80, 0);
                        if (p[i][j].arbol.visible) {
                            g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].arbol.x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].arbol.y + 10) / factory), 8 - noel.nivel + 3, 8 - noel.nivel + 6);
                        }
                        g.setColor(255, 0, 0);
                        for (k = 0; k < p[i][j].n_a; k++) {
                            // Dibujo el círculo para marcar el adorno de la pantalla
                            if (p[i][j].a[k].visible) {
                                g.fillArc((int) ((i - 1) * ancho + dx + (p[i][j].a[k].x + 10) / factorx) + 1, (int) ((j - 1) * alto + dy + (p[i][j].a[k].y + 10) / factory) + 1, (8 - noel.nivel) / 2 + 4, (8 - noel.nivel) / 2 + 4, 0, 360);
                            }
                        }

                    }
                }
            }
        }

        /**
         * Paints the current screen; the call order is the layering, from edge arrows and walls up
         * to the player, spiral and HUD on top.
         */
        private void drawElementos() {
            if (p[px][py].norte) {
                sprflechas.setPosition(getWidth() / 2 - 20, 0);
                sprflechas.setFrame(0);
                sprflechas.paint(g);
            }
            if (p[px][py].sur) {
                sprflechas.setPosition(getWidth() / 2 - 20, getHeight() - 40);
                sprflechas.setFrame(1);
                sprflechas.paint(g);
            }
            if (p[px][py].este) {
                sprflechas.setPosition(getWidth() - 40, getHeight() / 2 - 20);
                sprflechas.setFrame(2);
                sprflechas.paint(g);
            }
            if (p[px][py].oeste) {
                sprflechas.setPosition(0, getHeight() / 2 - 20);
                sprflechas.setFrame(3);
                sprflechas.paint(g);
            }
            int i;
            // Pinto los muros
            for (i = 0; i < p[px][py].n_m; i++) {
                sprmuros[i].paint(g);
            }

            // Pinto la comida
            for (i = 0; i < p[px][py].n_c; i++) {
                sprcomida[i].paint(g);
            }
            // Pinto los adornos que están por ahí tirados
            for (i = 0; i < p[px][py].n_a; i++) {
                spradornos[i].paint(g);
            }
            // Pinto el arbol
            sprarbol.paint(g);
            // Pinto los adornos que tiene el arbol
            for (i = 0; i < p[px][py].n_aa; i++) {
                spradornosa[i].paint(g);
            }

            // Poison advances one frame every fourth call, about every 200 ms at the 50 ms delay.
            if (delay_v == 4) {
                delay_v = 1;
                for (i = 0; i < p[px][py].n_v; i++) {
                    sprveneno[i].nextFrame();
                }
            } else {
                delay_v++;
            }
            for (i = 0; i < p[px][py].n_v; i++) {
                sprveneno[i].paint(g);
            }
            // Pinto el pergamino con el mapa
            sprpergamino.paint(g);

            sprite.setPosition(currentX, currentY);
            sprite.paint(g);

            // The spiral moves once per drawn frame, so its speed follows the frame rate.
            mueve_fantasma();
            sprfantasma.nextFrame();
            sprfantasma.paint(g);

            //Barra de energía.
            g.fillRoundRect(5, 4, ncomida * (getWidth() / 2) / 10000, 6, 8, 8);
            if (tiene_adorno > -1) {
                sprtieneadorno.setPosition(getWidth() / 2 + 15, 0);
                sprtieneadorno.setFrame(tiene_adorno);
                sprtieneadorno.setVisible(true);
                sprtieneadorno.paint(g);
            }
            sprmapa.setPosition(getWidth() / 2 + 45, 0);
            if (tiene_mapa) {
                sprmapa.setFrame(0);
            } else {
                sprmapa.setFrame(1);
            }
            sprmapa.setVisible(true);
            sprmapa.paint(g);
            sprmusica.setPosition(getWidth() - 30, -5);
            if (noel.playmusica) {
                sprmusica.setFrame(0);
            } else {
                sprmusica.setFrame(1);
            }
            sprmusica.setVisible(true);
            sprmusica.paint(g);
        }

        /**
         * A record counts only if at least half the screens, rounded down, were visited: 4 of 9 at
         * level 2.
         */
        private boolean valida_record() {
            int n = 0;
            for (int i = 1; i <= noel.nivel + 1; i++) {
                for (int j = 1; j <= noel.nivel + 1; j++) {
                    if (p[i][j].visitado) {
                        n++;
                    }
                }
            }
            if (n >= ((noel.nivel + 1) * (noel.nivel + 1) / 2)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Draws one frame, choosing the first matching state: instructions, win, defeat, exit
         * confirmation, map (only once the scroll is held), or the playfield. The win branch also
         * blocks for the tap, runs name entry and saving, and stops the game.
         */
        private void drawScreen(Graphics g) {
            //Draw all drawables
            pinta_fondo(2);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            //Color tinta
            g.setColor(200, 40, 40);
            if (instrucciones) {
                divide_texto("INSTRUCCIONES|Coloca los adornos en el arbol. Los adornos estan repartidos por el mapa de juego. Solo se puede llevar un adorno a la vez. Al tocar el arbol el adorno se coloca automaticamente.|Si quedas sin energia PIERDES. Coloca todos los adornos y GANAS.");
                g.drawString("ACEPTAR", (getWidth() - g.getFont().stringWidth("ACEPTAR")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
            } else {
                if (victoria) {
                    if (noel.playmusica) {
                        PlayMusic(2);
                    }
                    g.drawImage(noel.arbol_adornado, (getWidth() - noel.arbol_adornado.getWidth()) / 2, (getHeight() - noel.arbol_adornado.getHeight()) / 2 - 20, 0);
                    g.drawString("¡HAS GANADO!", (getWidth() - g.getFont().stringWidth("¡HAS GANADO!")) / 2, getHeight() - 55, Graphics.TOP | Graphics.LEFT);
                    hfin = new Date();
                    fin = hfin.getTime();
                    // Long division gives hundredths of a second, so 83456 ms becomes 8345 and
                    // tiempo / 100 shows 83.45.
                    tiempo = (fin - ini) / 10;
                    if ((tiempo / 100) < Double.valueOf(noel.record[noel.nivel].tiempo).doubleValue() && valida_record()) {
                        hayrecord = true;
                    }
                    if (hayrecord) {
                        g.setColor(200, 40, 40);
                        g.drawString("¡NUEVO RECORD!", (getWidth() - g.getFont().stringWidth("¡NUEVO RECORD!")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
                        g.drawString("Nivel " + noel.nivel + ": " + (tiempo / 100), (getWidth() - g.getFont().stringWidth("Nivel " + noel.nivel + ": " + (tiempo / 100))) / 2, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
                        g.setColor(40, 0, 40);
                    }
                    flushGraphics();
                    // Waits on the game thread until a tap clears victoria.
                    while (victoria) {
                    }
                    if (noel.playmusica) {
                        PlayMusic(1);
                    }
                    if (hayrecord) {
                        input_nombre = true;
                        // Name entry blocks until confirmed; graba_fichero then stores this
                        // level's time.
                        st_nombre = Nombre();
                        graba_fichero();
                        input_nombre = false;
                        hayrecord = false;
                    }
                    stop();
                } else {
                    if (derrota) {
                        // Makes the next SALIR tap leave at once and silences hit sounds.
                        salir = true;
                        g.drawImage(noel.arbol_quemado, (getWidth() - noel.arbol_quemado.getWidth()) / 2, 25, 0);
                        g.drawString("¡HAS PERDIDO!", (getWidth() - g.getFont().stringWidth("¡HAS PERDIDO!")) / 2, getHeight() - 50, Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (aviso) {
                            g.drawString("¿SALIR REALMENTE?", (getWidth() - g.getFont().stringWidth("¿SALIR REALMENTE?")) / 2, getHeight() / 2 + 40, Graphics.TOP | Graphics.LEFT);
                            g.drawString("SI         NO", (getWidth() - g.getFont().stringWidth("SI         NO")) / 2, getHeight() / 2 + 70, Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (ver_mapa && tiene_mapa) {
                                drawMapa();
                            } else {
                                drawElementos();
                            }
                        }
                    }
                }
            }
            if (!instrucciones && !aviso) {
                g.setColor(40, 0, 40);
                // Drawn where p_R accepts the exit tap, the bottom-right 60 x 20 px.
                g.drawString("SALIR", getWidth() - 50, getHeight() - 20, Graphics.TOP | Graphics.LEFT);

                if (noel.depura) {
                    g.drawString("" + px + ":" + py, getWidth() - 50, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(noel.st, getWidth() - 100, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            flushGraphics();
        }

        /**
         * Copies every item of p[px][py] into the shared sprites; required after any change of px
         * or py before drawing or collision tests.
         */
        private void cambia_pantalla() {
            asigna_muros_sprite(px, py);
            asigna_comida_sprite(px, py);
            asigna_veneno_sprite(px, py);
            asigna_adornos_sprite(px, py);
            asigna_adornosarbol_sprite(px, py);
            sprfantasma.setVisible(p[px][py].fan.visible);
            sprfantasma.setPosition(p[px][py].fan.x, p[px][py].fan.y);
            sprarbol.setVisible(p[px][py].arbol.visible);
            sprarbol.setPosition(p[px][py].arbol.x, p[px][py].arbol.y);
            sprpergamino.setVisible(p[px][py].pergamino.visible);
            sprpergamino.setPosition(p[px][py].pergamino.x, p[px][py].pergamino.y);
        }

        /**
         * The spiral position is saved first so each screen's spiral resumes where it was left. At
         * most one edge crossing happens per call, and the player reappears just inside the
         * opposite edge.
         */
        private void mira_si_cambia_pantalla() {
            boolean cambio = false;
            p[px][py].fan.x = sprfantasma.getX();
            p[px][py].fan.y = sprfantasma.getY();
            if (currentX < 10 && px > 1) {
                px--;
                cambio = true;
                // width - 30 is exactly the right-edge threshold, which tests with >, so arriving
                // here does not bounce straight back.
                currentX = getWidth() - 30;
            }
            if (currentY < 10 && !cambio && py > 1) {
                py--;
                cambio = true;
                currentY = getHeight() - 40;
            }
            if (currentX > getWidth() - 30 && !cambio && px < noel.maxpx) {
                px++;
                cambio = true;
                currentX = 10;
            }
            if (currentY > getHeight() - 40 && !cambio && py < noel.maxpy) {
                py++;
                cambio = true;
                currentY = 10;
            }
            if (cambio) {
                cambia_pantalla();
                p[px][py].visitado = true;
            }
        }

        /**
         * True when the foot probe at that spot touches no wall; the character sprite is moved
         * there as a side effect.
         */
        public boolean ok(int currentX, int currentY) {

            if (choca_capa_muro(currentX, currentY, false)) {
                return false;
            } else {
                return true;
            }

        }

        /**
         * Steps from the character centre, taken as (currentX + 16, currentY + 16), toward (x, y).
         * Diagonals are tried first, then left, up, right and down, and the first free step is
         * taken, so a blocked diagonal slides along one axis. A direction reached its last frame
         * restarts at its first: left cycles 6, 7, 8.
         */
        public void procesa(int x, int y) {
            boolean movido = false;
            // Within one step of the target the axis snaps to it; the centre then equals the
            // target and that axis stops.
            if (Math.abs(currentX - x + 16) < paso) {
                currentX = x - 16;
            }
            if (Math.abs(currentY - y + 16) < paso) {
                currentY = y - 16;
            }
            int x1 = currentX;
            int y1 = currentY;
            int d = ult_dir;
            if (x < currentX + 16 && y < currentY + 16 && !movido) {
                if (ok(currentX - paso, currentY - paso)) {
                    movido = true;
                    currentX -= paso;
                    currentY -= paso;
                    if (ult_dir == 4 && sprite.getFrame() != 8) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 4;
                        sprite.setFrame(6);
                    }

                }
            }
            if (x < currentX + 16 && y > currentY + 16 && !movido) {
                if (ok(currentX - paso, currentY + paso)) {
                    movido = true;
                    currentX -= paso;
                    currentY += paso;
                    if (ult_dir == 4 && sprite.getFrame() != 8) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 4;
                        sprite.setFrame(6);
                    }

                }
            }

            if (x > currentX + 16 && y < currentY + 16 && !movido) {
                if (ok(currentX + paso, currentY - paso)) {
                    movido = true;
                    currentX += paso;
                    currentY -= paso;
                    if (ult_dir == 3 && sprite.getFrame() != 11) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 3;
                        sprite.setFrame(9);
                    }

                }
            }
            if (x > currentX + 16 && y > currentY + 16 && !movido) {
                if (ok(currentX + paso, currentY + paso)) {
                    movido = true;
                    currentX += paso;
                    currentY += paso;
                    if (ult_dir == 3 && sprite.getFrame() != 11) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 3;
                        sprite.setFrame(9);
                    }
                }
            }
            if (x < currentX + 16 && !movido) {
                if (ok(currentX - paso, currentY)) {
                    movido = true;
                    currentX -= paso;
                    if (ult_dir == 4 && sprite.getFrame() != 8) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 4;
                        sprite.setFrame(6);
                    }

                }
            }

            if (y < currentY + 16 && !movido) {
                if (ok(currentX, currentY - paso)) {
                    movido = true;
                    currentY -= paso;
                    if (ult_dir == 1 && sprite.getFrame() != 2) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 1;
                        sprite.setFrame(0);
                    }


                }
            }

            if (x > currentX + 16 && !movido) {
                if (ok(currentX + paso, currentY)) {
                    movido = true;
                    currentX += paso;
                    if (ult_dir == 3 && sprite.getFrame() != 11) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 3;
                        sprite.setFrame(9);
                    }


                }
            }

            if (y > currentY + 16 && !movido) {
                if (ok(currentX, currentY + paso)) {
                    movido = true;
                    currentY += paso;
                    if (ult_dir == 2 && sprite.getFrame() != 5) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 2;
                        sprite.setFrame(3);
                    }


                }
            }
            noel.st = "";

            // Undoes the step if the final spot, including a snap, lands in a wall, and leaves the
            // sprite at the accepted position for colisiones.
            if (choca_capa_muro(currentX, currentY, false)) {
                currentX = x1;
                currentY = y1;
                ult_dir = d;
            }
            mira_si_cambia_pantalla();
        }

        public void pressPointer(int x, int y) {
            p_P(x, y);
        }

        public void pointerPressed(int x, int y) {
            p_P(x, y);
        }

        /**
         * Runs on the event thread while run() busy-waits on flags. Clearing every wait flag at
         * the end, after opcmenu, pag_man and manual are set, means one tap releases whichever
         * loop is currently blocked (menu, manual page, debug screen) with the values it reads.
         */
        public void p_P(int x, int y) {
            tactil_pulsado = true;
            XX = x;
            YY = y;

            // Selección de opción del menú
            opcmenu = (int) (y / (getHeight() * noel.factor_menu));
            if (manual) {
                // Para saltar entre página y página del manual
                opcmenu = 0;
                pag_man++;
                if (pag_man == 8) {
                    manual = false;
                }
            }
            if (input_nombre) {
                // Name entry uses columns a tenth of the width wide; columns 1..8 hold letters. A
                // tap in the upper half shows the next letter and in the lower half the previous
                // one; the bottom 40 px confirm.
                int a = getWidth() / 10;
                if (y > getHeight() - 40) {
                    input_nombre = false;
                } else if (x / a >= 1 && x / a < noel.tope && noel.sprletras[x / a] != null) {
                    if (y < getHeight() / 2) {
                        noel.sprletras[x / a].nextFrame();
                    } else {
                        noel.sprletras[x / a].prevFrame();
                    }
                }
            }
            if (victoria) {
                victoria = false;
            }
            if (scores) {
                opcmenu = 0;
                scores = false;
            }
            if (isPlay) {
                // Selección jugando al menú
                opcmenu = 0;
                if (instrucciones) {
                    instrucciones = false;
                }
                if (aviso) {
                    // Mitad derecha: NO; mitad izquierda: SI
                    if (x > getWidth() / 2) {
                        aviso = false;
                    } else {
                        stop();
                    }

                }
                // Seleccion de ver_mapa
                if (ver_mapa) {
                    ver_mapa = false;
                }
            }
            if (noel.waitfor_menu) {
                noel.waitfor_menu = false;
            }
            if (noel.waitfor_manual) {
                noel.waitfor_manual = false;
            }
            if (noel.waitfor_debug) {
                noel.waitfor_debug = false;
            }
        }

        /**
         * Dragging moves the walking target without the menu and state handling of a press.
         */
        public void dragPointer(int x, int y) {
            tactil_pulsado = true;
            XX = x;
            YY = y;
        }

        public void pointerDragged(int x, int y) {
            tactil_pulsado = true;
            XX = x;
            YY = y;
        }

        public void releasePointer(int x, int y) {
            p_R(x, y);
        }

        public void pointerReleased(int x, int y) {
            p_R(x, y);
        }

        /**
         * Stops walking and shows the idle frame, 1 after moving up and 4 otherwise. It also
         * handles the HUD taps: map icon, music icon and the SALIR corner.
         */
        public void p_R(int x, int y) {
            tactil_pulsado = false;
            XX = x;
            YY = y;
            if (isPlay) {
                if (ult_dir == 1) {
                    sprite.setFrame(1);
                } else {
                    sprite.setFrame(4);
                }
                // Opens the map request; drawScreen shows the map only once the scroll has been
                // found, and the next tap closes it.
                if ((x >= sprmapa.getX() && x <= sprmapa.getX() + sprmapa.getWidth()) && (y >= sprmapa.getY() && y <= sprmapa.getY() + sprmapa.getHeight())) {
                    ver_mapa = true;
                }
                if (x > sprmusica.getX() && x < sprmusica.getX() + sprmusica.getWidth() && y > sprmusica.getY() && y < sprmusica.getY() + sprmusica.getHeight()) {
                    noel.playmusica = !noel.playmusica;

                    if (noel.playmusica) {
                        Tmenu[3] = "Sonido ON";
                    } else {
                        Tmenu[3] = "Sonido OFF";
                    }
                    // Turning music on also turns the sound effects on.
                    if (noel.playmusica) {
                        noel.playefectos = true;
                    }
                    PlayMusic(1);
                }

                if (x > getWidth() - 60 && y > getHeight() - 20) {
                    // After defeat one tap leaves; otherwise the first tap asks for confirmation.
                    if (salir) {
                        stop();
                    } else {
                        aviso = true;
                    }
                }
            }
        }

        /**
         * c selects the style: 1 for the main menu (bars 11% of the height, 15% margin, 70% wide),
         * otherwise the score list (10%, 5%, 90%). Bar i starts at height * factor * i, the layout
         * p_P assumes when it maps a tap to an option.
         */
        private void menu(Graphics g, int n, String[] Tmenu, int c) {
            //Muestra el menú
            double factor;
            if (c == 1) {
                factor = noel.factor_menu;
            } else {
                //Alto de las barras de los menús
                factor = 0.1;
            }
            double factor2;
            if (c == 1) {
                // Espacio en blanco antes de empezar a pintar la barra
                factor2 = 0.15;
            } else {
                factor2 = 0.05;
            }
            double factor3;
            if (c == 1) {
                factor3 = 0.70;
            } else {
                factor3 = 0.9;
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            int pancho, palto, tancho;
            pancho = getWidth();
            palto = getHeight();

            //Color de fondo.
            if (c == 1) {
                g.setColor(128, 128, 255);
            }
            if (c == 2) {
                g.setColor(128, 255, 255);
            }
            g.fillRect(0, 0, pancho, palto);

            // The tiled background covers the plain fill drawn just before.
            pinta_fondo(2);
            //Color tinta
            g.setColor(120, 120, 0);
            tancho = g.getFont().stringWidth(Tmenu[0]);
            g.drawString(Tmenu[0], (pancho - tancho) / 2, (int) (palto * 0.03), Graphics.TOP | Graphics.LEFT);

            for (int i = 1; i <= n; i++) {
                //Color de fondo.
                if (c == 1) {
                    g.setColor(92, 92, 148);
                }
                if (c == 2) {
                    g.setColor(128, 128, 200);
                }
                g.fillRoundRect((int) (pancho * factor2), (int) (palto * factor * i), (int) (pancho * factor3), (int) (palto * factor - 3), 10, 10);
                g.setColor(0, 0, 0);
                g.drawRoundRect((int) (pancho * factor2), (int) (palto * factor * i), (int) (pancho * factor3) - 1, (int) (palto * factor - 3) - 1, 10, 10);
                tancho = g.getFont().stringWidth(Tmenu[i]);
                g.setColor(255, 255, 255);
                g.drawString(Tmenu[i], (pancho - tancho) / 2, (int) (palto * factor * i) + 7, Graphics.TOP | Graphics.LEFT);

            }
            g.setColor(120, 120, 0);
            g.drawString("by Abetolab", getWidth() - g.getFont().stringWidth("by Abetolab"), getHeight() - 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("Juego TACTIL", 0, getHeight() - 20, Graphics.TOP | Graphics.LEFT);

            flushGraphics();
        }

        /**
         * Codes 3, 4 and 5 play the hit, cookie and ornament effects when effects are on. With
         * music on, 1 starts the background loop unless the win tune is playing and 2 swaps to the
         * win tune; with music off any call stops the background loop.
         */
        public void PlayMusic(int i) {
            if (noel.playefectos) {
                try {
                    if (i == 3) {
                        noel.player_golpe.start();
                    }
                    if (i == 4) {
                        noel.player_comida.start();
                    }
                    if (i == 5) {
                        noel.player_adorno.start();
                    }

                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
            if (noel.playmusica) {
                try {
                    if (i == 1) {
                        if (noel.player_win.getState() != Player.STARTED) {
                            noel.player.start();
                        }
                    }
                    if (i == 2) {
                        noel.player.stop();
                        noel.player_win.start();
                    }
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            } else {
                if (noel.player.getState() == Player.STARTED) {
                    try {
                        noel.player.stop();
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Moves the effect volume by diff and sets the background 30 below the level the effect
         * player accepted: from 50 with diff 5, effects go to 55 and music to 25. Without an
         * effect control the background moves opposite to diff.
         */
        private void changeVolume(int diff) {
            int nivel = -1;
            if (noel.player_golpe != null) {
                VolumeControl vc = (VolumeControl) noel.player_golpe.getControl("VolumeControl");
                if (vc != null) {
                    nivel = vc.setLevel(vc.getLevel() + diff);
                }
            }

            if (noel.player != null) {
                VolumeControl vc = (VolumeControl) noel.player.getControl("VolumeControl");
                if (vc != null) {
                    int cv = vc.getLevel();
                    if (nivel == -1) {
                        cv -= diff;
                    } else {
                        cv = nivel - 30;
                    }
                    vc.setLevel(cv);
                }
            }

        }

        /**
         * Picks one of two background tunes, the first for 49 of the 100 draws, and creates the
         * effect and win players from bundled MIDI files.
         */
        public void musica() {
            String st = "";

            try {
                try {
                    // create a player for our tune that is in .mid format
                    // Y ya de paso creamos el sonido de los efectos
                    if (rand.nextInt(100) > 50) {
                        st = "/jingle2.mid";
                    } else {
                        st = "/xmasmedl2.mid";
                    }
                    InputStream is = this.getClass().getResourceAsStream(st);
                    noel.player = Manager.createPlayer(is, "audio/midi");
                    InputStream is2 = this.getClass().getResourceAsStream("/win4.mid");
                    noel.player_win = Manager.createPlayer(is2, "audio/midi");
                    
                    InputStream is3 = this.getClass().getResourceAsStream("/veneno4.mid");
                    noel.player_golpe = Manager.createPlayer(is3, "audio/midi");
                    InputStream is4 = this.getClass().getResourceAsStream("/ok1.mid");
                    noel.player_comida = Manager.createPlayer(is4, "audio/midi");
                    InputStream is5 = this.getClass().getResourceAsStream("/ok2.mid");
                    noel.player_adorno = Manager.createPlayer(is5, "audio/midi");

                } catch (IOException ex) {
                    st = ex.getMessage();
                } catch (MediaException ex) {

                    st = ex.getMessage();
                }

                // Loops the background tune 99 times.
                noel.player.setLoopCount(99);
                if (noel.playmusica) {
                    noel.player.start();
                    changeVolume(5);
                }

            } catch (MediaException e) {
            }
        }

        public void divide_texto(String texto) {
            boolean lf = false;
            String st2 = "";
            int c1 = 0;
            int c2 = c1;
            for (int l = 1; c2 < texto.length() && l < getHeight() / 20; l++) {
                st2 = "";
                lf = false;
                while (c2 < texto.length() && !lf && g.getFont().stringWidth(st2) + 15 < getWidth()) {
                    c2++;
                    st2 = texto.substring(c1, c2);
                    if (c2 + 1 < texto.length() && texto.substring(c2, c2 + 1).startsWith("|")) {
                        lf = true;
                    }
                }
                int c3 = c2 - 1;
                if (!lf) {
                    //Se retrocede el puntero hasta la última palabra para que no corte líneas
                    while (!texto.substring(c3, c3 + 1).startsWith(" ") && c3 > c1) {
                        c3--;
                    }
                }
                if (c2 < texto.length()) { // mirar que no se salga
                    if (c3 == c1) {
                        // La línea ya no cabe
                        // Si no hay espacios en blanco, las líneas pueden cortarse
                        c3 = c2;
                    } else {
                        c2 = c3 + 1;
                        st2 = texto.substring(c1, c2);
                    }
                }
                g.drawString(st2, (getWidth() - g.getFont().stringWidth(st2)) / 2, l * 20, Graphics.TOP | Graphics.LEFT);
                c1 = c2;
                if (lf) {
                    // Skips the '|' so it is not drawn at the start of the next line.
                    c1++;
                }
            }
        }

        /**
         * Lists levels 1..n as "Nivel i: name time" using the score-list style of menu.
         */
        private void Pinta_records(int n) {
            String[] Tscores = new String[9];
            Tscores[0] = "TOP RECORDS";

            for (int i = 1; i <= n; i++) {
                Tscores[i] = "Nivel " + i + ": " + noel.record[i].nombre + "  " + noel.record[i].tiempo;
            }
            menu(g, 8, Tscores, 2);
        }

        /**
         * Opens or creates the "noel" store and starts from a default table. If record 1 exists
         * its text replaces the default. Eight "name:time;" entries are then parsed, each split at
         * its first ':'.
         */
        public void lee_fichero() {
            myStore = null;
            // Enlace con la base de datos
            try {
                // Y la abrimos
                myStore = RecordStore.openRecordStore("noel", true);
                int nreg = myStore.getNumRecords();
                noel.Trecord = "AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;";
                int i;
                for (i = 1; i <= 8; i++) {
                    noel.record[i].nombre = "AAAAAAAA";
                    noel.record[i].tiempo = "999.00";
                }

                if (nreg > 0) {
                    noel.Trecord = new String(myStore.getRecord(1));
                }
                for (i = 1; i <= 8; i++) {
                    int j = noel.Trecord.indexOf(";");
                    String aux = noel.Trecord.substring(0, j);
                    noel.Trecord = noel.Trecord.substring(j + 1);
                    j = aux.indexOf(":");
                    noel.record[i].nombre = aux.substring(0, j);
                    noel.record[i].tiempo = aux.substring(j + 1);
                }
                myStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            try {
                myStore.closeRecordStore();
            } catch (RecordStoreException frse) {
                noel.st_err = frse.getMessage();
            }
        }

        /**
         * Stores the current level's time, as seconds with decimals such as 83.45, and name, then
         * writes all eight entries as record 1, adding it on the first save and overwriting it
         * afterwards.
         */
        public void graba_fichero() {
            myStore = null;
            // Enlace con la base de datos
            try {
                // Y la abrimos
                myStore = RecordStore.openRecordStore("noel", true);
                int nreg = myStore.getNumRecords();
                noel.record[noel.nivel].tiempo = "" + (tiempo / 100);
                noel.record[noel.nivel].nombre = st_nombre;
                noel.Trecord = "";
                for (int i = 1; i <= 8; i++) {
                    noel.Trecord += noel.record[i].nombre + ":" + noel.record[i].tiempo + ";";
                }
                byte[] bytes = noel.Trecord.getBytes();
                // Se registra el record
                if (nreg == 0) {
                    myStore.addRecord(bytes, 0, bytes.length);
                } else {
                    myStore.setRecord(1, bytes, 0, bytes.length);
                }
                myStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                noel.st_err = ex.getMessage();
            }
            try {
                myStore.closeRecordStore();
            } catch (RecordStoreException frse) {
                noel.st_err = noel.st_err + "\n" + frse.getMessage();
            }
        }

        /**
         * Tiles the chosen background image at 100 px steps over the whole canvas; nf 2 and 3 pick
         * the two background images.
         */
        private void pinta_fondo(int nf) {
            for (int j = 0; j < getHeight(); j += 100) {
                for (int i = 0; i < getWidth(); i += 100) {
                    if (nf == 2) {
                        g.drawImage(noel.fondo2, i, j, 0);
                    }
                    if (nf == 3) {
                        g.drawImage(noel.fondo3, i, j, 0);
                    }
                }
            }
        }

        /**
         * Shows eight letter sprites with arrows in columns i * width / 10, redrawn every 100 ms
         * until p_P clears input_nombre. Each sprite's frame indexes the 27-character alphabet,
         * frame 0 being 'A' and 26 the '.', giving an eight-character name.
         */
        private String Nombre() {
            String l = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.";
            String name = "";
            int anc = getWidth() / 10;
            int alt = getHeight() / 8;

            int i;
            try {
                Image letras = Image.createImage("/letras_azul2.png");
                Image up = Image.createImage("/up.png");
                Image down = Image.createImage("/down.png");
                for (i = 1; i < noel.tope; i++) {
                    noel.sprletras[i] = new Sprite(letras, 24, 33);
                    noel.sprup[i] = new Sprite(up, 24, 40);
                    noel.sprdown[i] = new Sprite(down, 24, 40);
                    noel.sprletras[i].setFrame(0);

                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            input_nombre = true;

            do {
                pinta_fondo(3);
                g.setColor(200, 40, 40);
                g.drawString("INTRODUCE TU NOMBRE", (getWidth() - g.getFont().stringWidth("INTRODUCE TU NOMBRE")) / 2, 20, Graphics.TOP | Graphics.LEFT);

                for (i = 1; i < noel.tope; i++) {
                    noel.sprup[i].setPosition(i * anc, 2 * alt);
                    noel.sprletras[i].setPosition(i * anc, 3 * alt);
                    noel.sprdown[i].setPosition(i * anc, 4 * alt);
                    noel.sprletras[i].paint(g);
                    noel.sprup[i].paint(g);
                    noel.sprdown[i].paint(g);
                }
                g.drawString("ACEPTAR", (getWidth() - g.getFont().stringWidth("ACEPTAR")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);

                flushGraphics();
                try {
                    Thread.sleep(delay * 2);
                } catch (InterruptedException ie) {
                }
            } while (input_nombre);
            for (i = 1; i < noel.tope; i++) {
                name = name + l.substring(noel.sprletras[i].getFrame(), noel.sprletras[i].getFrame() + 1);

            }
            return name;
        }
    }
}
