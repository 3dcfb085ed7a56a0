/*
 * Runs a one-on-one fighting game on a MIDP GameCanvas as a state machine keyed by gameState: 0 is
 * the title menu, 1 character selection, 2 the round screen, 3 the fight, 4 a round won, 5 a round
 * lost and 6 the final winner screen. Two threads drive it. GamePainter polls keys through
 * keyEvents() and requests repaints, while GameTimer runs calculate() only while gameState is 3;
 * both methods are synchronized on the canvas, and paint() draws whatever state they leave.
 * calculate() advances the player's and the computer fighter's animations and applies their
 * velocities. It resolves blows by pixel collision against a second, unpainted shadow sprite, and
 * ends a round by switching to a result state that keyEvents() then handles. init() must run once
 * to start both threads and call beginGame(), and resetPos() needs both fighters loaded before it
 * can position them.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Most fields are written by keyEvents() and calculate(), which both hold the canvas lock, and are
 * read without the lock by paint() on the display thread.
 */
public class cnv extends GameCanvas {

    /**
     * Owner whose destroyApp() is called from the title menu's exit item and from the final winner
     * screen.
     */
    public Predators Mum;
    /**
     * Both worker threads keep looping while this is false; init() clears it before starting them.
     */
    private boolean loop;
    private int gameState;
    /**
     * Target length in milliseconds of one painter tick; the painter sleeps off whatever time the
     * tick did not use, so a tick that took 12 ms is followed by a 38 ms sleep.
     */
    private int paintDelay = 50;
    /**
     * Target length in milliseconds of one fight tick. Every entry of a move table lasts one such
     * tick, so the five-entry move_punch1 plays for about 300 ms.
     */
    private int calculateDelay = 60;
    /**
     * The painter repaints only while this is true. Every screen except the fight clears it inside
     * paint(), so those screens draw once per change; the fight case never clears it, so the fight
     * redraws on every painter tick.
     */
    private boolean sc_repaint;
    /**
     * True only after Sound_on_off() managed to play its test sample; every hit and special sound
     * is guarded by this flag.
     */
    private boolean sound = false;
    private soundPlayer aduket;
    private soundPlayer hit1;
    private soundPlayer hit2;
    /**
     * One flag per character index 0 to 4, true while that character can still be drawn as an
     * opponent. The player's own pick and each opponent met are set false, and beginGame() sets
     * all five back to true.
     */
    private boolean[] chars = new boolean[5];

    /**
     * Sole random source, read only through getarandomval().
     */
    private Random Rnd = new Random();
    
    /**
     * Overlay drawn on top of the two energy bars during the fight; loaded once in init().
     */
    private Image bar;
    
    /**
     * Current full-screen background: the title image in the menu states and a random arena from
     * selectBack() during the fight. Its size at beginGame() fixes iWidth, iHeight and dividor.
     */
    private Image scr_img;
    /**
     * Scratch slot for images that are drawn once and dropped. It is set to null after each use,
     * so at most one of those images is referenced through it at a time.
     */
    private Image temp;
    
    
    GameTimer gameTimer;
    GamePainter gamePainter;
    /**
     * Scale divisor applied to every pixel constant: 1 when the title image is at least 160 by
     * 160, otherwise 2. Integer division applies, so 10/dividor gives 10 or 5 and 30/dividor gives
     * 30 or 15.
     */
    private int dividor;
    /**
     * Size of the title image, taken in beginGame() and used as the layout box on every screen.
     * The box sits bottom-centred, so its top edge is sHeight - iHeight and items are placed at
     * fractions of iHeight below that.
     */
    public int iWidth;
    public int iHeight;
    /**
     * Largest background offset in either direction, set in beginGame(). With dividor 1 and a
     * 240-wide image it is 320/1/2 - 240/2 = 40, so mekan_x stays within -40 to 40 while scrolling.
     */
    private int mekan_x_max;
    /**
     * Flash counter for the fight screen. While it is positive, each paint fills the whole screen
     * instead of drawing the arena, white at 2 and black otherwise, and counts it down by one;
     * beginGame() sets it to 0.
     */
    private int screen_hit;
    /**
     * Fight ticks left before the computer fighter may choose again. calculate() counts it down
     * and calls yapayGerzek() only once it has reached 0.
     */
    private int katatony;
    /**
     * Cursor shared by two screens: 0 sound, 1 start and 2 exit on the title menu, and character
     * index 0 to 4 on the selection screen.
     */
    private int menu;
    /**
     * Idle length that yapayGerzek() imposes after an idle roll; beginGame() sets 5, so such a
     * roll skips the next five fight ticks, about 300 ms.
     */
    private int level;
    /**
     * False while the player stands left of the opponent, facing right with the opponent mirrored;
     * true once they have passed each other. It selects the direction of knockback, lunges,
     * walking and guarding.
     */
    private boolean mirror;
    /**
     * Set only by load_head_me() and load_head_en(), not by the sprite loaders; keyEvents() checks
     * them to skip reloading a fighter already in memory.
     */
    private boolean me_loaded;
    private boolean en_loaded;
    /**
     * Canvas size, read in beginGame() after the constructor has switched to full-screen mode.
     */
    public int sWidth;
    public int sHeight;
    private int ydiff;
    /**
     * Key-release latch for the menu and result screens. It is true only after a painter tick with
     * no key held, so holding a key triggers its action once rather than on every tick.
     */
    private boolean ky_rls = true;
    /**
     * Character index 0 to 4 the player picked on the selection screen.
     */
    private int mine;
    /**
     * Character index of the current opponent; selectEnemy() yields -1 once no candidate is left.
     */
    private int enemy;
    /**
     * Visible fighter sprites. Each has a shadow sprite cut from a separate sheet the same way,
     * moved, animated and transformed in step with it but never painted; a blow is tested with the
     * attacker's shadow against the defender's visible sprite.
     */
    private Sprite me_sp;
    private Sprite me_shadow;
    private Sprite en_sp;
    private Sprite en_shadow;
    /**
     * Per-fighter state for the player and the opponent; x and y copy the sprite's position after
     * each move.
     */
    private stats me_stats = new stats();
    private stats en_stats = new stats();
    /**
     * Zero-based round number within the current match, drawn as 1 to 3 on the round screen.
     */
    private int fight;
    /**
     * Round wins per side in the current match; whichever side reaches 2 ends it.
     */
    private int mewin;
    private int enwin;
    /**
     * Small portraits drawn at both ends of the energy bar during the fight.
     */
    private Image me_head;
    private Image en_head;
    /**
     * Horizontal offset of the arena from the screen centre, kept between -mekan_x_max and
     * mekan_x_max by calculate() and reset to 0 by resetPos().
     */
    private int mekan_x;
    /**
     * Animation tables. Each entry is one fight tick and names a frame of the 3-by-5 sprite sheet
     * (0 to 14), so a table's length is also how many ticks the move lasts; move_walk shows each
     * pose for two ticks.
     */
    private int[] move_stand = {0};
    private int[] move_walk = {0, 0, 1, 1, 2, 2};
    private int[] move_jump = {3};
    private int[] move_hit = {4, 4, 4, 4};
    private int[] move_airhit = {14, 14, 14, 14};
    private int[] move_punch1 = {0, 0, 7, 7, 7};
    private int[] move_punch2 = {0, 0, 5, 5, 6, 6, 6};
    private int[] move_defense = {8, 8, 8, 8, 8, 8};
    private int[] move_airkick = {9};
    /**
     * Plays the hit pose and then frame 10. When it ends, calculate() freezes frame 10 and leaves
     * the fight state.
     */
    private int[] move_dead = {4, 4, 4, 4, 10, 10, 10, 10};
    private int[] move_super = {11, 11, 11, 11};
    /**
     * Nine ticks long. calculate() arms its blow only when 2 ticks remain, so the lunge travels
     * first and the blow lands at the end.
     */
    private int[] move_duper = {12, 12, 12, 13, 13, 13, 13, 13, 13};
    /**
     * The computer's combined form of move_super followed by move_duper, 13 ticks in one sequence.
     */
    private int[] move_super_duper = {11, 11, 11, 11, 12, 12, 12, 13, 13, 13, 13, 13, 13};
    /**
     * Painter ticks to wait before a result screen accepts FIRE. Counting down from 20 to below 0
     * takes 21 ticks, about a second at 50 ms each.
     */
    private int frame;
    /**
     * Distance between the fighters' centre columns. It is refreshed only when yapayGerzek()
     * reaches its measuring branch, so keyEvents() may read a value left over from an earlier
     * tick.
     */
    private int dist;

    /**
     * Total heap size recorded by the first mem_check() call; 0 means it has not been recorded
     * yet.
     */
    private long tot_mem;

    /**
     * Motion and action state of one fighter, shared by keyEvents(), calculate() and
     * yapayGerzek().
     */
    public class stats {

        /**
         * Offset from the sprite's left edge to its centre column while unmirrored. mid_mirror is
         * the same column after TRANS_MIRROR, the frame width minus mid_normal; with a 160-pixel
         * frame and mid_normal 100, mid_mirror is 60.
         */
        int mid_normal = 0;
        /**
         * Frame width, used to find the sprite's right edge at the screen border.
         */
        int wdth;
        int mid_mirror = 0;
        /**
         * Health, starting at 100; any hit that takes it to 0 or below starts the death animation.
         */
        int energy = 100;
        int x = 0;
        int y = 0;
        /**
         * Pixels per fight tick, applied only while an animation is running.
         */
        int vx = 0;
        int vy = 0;
        /**
         * Standing Y set by resetPos(); a jump ends once y drops below it on screen, that is,
         * grows past it.
         */
        int ymax = 0;
        boolean dying;
        /**
         * Fight ticks left in the current animation. 0 means idle, which most new actions require
         * before they start.
         */
        int framesLeft;
        /**
         * hitting means the current move can still land a blow and is cleared when one connects.
         * guarding halves damage taken, and supering marks the window in which FIRE turns
         * move_super into move_duper.
         */
        boolean hitting;
        boolean walking;
        boolean walkback;
        boolean jumping;
        boolean dupering;
        boolean supering;
        boolean guarding;
        boolean dayak;

        /**
         * Ends the current action: it zeroes framesLeft and both velocities and drops every action
         * flag, dying included, but keeps energy, position, centre offsets and ymax.
         */
        public void clear() {
            framesLeft = 0;
            vx = 0;
            vy = 0;
            walking = false;
            jumping = false;
            hitting = false;
            walkback = false;
            supering = false;
            dupering = false;
            guarding = false;
            dayak = false;
            dying = false;
        }
    }

    /**
     * Fight clock. Every calculateDelay milliseconds it runs calculate() if gameState is 3; on
     * every other screen it only sleeps.
     */
    static class GameTimer extends Thread {

        private final cnv owner;

        GameTimer(cnv game) {
            owner = game;
        }

        public void run() {
            long started = 0;
            while (!owner.loop) {
                started = System.currentTimeMillis();
                // Only the fight state needs the physics tick; the other screens advance through
                // keyEvents() on the painter thread.
                if (owner.gameState == 3) {
                    owner.calculate();
                }
                // The tick's own duration is subtracted so the period stays near calculateDelay;
                // if a tick overruns, say to 70 ms, the sleep is skipped entirely.
                started = System.currentTimeMillis() - started;
                try {
                    if (started < owner.calculateDelay) {
                        Thread.sleep(owner.calculateDelay - started);
                    }
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the loop carries on with the next tick.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Input and display clock. It polls keys in every state but repaints only when sc_repaint is
     * set. Key handling therefore runs on this thread, beside calculate() on the timer thread; both
     * hold the canvas's lock, so a key and a fight tick never change the fighters at once.
     */
    static class GamePainter extends Thread {

        private final cnv owner;

        GamePainter(cnv game) {
            owner = game;
        }

        public void run() {
            long started = 0;
            while (!owner.loop) {
                started = System.currentTimeMillis();
                owner.keyEvents();
                if (owner.sc_repaint) {
                    // repaint() only queues a request; paint() runs later on the display thread
                    // and reads whatever state this tick left.
                    owner.repaint();
                }
                started = System.currentTimeMillis() - started;
                try {
                    if (started < owner.paintDelay) {
                        Thread.sleep(owner.paintDelay - started);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * suppress is passed to GameCanvas, which decides whether key events also reach the usual key
     * callbacks; this game reads keys only through getKeyStates(). Nothing starts until init() is
     * called.
     */
    public cnv(boolean suppress, Predators mama) {
        super(suppress);

        setFullScreenMode(true);
        Mum = mama;

    }

    /**
     * Must be called once. It loads the bar overlay, starts both threads and then has beginGame()
     * set up the title screen; with sc_repaint false the painter draws nothing until a key changes
     * something.
     */
    public void init() {
        loop = false;
        sc_repaint = false;

        tot_mem = 0;


        try {
            bar = Image.createImage("/bar.png");
        } catch (IOException ex) {
            System.out.println("bar.png is not loaded properly");
        }

        gameTimer = new GameTimer(this);
        gameTimer.start();

        gamePainter = new GamePainter(this);
        gamePainter.start();
        
        beginGame();

    }

    /**
     * Resets to the title menu with a fresh campaign: round counts at zero, all five characters
     * available, both fighters marked unloaded and the cursor on start. keyEvents() also calls it
     * after the player loses a match.
     */
    private void beginGame() {

        fight = 0;
        mewin = 0;
        enwin = 0;
        
            try {
                scr_img = Image.createImage("/acilis_back.png");
            } catch (IOException ex) {
                System.out.println("acilis_back.png is not loaded properly");
            }
                
        
        // A title image narrower or shorter than 160 pixels selects the half-size layout, halving
        // every pixel constant.
        if(scr_img.getWidth() >= 160 && scr_img.getHeight() >= 160)
            dividor = 1;
        else
            dividor = 2;
        
        iWidth = scr_img.getWidth();
        iHeight = scr_img.getHeight();
        // 320 is the full-size stage width. Half of it less half the image width is left over on
        // each side, because the background is drawn centred on sWidth / 2 + mekan_x.
        mekan_x_max = (320/dividor)/2 - (iWidth/2);
        
        screen_hit = 0;
        
        // State 0 is the title menu, and menu 1 puts the cursor on start.
        gameState = 0;
        katatony = 0;
        level = 5;
        menu = 1;
        
        // Every character becomes available as an opponent again.
        chars[0] = true;
        chars[1] = true;
        chars[2] = true;
        chars[3] = true;
        chars[4] = true;
        
        mirror = false;

        me_loaded = false;
        en_loaded = false;
        
        // Read here, after setFullScreenMode(true) in the constructor, so the size covers the
        // whole screen.
        sWidth = getWidth();
        sHeight = getHeight();
        
        ydiff = (sHeight - iHeight)/2;

        System.gc();

    }

    /**
     * Draws the screen for gameState, with images placed in the bottom-centred iWidth by iHeight
     * box. Screens other than the fight load most of their images from resources on every paint
     * and drop each one right after drawing it.
     */
    public void paint(Graphics g) {
        

        switch (gameState) {
            case 0:

                // Clearing the flag makes the title menu draw once per key change.
                sc_repaint = false;
                // Anchoring at the bottom centre leaves any spare screen height above the image,
                // which is why the menu rows are measured from sHeight - iHeight, the image's top
                // edge.
                g.drawImage(scr_img, sWidth / 2, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                    // The icon follows the current sound flag, so a failed sound test in
                    // Sound_on_off() shows as off.
                    if(sound){
                        try {
                            temp = Image.createImage("/soundOn.png");
                        } catch (IOException ex) {
                            System.out.println("soundOn.png is not loaded properly");
                        }
                    }
                    else{
                        try {
                            temp = Image.createImage("/soundOff.png");
                        } catch (IOException ex) {
                            System.out.println("soundOff.png is not loaded properly");
                        }
                    }
                    // Rows sit iHeight/3 below the image's top, plus 18, 36 and 54 (halved at
                    // dividor 2) for start, exit and the sound icon. With iHeight 240 and dividor
                    // 1, the start row is 98 pixels below the top.
                    g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 3)+ 54/dividor, Graphics.VCENTER | Graphics.HCENTER);
                    temp = null;
                    System.gc();
                    
                        try {
                            temp = Image.createImage("/selector.png");
                        } catch (IOException ex) {
                            System.out.println("selector is not loaded properly");
                        }
                    
                        // menu 0, 1 and 2 map to rows 54, 18 and 36, so from top to bottom the
                        // cursor order is start, exit, sound, which matches DOWN's 1, 2, 0, 1
                        // cycle in keyEvents().
                        switch (menu) {
                            case 0:
                                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 3)+ 54/dividor, Graphics.VCENTER | Graphics.HCENTER);
                                
                                break;
                            case 1:
                                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 3)+ 18/dividor, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            case 2:
                                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 3)+ 36/dividor, Graphics.VCENTER | Graphics.HCENTER);
                                
                                break;
                        }
                        temp = null;
                        System.gc();
                        
                        // The labels are drawn after the selector, so they appear on top of it.
                        try {
                            temp = Image.createImage("/start.png");
                        } catch (IOException ex) {
                            System.out.println("start.png is not loaded properly");
                        }
                        g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 3)+ 18/dividor, Graphics.VCENTER | Graphics.HCENTER);
                        temp = null;
                        System.gc();
                        
                        try {
                            temp = Image.createImage("/exit.png");
                        } catch (IOException ex) {
                            System.out.println("exit.png is not loaded properly");
                        }
                        g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 3)+ 36/dividor, Graphics.VCENTER | Graphics.HCENTER);
                        temp = null;
                        System.gc();
                        
                    
                  
                    
            break;
            case 1:
                
                sc_repaint = false;
                g.drawImage(scr_img, sWidth / 2, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                        // Shows the portrait of the character under the cursor; menu starts at 0
                        // on entering this screen.
                        switch (menu) {
                            case 0:
                                
                                try {
                                    temp = Image.createImage("/head_alien.png");
                                } catch (IOException ex) {
                                    System.out.println("head_alien is not loaded properly");
                                }
                            break;    
                            case 1:
                                
                                try {
                                    temp = Image.createImage("/head_hanzo.png");
                                } catch (IOException ex) {
                                    System.out.println("head_hanzo is not loaded properly");
                                }
                            break;
                            
                            case 2:
                                
                                try {
                                    temp = Image.createImage("/head_nikolai.png");
                                } catch (IOException ex) {
                                    System.out.println("head_nikolai is not loaded properly");
                                }
                            break;
                            
                            case 3:
                                
                                try {
                                    temp = Image.createImage("/head_pred1.png");
                                } catch (IOException ex) {
                                    System.out.println("head_pred1 is not loaded properly");
                                }
                            break;
                            
                            case 4:
                                
                                try {
                                    temp = Image.createImage("/head_pred2.png");
                                } catch (IOException ex) {
                                    System.out.println("head_pred2 is not loaded properly");
                                }
                            break;
                        }
                        g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 2)+ 30/dividor, Graphics.VCENTER | Graphics.HCENTER);
                    
                    temp = null;
                    System.gc();
                        try {
                            temp = Image.createImage("/ar_left.png");
                        } catch (IOException ex) {
                            System.out.println("ar_left.png is not loaded properly");
                        }
                        // The arrows sit 60 pixels (30 at dividor 2) either side of centre, at
                        // half the image height.
                        g.drawImage(temp, (sWidth / 2) - (60/dividor), sHeight - iHeight + (iHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
                        temp = null;
                        System.gc();
                            try {
                                temp = Image.createImage("/ar_right.png");
                            } catch (IOException ex) {
                                System.out.println("ar_right.png is not loaded properly");
                            }
                            g.drawImage(temp, (sWidth / 2) + (60/dividor), sHeight - iHeight + (iHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
                            temp = null;
                            System.gc();
                
            break;
            case 2:
                
                sc_repaint = false;

                // Round screen: the player's figure left of centre and 20 pixels up, the
                // opponent's right of centre and 20 pixels down, then the round caption and
                // number.
                try {
                    temp = Image.createImage("/vsback.png");
                } catch (IOException ex) {
                    System.out.println("vsback.png is not loaded properly");
                }
                g.drawImage(temp, sWidth / 2, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                temp = null;
                System.gc();
                    try {
                        temp = Image.createImage("/vs.png");
                    } catch (IOException ex) {
                        System.out.println("vs.png is not loaded properly");
                    }
                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
                temp = null;
                System.gc();
                switch(mine){
                    case 0:
                        try {
                            temp = Image.createImage("/vs_alien_left.png");
                        } catch (IOException ex) {
                            System.out.println("vs_alien_left.png is not loaded properly");
                        }
                    break;
                    case 1:
                        try {
                            temp = Image.createImage("/vs_hanzo_left.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 2:
                        try {
                            temp = Image.createImage("/vs_nikolai_left.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 3:
                        try {
                            temp = Image.createImage("/vs_pred1_left.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 4:
                        try {
                            temp = Image.createImage("/vs_pred2_left.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                }
                // BOTTOM|LEFT at the image's left edge puts the player's figure in the upper left,
                // while the opponent below uses TOP|RIGHT at the right edge to land in the lower
                // right.
                g.drawImage(temp, (sWidth / 2) - (iWidth/2), sHeight - iHeight + (iHeight / 2)- 20, Graphics.BOTTOM | Graphics.LEFT);
                temp = null;
                System.gc();
                switch(enemy){
                    case 0:
                        try {
                            temp = Image.createImage("/vs_alien_right.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 1:
                        try {
                            temp = Image.createImage("/vs_hanzo_right.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 2:
                        try {
                            temp = Image.createImage("/vs_nikolai_right.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 3:
                        try {
                            temp = Image.createImage("/vs_pred1_right.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                    case 4:
                        try {
                            temp = Image.createImage("/vs_pred2_right.png");
                        } catch (IOException ex) {
                            System.out.println("vs.png is not loaded properly");
                        }
                    break;
                }  
                g.drawImage(temp, (sWidth / 2) + (iWidth/2), sHeight - iHeight + (iHeight / 2) + 20, Graphics.TOP | Graphics.RIGHT);
                temp = null;
                System.gc();
                
                    try {
                        temp = Image.createImage("/round.png");
                    } catch (IOException ex) {
                        System.out.println("round.png is not loaded properly");
                    }
                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (10/dividor), Graphics.TOP | Graphics.HCENTER);
                temp = null;
                System.gc();
                
                    // fight 0, 1 and 2 show round 1, 2 and 3. A match needs no more: a win, a loss
                    // and then one deciding round is the longest path to two wins.
                    switch(fight){
                        case 0:
                            try {
                                temp = Image.createImage("/1.png");
                            } catch (IOException ex) {
                                System.out.println("1.png is not loaded properly");
                            }
                        break;
                        case 1:
                            try {
                                temp = Image.createImage("/2.png");
                            } catch (IOException ex) {
                                System.out.println("2.png is not loaded properly");
                            }
                        break;
                        case 2:
                            try {
                                temp = Image.createImage("/3.png");
                            } catch (IOException ex) {
                                System.out.println("3.png is not loaded properly");
                            }
                        break;
                    }
                    g.drawImage(temp, (sWidth / 2), sHeight - iHeight + (32/dividor), Graphics.TOP | Graphics.HCENTER);
                    temp = null;
                    System.gc();
                
            break;
            case 3:
                
                // The fight repaints on every painter tick, since nothing here clears sc_repaint.
                if (screen_hit > 0) {

                    // A flash started at 2 shows one white paint and then one black paint before
                    // the arena returns.
                    if (screen_hit == 2) {

                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, sWidth, sHeight);

                    } else {

                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, sWidth, sHeight);
                        
                    }

                    screen_hit--;

                } else {

                    // mekan_x shifts the arena from centre; positive values move it right.
                    g.drawImage(scr_img, (sWidth / 2) + mekan_x, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                    
                }
                
                g.setColor(0,255,0);
                
                    // Bar width scales with energy: at dividor 1 the full 62-pixel bar shrinks to
                    // 31 pixels at energy 50. Nothing is drawn at 0 or below, so a negative energy
                    // never gives a negative width.
                    if(me_stats.energy>0){
                        g.fillRect((sWidth / 2) - (78/dividor),(sHeight - iHeight) + 4/dividor, (62/dividor)*me_stats.energy/100, 4/dividor);
                    }
                    if(en_stats.energy>0){
                        g.fillRect((sWidth / 2) + (18/dividor),(sHeight - iHeight) + 4/dividor, (62/dividor)*en_stats.energy/100, 4/dividor);
                    }
                
                // The bar image is drawn after the fills, so it lies on top of them.
                g.drawImage(bar, sWidth / 2, sHeight - iHeight, Graphics.TOP | Graphics.HCENTER);
                // These portrait offsets of 98 are not divided by dividor, unlike the other
                // offsets on this screen.
                g.drawImage(me_head, (sWidth / 2) - 98, sHeight - iHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(en_head, (sWidth / 2) + 98, sHeight - iHeight, Graphics.TOP | Graphics.HCENTER);

                // The opponent is painted first, so the player's sprite is on top where they
                // overlap; the shadow sprites are never painted.
                en_sp.paint(g);
                me_sp.paint(g);

            break;
            
            case 6:
                
                // Final screen after every opponent is beaten; it reloads the title image into
                // temp because scr_img was released on the way here.
                sc_repaint = false;
                
                    try {
                        temp = Image.createImage("/acilis_back.png");
                    } catch (IOException ex) {
                        System.out.println("acilis_back.png is not loaded properly");
                    }
                
                g.drawImage(temp, sWidth / 2, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                temp = null;
                System.gc();
                switch(mine){
                    case 0:
                        try {
                            temp = Image.createImage("/head_alien.png");
                        } catch (IOException ex) {
                            System.out.println("head_alien is not loaded properly");
                        }
                    break;
                    case 1:
                        try {
                            temp = Image.createImage("/head_hanzo.png");
                        } catch (IOException ex) {
                            System.out.println("head_hanzo is not loaded properly");
                        }
                    break;
                    case 2:
                        try {
                            temp = Image.createImage("/head_nikolai.png");
                        } catch (IOException ex) {
                            System.out.println("head_nikolai is not loaded properly");
                        }
                    break;
                    case 3:
                        try {
                            temp = Image.createImage("/head_pred1.png");
                        } catch (IOException ex) {
                            System.out.println("head_pred1 is not loaded properly");
                        }
                    break;
                    case 4:
                        try {
                            temp = Image.createImage("/head_pred2.png");
                        } catch (IOException ex) {
                            System.out.println("head_pred2 is not loaded properly");
                        }
                    break;
                }
                // The player's portrait, with its bottom edge two thirds of the way down the
                // image.
                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (2 * iHeight / 3), Graphics.BOTTOM | Graphics.HCENTER);
                temp = null;
                System.gc();
                        
                            g.setColor(255, 0, 0);
                            g.drawString("All Hails To", sWidth / 2, (iHeight / 2) - (20/dividor), Graphics.BOTTOM | Graphics.HCENTER);
                            
                            g.drawString("The Winner Of", sWidth / 2, (iHeight / 2), Graphics.BOTTOM | Graphics.HCENTER);
                            
                            g.drawString("The Great Hunt!!!", sWidth / 2, (iHeight / 2) + (20/dividor), Graphics.BOTTOM | Graphics.HCENTER);
                        
                    
                        
                            System.gc();
            break;
                                
            case 5:
                
                // Round-lost screen: background and caption only.
                sc_repaint = false;

                try {
                    temp = Image.createImage("/vsback.png");
                } catch (IOException ex) {
                    System.out.println("vsback.png is not loaded properly");
                }
                g.drawImage(temp, sWidth / 2, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                temp = null;
                System.gc();
                    try {
                        temp = Image.createImage("/you_lose.png");
                    } catch (IOException ex) {
                        System.out.println("you_lose.png is not loaded properly");
                    }
                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
                temp = null;
                System.gc(); 
            break;
            case 4:
                
                // Round-won screen: background, the player's figure and the win caption.
                sc_repaint = false;

                try {
                    temp = Image.createImage("/vsback.png");
                } catch (IOException ex) {
                    System.out.println("vsback.png is not loaded properly");
                }
                g.drawImage(temp, sWidth / 2, sHeight, Graphics.BOTTOM| Graphics.HCENTER);
                temp = null;
                System.gc();
                switch(mine){
                    case 0:
                        try {
                            temp = Image.createImage("/vs_alien_left.png");
                        } catch (IOException ex) {
                            System.out.println("alien.png is not loaded properly");
                        }
                    break;
                    case 1:
                        try {
                            temp = Image.createImage("/vs_hanzo_left.png");
                        } catch (IOException ex) {
                            System.out.println("hanzo.png is not loaded properly");
                        }
                    break;
                    case 2:
                        try {
                            temp = Image.createImage("/vs_nikolai_left.png");
                        } catch (IOException ex) {
                            System.out.println("nikolai.png is not loaded properly");
                        }
                    break;
                    case 3:
                        try {
                            temp = Image.createImage("/vs_pred1_left.png");
                        } catch (IOException ex) {
                            System.out.println("pred2.png is not loaded properly");
                        }
                    break;
                    case 4:
                        try {
                            temp = Image.createImage("/vs_pred2_left.png");
                        } catch (IOException ex) {
                            System.out.println("pred2.png is not loaded properly");
                        }
                    break;
                }
                g.drawImage(temp, (sWidth / 2) - (iWidth/2), sHeight - iHeight + (iHeight / 2)- 20, Graphics.BOTTOM | Graphics.LEFT);
                temp = null;
                System.gc();
                    try {
                        temp = Image.createImage("/you_win.png");
                    } catch (IOException ex) {
                        System.out.println("you_win.png is not loaded properly");
                    }
                g.drawImage(temp, sWidth / 2, sHeight - iHeight + (iHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
                temp = null;
                System.gc();
            break;

        }
        
    }

    /**
     * One fight tick. It lets the AI choose unless it is idling, advances first the player and
     * then the opponent, and finally flips both when they have passed. Each side moves only while
     * its framesLeft is positive; reaching 0 returns it to standing or, after a death animation,
     * ends the round.
     */
    private synchronized void calculate() {

        // The AI is consulted only on ticks where katatony has run out; see level.
        if (katatony > 0) {

            katatony--;

        } else {


            yapayGerzek();

        }

        // framesLeft is decremented after nextFrame(), so a move of n entries shows n frames over
        // n ticks.
        if (me_stats.framesLeft > 0) {

            me_sp.nextFrame();
            me_shadow.nextFrame();
            me_stats.framesLeft--;

            // While dying, the player neither moves nor strikes; only the death animation
            // advances.
            if (!me_stats.dying) {

                // t_me_vx and t_en_vx are the shifts actually applied this tick: normally the
                // player moves by vx and the opponent is not shifted, but at a screen edge the
                // scroll below rewrites both.
                int t_me_vx = me_stats.vx;
                int t_en_vx = 0;

                // At the screen edge the background scrolls instead of the player
                if (me_stats.vx < 0) {

                    if (me_stats.x <= 0) {

                        // Example with mekan_x_max 40 and vx -4: mekan_x steps 0, 4, up to 40
                        // while the opponent shifts 4 pixels right each tick, keeping its place on
                        // the arena, and the player holds still at the edge. At 40 neither moves.
                        if (mekan_x < mekan_x_max) {

                            mekan_x -= me_stats.vx;
                            t_en_vx = (me_stats.vx * -1);
                            t_me_vx = 0;

                        } else {

                            t_en_vx = 0;
                            t_me_vx = 0;

                        }

                    }

                } else if (me_stats.vx > 0) {

                    // Same as the left edge, but using the sprite's right edge x + wdth and the
                    // lower bound -mekan_x_max.
                    if (me_stats.x + me_stats.wdth >= sWidth) {

                        if (mekan_x > -mekan_x_max) {

                            mekan_x -= me_stats.vx;
                            t_en_vx = (me_stats.vx * -1);
                            t_me_vx = 0;
                                
                        } else {

                            t_en_vx = 0;
                            t_me_vx = 0;

                        }

                    }

                }

                // Sprite and shadow always get identical moves so they never drift apart; stats x
                // and y are then read back from the sprite.
                me_sp.move(t_me_vx, me_stats.vy);
                me_shadow.move(t_me_vx, me_stats.vy);
                me_stats.x = me_sp.getX();
                me_stats.y = me_sp.getY();

                // Applies the scroll shift to the opponent; its own vx is applied in the
                // opponent's block below.
                en_sp.move(t_en_vx, en_stats.vy);
                en_shadow.move(t_en_vx, en_stats.vy);
                en_stats.x = en_sp.getX();
                en_stats.y = en_sp.getY();

                // A blow is tested only while hitting is set and the opponent is not already
                // dying. Pixel-level collision uses the player's shadow frame, so only the opaque
                // part of the hit sheet counts as the striking area.
                if (me_stats.hitting && !en_stats.dying) {

                    int hasar = 0;

                    if (me_shadow.collidesWith(en_sp, true)) {

                        // Clearing hitting at first contact limits each attack to one hit, even if
                        // the shadow keeps overlapping for several more ticks.
                        me_stats.hitting = false;

                        // Damage is 4 for a standing blow and 6 for a jumping or walking one.
                        if (!me_stats.walking) {

                            if (me_stats.jumping) {

                                hasar = 6;

                                if(sound)
                                    hit2.play();

                            } else {

                                hasar = 4;

                                if(sound)
                                    hit1.play();

                            }

                        } else {

                            if (me_stats.walkback) {

                                hasar = 6;

                                if(sound)
                                    hit2.play();

                            } else {

                                hasar = 6;

                                if(sound)
                                    hit2.play();

                            }

                        }

                        // Guarding halves damage with integer division, 6 becoming 3 and 4
                        // becoming 2; an opponent at 100 that guards a jump kick drops to 97.
                        if (en_stats.guarding)
                        {
                            hasar /= 2;
                        }

                        en_stats.energy = (en_stats.energy - hasar);

                        // At 0 or below the opponent switches to the eight-tick death animation;
                        // the round ends when its framesLeft runs out.
                        if (en_stats.energy <= 0) {

                            en_stats.dying = true;
                            en_stats.framesLeft = move_dead.length;
                            en_sp.setFrameSequence(move_dead);
                            en_shadow.setFrameSequence(move_dead);
                            en_stats.vx = 0;

                        } else {

                            // Otherwise it shows the four-tick air or ground hit reaction and
                            // stops moving sideways.
                            if (en_stats.jumping) {

                                en_stats.framesLeft = move_airhit.length;
                                en_sp.setFrameSequence(move_airhit);
                                en_shadow.setFrameSequence(move_airhit);
                                en_stats.vx = 0;

                            } else {

                                en_stats.framesLeft = move_hit.length;
                                en_sp.setFrameSequence(move_hit);
                                en_shadow.setFrameSequence(move_hit);
                                en_stats.vx = 0;

                            }

                            // Knockback of 10 pixels (5 at dividor 2) away from the player:
                            // leftward when mirror is set, because the player is then on the
                            // right.
                            if (mirror) {

                                en_sp.move(-(10/dividor), 0);
                                en_shadow.move(-(10/dividor), 0);
                                en_stats.x = en_sp.getX();
                                en_stats.y = en_sp.getY();

                            } else {

                                en_sp.move((10/dividor), 0);
                                en_shadow.move((10/dividor), 0);
                                en_stats.x = en_sp.getX();
                                en_stats.y = en_sp.getY();

                            }

                        }

                    }

                }

                // Jump physics: vy starts at -10 (halved at dividor 2) and grows by 1 per tick,
                // and framesLeft is bumped back up so the one-frame jump animation lasts until
                // landing. The rise takes ten moves, -10 through -1, lifting the sprite 55 pixels
                // at dividor 1.
                if (me_stats.jumping) {

                    if (me_stats.vy < (10/dividor)) {

                        me_stats.vy++;
                        me_stats.framesLeft++;

                        // While the fighter is still above its standing height, the fall speed is
                        // held at 8 (4 at dividor 2).
                        if (me_stats.y < me_stats.ymax && me_stats.vy > (8/dividor)) {

                            me_stats.vy = (8/dividor);
                            me_stats.framesLeft++;

                        }

                        // Landing: y has passed ymax, so the fighter is snapped back to standing
                        // height and reset to the standing pose.
                        if (me_stats.y > me_stats.ymax) {

                            me_stats.y = me_stats.ymax;
                            me_stats.vy = 0;
                            me_stats.clear();
                            me_sp.setFrameSequence(move_stand);
                            me_shadow.setFrameSequence(move_stand);
                            me_sp.setPosition(me_sp.getX(), me_stats.ymax);
                            me_shadow.setPosition(me_sp.getX(), me_stats.ymax);

                        }

                    } else {

                        // Reached only once vy has climbed to 10/dividor; the jump then ends where
                        // the sprite is, without the snap to ymax.
                        me_stats.vy = 0;
                        me_stats.clear();
                        me_sp.setFrameSequence(move_stand);
                        me_shadow.setFrameSequence(move_stand);

                    }

                }

                // A duper move arms its blow only with 2 ticks left, so the lunge travels first
                // and strikes at the end.
                if (me_stats.framesLeft == 2 && me_stats.dupering) {
                    
                    me_stats.hitting = true;
                    
                    if(sound)
                        aduket.play();

                }

            }

        } else {

            if (!me_stats.dying) {

                // Idle player: clear() returns it to standing with no velocity.
                me_stats.clear();
                me_sp.setFrameSequence(move_stand);
                me_shadow.setFrameSequence(move_stand);

            } else {

                // The player's death animation has ended: its last frame is frozen and the
                // round-lost screen (5) follows after the 20-tick wait. With gameState no longer
                // 3, the timer stops calling calculate() after this tick.
                ky_rls = false;
                me_sp.setFrameSequence(new int[]{10});
                gameState = 5;
                frame = 20;
                sc_repaint = true;

            }

        }

        // The opponent follows the same steps as the player, with its own vx applied directly and
        // no screen-edge scrolling.
        if (en_stats.framesLeft > 0) {

            en_sp.nextFrame();
            en_shadow.nextFrame();
            en_stats.framesLeft--;

            if (!en_stats.dying) {

                en_sp.move(en_stats.vx, en_stats.vy);
                en_shadow.move(en_stats.vx, en_stats.vy);
                en_stats.x = en_sp.getX();
                en_stats.y = en_sp.getY();

                // Hit handling matches the player's: shadow against sprite, one hit per attack, 4
                // or 6 damage, halved when the player guards.
                if (en_stats.hitting) {

                    int hasar = 0;

                    if (en_shadow.collidesWith(me_sp, true)) {

                        en_stats.hitting = false;

                        if (!en_stats.walking) {

                            if (en_stats.jumping) {

                                hasar = 6;

                                if(sound)
                                    hit2.play();

                            } else {

                                hasar = 4;

                                if(sound)
                                    hit1.play();

                            }

                        } else {

                            if (en_stats.walkback) {

                                hasar = 6;

                                if(sound)
                                    hit2.play();

                            } else {

                                hasar = 6;

                                if(sound)
                                    hit1.play();

                            }

                        }

                        if (me_stats.guarding)
                        {
                            hasar /= 2;
                        }

                        me_stats.energy = (me_stats.energy - hasar);

                        if (me_stats.energy <= 0) {

                            me_stats.dying = true;
                            me_stats.framesLeft = move_dead.length;
                            me_sp.setFrameSequence(move_dead);
                            me_shadow.setFrameSequence(move_dead);
                            me_stats.vx = 0;

                        } else {

                            if (me_stats.jumping) {

                                me_stats.framesLeft = move_airhit.length;
                                me_sp.setFrameSequence(move_airhit);
                                me_shadow.setFrameSequence(move_airhit);
                                me_stats.vx = 0;

                            } else {

                                me_stats.framesLeft = move_hit.length;
                                me_sp.setFrameSequence(move_hit);
                                me_shadow.setFrameSequence(move_hit);
                                me_stats.vx = 0;

                            }

                            // The player is knocked back 4 pixels (2 at dividor 2) away from the
                            // opponent; stats x and y catch up at the player's next move.
                            if (mirror) {

                                me_sp.move((4/dividor), 0);
                                me_shadow.move((4/dividor), 0);

                            } else {

                                me_sp.move(-(4/dividor), 0);
                                me_shadow.move(-(4/dividor), 0);

                            }

                        }

                    }

                }

                if (en_stats.jumping) {

                    if (en_stats.vy < (10/dividor)) {

                        en_stats.vy++;
                        en_stats.framesLeft++;

                        if (en_stats.y < en_stats.ymax && en_stats.vy > (8/dividor)) {

                            en_stats.vy = (8/dividor);
                            en_stats.framesLeft++;

                        }

                        if (en_stats.y > en_stats.ymax) {

                            en_stats.y = en_stats.ymax;
                            en_stats.vy = 0;
                            en_stats.clear();
                            en_sp.setFrameSequence(move_stand);
                            en_shadow.setFrameSequence(move_stand);
                            en_sp.setPosition(en_sp.getX(), en_stats.ymax);
                            en_shadow.setPosition(en_sp.getX(), en_stats.ymax);

                        }

                    } else {

                        en_stats.vy = 0;
                        en_stats.clear();
                        en_sp.setFrameSequence(move_stand);
                        en_shadow.setFrameSequence(move_stand);

                    }

                }

                // The opponent's duper arms its blow with 2 ticks left and sets its speed to 12 (6
                // at dividor 2) toward the player, leftward unless mirror is set.
                if (en_stats.framesLeft == 2 && en_stats.dupering) {

                    en_stats.hitting = true;
                    
                    if(sound)
                        aduket.play();
                    
                    if(!mirror)
                    {
                        en_stats.vx = -(12/dividor);
                    }
                    else
                    {
                        en_stats.vx = (12/dividor);
                    }

                }

            }

        } else {

            if (!en_stats.dying) {

                en_stats.clear();
                en_sp.setFrameSequence(move_stand);
                en_shadow.setFrameSequence(move_stand);

            } else {

                // Opponent defeated: its last death frame is frozen and the round-won screen (4)
                // follows after the 20-tick wait.
                ky_rls = false;
                en_sp.setFrameSequence(new int[]{10});
                gameState = 4;
                frame = 20;
                sc_repaint = true;

            }

        }

        // Flip both fighters once they pass each other
        if (me_sp.getX() + me_stats.mid_normal > en_sp.getX() + en_stats.mid_mirror && !mirror) {

            // The player is now on the right, so it is mirrored to face left and the opponent is
            // unmirrored to face right. With the reference pixel on mid_normal, each transform
            // keeps the fighter's centre column in place.
            mirror = !mirror;
            me_sp.setTransform(Sprite.TRANS_MIRROR);
            me_shadow.setTransform(Sprite.TRANS_MIRROR);
            en_sp.setTransform(Sprite.TRANS_NONE);
            en_shadow.setTransform(Sprite.TRANS_NONE);

        }

        // Reverse test with the facings swapped: the mirrored player's centre is x + mid_mirror
        // and the opponent's is x + mid_normal.
        if (me_sp.getX() + me_stats.mid_mirror < en_sp.getX() + en_stats.mid_normal && mirror) {
            mirror = !mirror;
            me_sp.setTransform(Sprite.TRANS_NONE);
            me_shadow.setTransform(Sprite.TRANS_NONE);
            en_sp.setTransform(Sprite.TRANS_MIRROR);
            en_shadow.setTransform(Sprite.TRANS_MIRROR);
        }

    }

    /**
     * Reads the key state once per painter tick and acts according to gameState. This runs on the
     * painter thread while calculate() may run on the timer thread, and both write to the same
     * stats fields, so each holds the canvas's lock.
     */
    private synchronized void keyEvents() {

        // getKeyStates() returns a bit set of the game keys held down. The menu screens compare it
        // with ==, so they react only while exactly one key is held.
        int state = getKeyStates();

        switch (gameState) {

            case 0:
                if (ky_rls) {
                    // DOWN steps the cursor 1, 2, 0, 1, which is start, exit, sound in the menu's
                    // top-to-bottom order.
                    if (state == DOWN_PRESSED) {
                        menu++;
                        if (menu > 2) {
                            menu = 0;
                        }
                        sc_repaint = true;
                    }

                    if (state == UP_PRESSED) {
                        menu--;
                        if (menu < 0) {
                            menu = 2;
                        }
                        sc_repaint = true;
                    }

                    if (state == FIRE_PRESSED) {
                        switch (menu) {
                            case 0:
                                // The sound item runs Sound_on_off(), which tests and loads the
                                // samples on this painter thread.
                                Sound_on_off();
                                sc_repaint = true;

                            break;
                            case 1:
                                // Start: go to character selection with the cursor on index 0.
                                ky_rls = false;
                                menu = 0;
                                gameState = 1;
                                sc_repaint = true;
                            break;
                            case 2:
                                Mum.destroyApp(sc_repaint);
                            break;
                        }
                    }
                }

                // The latch is updated after acting, so the next tick knows whether all keys were
                // released in between.
                if (state == 0) {

                    ky_rls = true;

                } else {

                    ky_rls = false;

                }

                break;

            case 1:
                if (ky_rls) {

                    // RIGHT and LEFT cycle through the five characters, wrapping from 4 to 0 and
                    // from 0 to 4.
                    if (state == RIGHT_PRESSED) {
                        menu++;
                        if (menu > 4) {
                            menu = 0;
                        }
                        sc_repaint = true;

                    }
                    if (state == LEFT_PRESSED) {
                        menu--;
                        if (menu < 0) {
                            menu = 4;
                        }
                        sc_repaint = true;

                    }
                    if (state == FIRE_PRESSED) {
                        // The chosen character is removed from the opponent pool, then a random
                        // remaining one becomes the opponent and is removed too, so each opponent
                        // is met once per campaign.
                        mine = menu;
                        chars[mine] = false;
                        enemy = selectEnemy();
                        chars[enemy] = false;
                        
                        // me_loaded and en_loaded are set only by the head loaders, so the sprite
                        // loads must run first; in the other order a fighter would be marked
                        // loaded before its sprites exist and they would be skipped. After
                        // beginGame() both flags are false again.
                        if (!me_loaded) {
                            load_me();
                        }
                        if (!en_loaded) {
                            load_en();
                        }
                        if (!me_loaded) {
                            load_head_me();
                        }
                        if (!en_loaded) {
                            load_head_en();
                        }
                        // resetPos() needs both sprite pairs, so it runs only after the loads.
                        resetPos();
                        ky_rls = false;
                        gameState = 2;
                        sc_repaint = true;
                        
                        // This break leaves the switch before the latch update; ky_rls stays false
                        // from the line above.
                        break;

                    }

                }

                if (state == 0) {

                    ky_rls = true;

                } else {

                    ky_rls = false;

                }

                break;
            case 2:
                if (ky_rls) {

                    if (state != 0) {
                        // FIRE on the round screen picks a random arena and starts the fight.
                        if (state == FIRE_PRESSED) {
                            sc_repaint = false;
                            selectBack();
                            gameState = 3;
                            sc_repaint = true;
                            

                        }
                    }

                }

                if (state == 0) {

                    ky_rls = true;

                } else {

                    ky_rls = false;

                }

                break;
            case 3:
                // The fight reads held keys every tick with no latch, so holding a key repeats its
                // action. Combined presses are found with bit tests, while single-key checks use
                // ==, which fail whenever another key is held too.
                if (state != 0) {
                    // A direction plus FIRE starts move_punch2 in either facing and ends any walk;
                    // it is ignored while already attacking or in the air.
                    if ((state & GameCanvas.RIGHT_PRESSED) != 0 && (state & GameCanvas.FIRE_PRESSED) != 0 && !me_stats.hitting && !me_stats.jumping) {
                        if (mirror) {
                            me_stats.hitting = true;
                            me_stats.framesLeft = move_punch2.length;
                            me_sp.setFrameSequence(move_punch2);
                            me_shadow.setFrameSequence(move_punch2);
                            me_stats.vx = 0;
                            me_stats.walking = false;
                            me_stats.walkback = false;

                        } else {

                            me_stats.hitting = true;
                            me_stats.framesLeft = move_punch2.length;
                            me_sp.setFrameSequence(move_punch2);
                            me_shadow.setFrameSequence(move_punch2);
                            me_stats.vx = 0;
                            me_stats.walking = false;
                            me_stats.walkback = false;

                        }

                    }
                    if ((state & GameCanvas.LEFT_PRESSED) != 0 && (state & GameCanvas.FIRE_PRESSED) != 0 && !me_stats.hitting && !me_stats.jumping) {
                        if (mirror) {

                            me_stats.hitting = true;
                            me_stats.framesLeft = move_punch2.length;
                            me_sp.setFrameSequence(move_punch2);
                            me_shadow.setFrameSequence(move_punch2);
                            me_stats.vx = 0;
                            me_stats.walking = false;
                            me_stats.walkback = false;

                        } else {

                            me_stats.hitting = true;
                            me_stats.framesLeft = move_punch2.length;
                            me_sp.setFrameSequence(move_punch2);
                            me_shadow.setFrameSequence(move_punch2);
                            me_stats.vx = 0;
                            me_stats.walking = false;
                            me_stats.walkback = false;

                        }


                    }
                    // DOWN alone, while not walking, jumping or attacking, starts move_super.
                    // supering stays true only for its four ticks, because clear() drops it when
                    // the animation ends.
                    if (state == DOWN_PRESSED && !me_stats.walking && !me_stats.jumping && !me_stats.hitting) {

                        me_stats.supering = true;
                        me_stats.framesLeft = move_super.length;
                        me_sp.setFrameSequence(move_super);
                        me_shadow.setFrameSequence(move_super);

                    }
                    // FIRE alone: in the air it is a one-tick air kick; within move_super's window
                    // it becomes move_duper; standing idle it is move_punch1; while walking it
                    // becomes move_punch2 once framesLeft is 0.
                    if (state == FIRE_PRESSED && !me_stats.hitting) {

                        if (!me_stats.walking) {

                            if (me_stats.jumping) {

                                me_stats.hitting = true;
                                me_stats.framesLeft = 1;
                                me_sp.setFrameSequence(move_airkick);
                                me_shadow.setFrameSequence(move_airkick);

                            } else if (me_stats.supering) {

                                // The duper lunges 12 pixels per tick (6 at dividor 2), leftward
                                // when mirror is set, since the opponent is then on the left.
                                me_stats.dupering = true;
                                me_stats.supering = false;
                                me_stats.framesLeft = move_duper.length;
                                me_sp.setFrameSequence(move_duper);
                                me_shadow.setFrameSequence(move_duper);
                                
                                if(mirror)
                                {
                                    me_stats.vx = -(12/dividor);
                                }
                                else
                                {
                                    me_stats.vx = (12/dividor);
                                }

                            } else if (!me_stats.dying && !me_stats.dupering && me_stats.framesLeft == 0) {

                                me_stats.hitting = true;
                                me_stats.framesLeft = move_punch1.length;
                                me_sp.setFrameSequence(move_punch1);
                                me_shadow.setFrameSequence(move_punch1);

                            }

                        } else {

                            if (me_stats.walkback && me_stats.framesLeft == 0) {

                                me_stats.hitting = true;
                                me_stats.framesLeft = move_punch2.length;
                                me_sp.setFrameSequence(move_punch2);
                                me_shadow.setFrameSequence(move_punch2);
                                me_stats.vx = 0;
                                me_stats.walking = false;
                                me_stats.walkback = false;

                            } else {
                                
                                if(me_stats.framesLeft == 0)
                                {

                                me_stats.hitting = true;
                                me_stats.framesLeft = move_punch2.length;
                                me_sp.setFrameSequence(move_punch2);
                                me_shadow.setFrameSequence(move_punch2);
                                me_stats.vx = 0;
                                me_stats.walking = false;
                                me_stats.walkback = false;

                                }

                            }

                        }

                    }
                    // RIGHT alone: when the player is on the right (mirror), the opponent is
                    // attacking and dist is under 80 (40 at dividor 2), holding away guards for
                    // six ticks. Otherwise it walks right at 4 pixels per tick.
                    if (state == GameCanvas.RIGHT_PRESSED && !me_stats.jumping && !me_stats.hitting && !me_stats.guarding) {
                            if (en_stats.hitting && mirror && dist < (80/dividor))
                            {
                                me_stats.guarding = true;
                                me_stats.framesLeft = move_defense.length;
                                me_sp.setFrameSequence(move_defense);
                                me_shadow.setFrameSequence(move_defense);
                                me_stats.vx = 0;
                            }
                            else
                            {
                                // The walk animation is set only when a walk begins, so holding
                                // the key does not restart the cycle; framesLeft is refilled to 6
                                // on every tick the key stays held.
                                if(!me_stats.walking)
                                {
                                    me_sp.setFrameSequence(move_walk);
                                    me_shadow.setFrameSequence(move_walk);
                                }
                                me_stats.walking = true;
                                me_stats.framesLeft = move_walk.length;
                                me_stats.vx = (4/dividor);
                                // walkback marks walking away from the opponent; it stays set
                                // until the animation ends and clear() runs.
                                if (mirror) {

                                    me_stats.walkback = true;

                                }
                            }

                    }
                    // LEFT alone works the same with directions swapped: guarding applies when the
                    // player is on the left.
                    if (state == GameCanvas.LEFT_PRESSED && !me_stats.jumping && !me_stats.hitting && !me_stats.guarding) {

                            if(en_stats.hitting && !mirror && dist < (80/dividor))
                            {
                                me_stats.guarding = true;
                                me_stats.framesLeft = move_defense.length;
                                me_sp.setFrameSequence(move_defense);
                                me_shadow.setFrameSequence(move_defense);
                                me_stats.vx = 0;
                            }
                            else
                            {
                                if(!me_stats.walking)
                                {
                                    me_sp.setFrameSequence(move_walk);
                                    me_shadow.setFrameSequence(move_walk);
                                }
                                me_stats.walking = true;
                                me_stats.framesLeft = move_walk.length;
                                me_stats.vx = -(4/dividor);
                                if (!mirror) {

                                    me_stats.walkback = true;

                                }
                            }

                    }

                    // UP alone starts a jump. framesLeft 1 is enough because calculate() keeps
                    // topping it up until landing.
                    if (state == GameCanvas.UP_PRESSED && !me_stats.jumping && !me_stats.hitting) {

                        me_stats.jumping = true;
                        me_stats.walkback = false;
                        me_stats.walking = false;
                        me_stats.vy = -(10/dividor);
                        me_stats.framesLeft = 1;
                        me_sp.setFrameSequence(move_jump);
                        me_shadow.setFrameSequence(move_jump);

                    }

                }

                break;
            case 4:
                // Result screens wait for frame to fall below 0 before reading FIRE. Together with
                // ky_rls, cleared by calculate(), this means a key still held from the fight
                // cannot skip them.
                if (frame < 0) {
                    if (ky_rls) {
                        if (state != 0) {
                            if (state == FIRE_PRESSED) {
                                
                                // A second round win ends the match: the next opponent is drawn
                                // from those left, or the final screen (6) is shown when none
                                // remain.
                                mewin++;
                                if(mewin > 1)
                                {
                                    enemy = selectEnemy();
                                    
                                    if(enemy != -1)
                                    {
                                    chars[enemy] = false;
                                    // The old opponent's sprites are dropped and collected before
                                    // the new one loads, so the two pairs are never referenced
                                    // together.
                                    en_sp = null;
                                    en_shadow = null;
                                    System.gc();
                                    load_en();
                                    load_head_en();
                                    resetPos();
                                    // A new match begins: the round counter and both win counts
                                    // restart.
                                    fight = 0;
                                    mewin = 0;
                                    enwin = 0;
                                    ky_rls = false;
                                    gameState = 2;
                                    sc_repaint = true;
                                    }
                                    else
                                    {
                                        // scr_img is released; the final screen loads its own
                                        // background into temp.
                                        scr_img = null;
                                        frame = 20;
                                        ky_rls = false;
                                        gameState = 6;
                                        sc_repaint = true;
                                    }
                                    
                                }
                                else
                                {
                                    // A single win leads to the next round against the same
                                    // opponent, by way of the round screen.
                                    fight++;
                                    resetPos();
                                    ky_rls = false;
                                    gameState = 2;
                                    sc_repaint = true;
                                }

                            }
                        }

                    }

                    if (state == 0) {

                        ky_rls = true;

                    } else {

                        ky_rls = false;

                    }

                } else {

                    frame--;

                }
                break;
            case 5:
                if (frame < 0) {
                    if (ky_rls) {
                        if (state != 0) {
                            if (state == FIRE_PRESSED) {
                                
                                enwin++;
                                
                                // A second round loss ends the campaign. Every fighter and the
                                // arena are released, and the loaded flags are cleared so the next
                                // selection reloads sprites; beginGame() then returns to the title
                                // menu.
                                if(enwin > 1)
                                {
                                    scr_img = null;
                                    me_sp = null;
                                    me_shadow = null;
                                    me_loaded = false;
                                    en_sp = null;
                                    en_shadow = null;
                                    en_loaded = false;
                                    System.gc();
                                    beginGame();
                                    sc_repaint = true;
                                }
                                else
                                {
                                    fight++;
                                    resetPos();
                                    ky_rls = false;
                                    gameState = 2;
                                    sc_repaint = true;
                                }
                            }
                        }

                    }

                    if (state == 0) {

                        ky_rls = true;

                    } else {

                        ky_rls = false;

                    }

                } else {

                    frame--;
                    
                }
                break;
            case 6:
                if (frame < 0) {
                    if (ky_rls) {
                        if (state != 0) {
                            if (state == FIRE_PRESSED) {
                                // FIRE on the final screen exits through the owner.
                                Mum.destroyApp(true);
                            }
                        }
                    }

                    if (state == 0) {

                        ky_rls = true;

                    } else {

                        ky_rls = false;

                    }

                } else {

                    frame--;

                }
                break;

        }

    }

    /**
     * Toggles sound. Switching it on first runs check() on one sample, and if that fails sound
     * stays off. The three sample players are created only when sound ends up on and dropped when
     * it goes off, so every guarded play() call finds them present.
     */
    public void Sound_on_off() {

        sound = !sound;

        if(sound)
        sound = check(loadSound("aduket.wav"));

        if(sound)
        {


            aduket = new soundPlayer(loadSound("aduket.wav"));
            hit1 = new soundPlayer(loadSound("hit1.wav"));
            hit2 = new soundPlayer(loadSound("hit2.wav"));

        }
        else
        {

            aduket = null;
            hit1 = null;
            hit2 = null;

        }
        System.gc();

    }

    /**
     * Reads the whole resource into one array sized by available(). Any exception is swallowed, so
     * the method returns null when the resource cannot be opened. The stream is closed either way.
     */
    protected byte[] loadSound(String address) {
        byte[] retData = null;
        InputStream s = null;
        try {
            s = getClass().getResourceAsStream("/" + address);
            retData = new byte[s.available()];
            s.read(retData);
        } catch (Exception ex) {
        } finally {
            try {
                if (s != null)
                    s.close();
            } catch (IOException ex) {
            }
        }
        return retData;
    }

    // Plays the sample once to find out whether the device can play wav audio
    public boolean check(byte[] data) {

        // Starts true; any exception while creating, prefetching or playing the sample turns it
        // false.
        boolean retval = true;
        
        Player p = null;

        try {
            ByteArrayInputStream playStream = new ByteArrayInputStream(data);
            
            p = Manager.createPlayer(playStream, "audio/x-wav");
            
            if (p != null) {
                p.prefetch();
                p.start();
                // Busy-waits until playback leaves STARTED, so the caller is blocked for the
                // length of the sample.
                while (p.getState() == Player.STARTED) {
                }
                p.stop();
                p.close();
            }
        } catch (Exception ioe) {
            System.out.println(ioe);
            // On failure the player, if one was created, is closed before false is returned.
            if (p != null)
                p.close();
            retval = false;
        }
        return retval;
    }
    
    /**
     * Returns a random index whose chars flag is still true, or -1 when all five are false.
     */
    private int selectEnemy(){
        int retval = -1;
        
        boolean dusmanvar = false;
        // This first pass only checks that at least one true entry exists, which guarantees the
        // retry loop below ends.
        for (int i = 0; i < chars.length; i++)
        {
            if (!dusmanvar)
            {
                if(chars[i])
                {
                    dusmanvar = true;
                break;
                }
            }
        }
        
        if (!dusmanvar)
            return retval;
        
        // Draws random indices until one lands on a true flag. With only index 1 left, draws of 3,
        // 0 and then 1 return 1 on the third try.
        while (dusmanvar)
        {
            retval = getarandomval(chars.length);
            
            if(chars[retval])
                dusmanvar = false;
            
        }
        
        return retval;
        
    }
    
    /**
     * Returns a value from 0 to ul - 1 in the usual case, built from the product of two random
     * ints. The product wraps on overflow and a negative product is negated first; for ul 8, a
     * product of 1234567 yields 7.
     */
    public int getarandomval(int ul) {

        boolean fault = true;
        int val = 0;
        int val1 = 0;
        int val2 = 0;
        
        while (fault) {
            try {
                val1 = Rnd.nextInt();
                val2 = Rnd.nextInt();
                val = (val1 * val2);
                if (val < 0) {
                    val = val * (-1);
                }
                fault = false;
            } catch (ArithmeticException ex) {
                fault = true;
            }
        }
        return val % ul;
    }

    /**
     * Returns value with its sign removed, so -7 gives 7.
     */
    public int Absolute(int value)
    {

        if(value < 0)
        {

            value = 0 - value;

        }

        return value;

    }

    /**
     * Builds the player's sprite pair for mine. Each sheet is cut into 3 columns and 5 rows,
     * giving frames 0 to 14 as the move tables expect; sprite and shadow come from separate sheets
     * cut the same way, so every frame index exists in both.
     */
    private void load_me()
    {

        System.gc();

        switch(mine){

            case 0:

                try {
                    temp = Image.createImage("/alien_grid.png");
                } catch (IOException ex) {
                    System.out.println("alien_grid.png is not loaded properly");
                }

                // The Sprite keeps its own reference to the image, so temp can be cleared and
                // reused for the shadow sheet.
                me_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/alien_hit.png");
                } catch (IOException ex) {
                    System.out.println("alien_grid.png is not loaded properly");
                }

                me_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                // Centre column of this character, 100 pixels or 50 at dividor 2, with each case
                // setting its own. Putting the reference pixel on that column makes
                // setTransform(TRANS_MIRROR) flip the sprite around its centre.
                me_stats.mid_normal = 100/dividor;
                me_stats.wdth = me_sp.getWidth();
                me_stats.mid_mirror = me_sp.getWidth() - me_stats.mid_normal;
                me_sp.defineReferencePixel(me_stats.mid_normal, 0);
                me_shadow.defineReferencePixel(me_stats.mid_normal, 0);
                
            break;
            
            case 1:

                try {
                    temp = Image.createImage("/hanzo_grid.png");
                } catch (IOException ex) {
                    System.out.println("hanzo_grid.png is not loaded properly");
                }

                me_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/hanzo_hit.png");
                } catch (IOException ex) {
                    System.out.println("hanzo_grid.png is not loaded properly");
                }

                me_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                me_stats.mid_normal = 80/dividor;
                me_stats.wdth = me_sp.getWidth();
                me_stats.mid_mirror = me_sp.getWidth() - me_stats.mid_normal;
                me_sp.defineReferencePixel(me_stats.mid_normal, 0);
                me_shadow.defineReferencePixel(me_stats.mid_normal, 0);
            
            break;
            
            case 2:

                try {
                    temp = Image.createImage("/nikolai_grid.png");
                } catch (IOException ex) {
                    System.out.println("nikolai_grid.png is not loaded properly");
                }

                me_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/nikolai_hit.png");
                } catch (IOException ex) {
                    System.out.println("nikolai_grid.png is not loaded properly");
                }

                me_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                me_stats.mid_normal = 76/dividor;
                me_stats.wdth = me_sp.getWidth();
                me_stats.mid_mirror = me_sp.getWidth() - me_stats.mid_normal;
                me_sp.defineReferencePixel(me_stats.mid_normal, 0);
                me_shadow.defineReferencePixel(me_stats.mid_normal, 0);
            
            break;
            
            case 3:

                try {
                    temp = Image.createImage("/pred1_grid.png");
                } catch (IOException ex) {
                    System.out.println("pred1_grid.png is not loaded properly");
                }

                me_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/pred1_hit.png");
                } catch (IOException ex) {
                    System.out.println("pred1_grid.png is not loaded properly");
                }

                me_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                me_stats.mid_normal = 56/dividor;
                me_stats.wdth = me_sp.getWidth();
                me_stats.mid_mirror = me_sp.getWidth() - me_stats.mid_normal;
                me_sp.defineReferencePixel(me_stats.mid_normal, 0);
                me_shadow.defineReferencePixel(me_stats.mid_normal, 0);
            
            break;
            case 4:

                try {
                    temp = Image.createImage("/pred2_grid.png");
                } catch (IOException ex) {
                    System.out.println("pred2_grid.png is not loaded properly");
                }

                me_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/pred2_hit.png");
                } catch (IOException ex) {
                    System.out.println("pred2_grid.png is not loaded properly");
                }

                me_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                me_stats.mid_normal = 56/dividor;
                me_stats.wdth = me_sp.getWidth();
                me_stats.mid_mirror = me_sp.getWidth() - me_stats.mid_normal;
                me_sp.defineReferencePixel(me_stats.mid_normal, 0);
                me_shadow.defineReferencePixel(me_stats.mid_normal, 0);
            
            break;

        }

        System.gc();

    }
    
    /**
     * Same as load_me() but for enemy, writing en_sp, en_shadow and en_stats. The centre column
     * for each index matches load_me()'s, so a character has the same geometry on either side.
     */
    private void load_en()
    {

        System.gc();

        switch(enemy){

            case 0:

                try {
                    temp = Image.createImage("/alien_grid.png");
                } catch (IOException ex) {
                    System.out.println("alien_grid.png is not loaded properly");
                }

                en_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/alien_hit.png");
                } catch (IOException ex) {
                    System.out.println("alien_grid.png is not loaded properly");
                }

                en_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                en_stats.mid_normal = 100/dividor;
                en_stats.wdth = en_sp.getWidth();
                en_stats.mid_mirror = en_sp.getWidth() - en_stats.mid_normal;
                en_sp.defineReferencePixel(en_stats.mid_normal, 0);
                en_shadow.defineReferencePixel(en_stats.mid_normal, 0);
                
            break;
            
            case 1:

                try {
                    temp = Image.createImage("/hanzo_grid.png");
                } catch (IOException ex) {
                    System.out.println("hanzo_grid.png is not loaded properly");
                }

                en_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/hanzo_hit.png");
                } catch (IOException ex) {
                    System.out.println("hanzo_grid.png is not loaded properly");
                }

                en_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                en_stats.mid_normal = 80/dividor;
                en_stats.wdth = en_sp.getWidth();
                en_stats.mid_mirror = en_sp.getWidth() - en_stats.mid_normal;
                en_sp.defineReferencePixel(en_stats.mid_normal, 0);
                en_shadow.defineReferencePixel(en_stats.mid_normal, 0);
            
            break;
            
            case 2:

                try {
                    temp = Image.createImage("/nikolai_grid.png");
                } catch (IOException ex) {
                    System.out.println("nikolai_grid.png is not loaded properly");
                }

                en_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/nikolai_hit.png");
                } catch (IOException ex) {
                    System.out.println("nikolai_grid.png is not loaded properly");
                }

                en_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                en_stats.mid_normal = 76/dividor;
                en_stats.wdth = en_sp.getWidth();
                en_stats.mid_mirror = en_sp.getWidth() - en_stats.mid_normal;
                en_sp.defineReferencePixel(en_stats.mid_normal, 0);
                en_shadow.defineReferencePixel(en_stats.mid_normal, 0);
            
            break;
            
            case 3:

                try {
                    temp = Image.createImage("/pred1_grid.png");
                } catch (IOException ex) {
                    System.out.println("pred1_grid.png is not loaded properly");
                }

                en_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/pred1_hit.png");
                } catch (IOException ex) {
                    System.out.println("pred1_grid.png is not loaded properly");
                }

                en_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                en_stats.mid_normal = 56/dividor;
                en_stats.wdth = en_sp.getWidth();
                en_stats.mid_mirror = en_sp.getWidth() - en_stats.mid_normal;
                en_sp.defineReferencePixel(en_stats.mid_normal, 0);
                en_shadow.defineReferencePixel(en_stats.mid_normal, 0);
            
            break;
            
            case 4:

                try {
                    temp = Image.createImage("/pred2_grid.png");
                } catch (IOException ex) {
                    System.out.println("pred2_grid.png is not loaded properly");
                }

                en_sp = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);

                temp = null;
                System.gc();

                try {
                    temp = Image.createImage("/pred2_hit.png");
                } catch (IOException ex) {
                    System.out.println("pred2_grid.png is not loaded properly");
                }

                en_shadow = new Sprite(temp, temp.getWidth() / 3, temp.getHeight() / 5);
                temp = null;
                System.gc();
                en_stats.mid_normal = 56/dividor;
                en_stats.wdth = en_sp.getWidth();
                en_stats.mid_mirror = en_sp.getWidth() - en_stats.mid_normal;
                en_sp.defineReferencePixel(en_stats.mid_normal, 0);
                en_shadow.defineReferencePixel(en_stats.mid_normal, 0);
            
            break;

        }

        System.gc();

    }
    
    /**
     * Loads the opponent's bar portrait and then sets en_loaded. keyEvents() checks that flag
     * before reloading, so it is set only after the portrait step.
     */
    private void load_head_en()
    {

        en_head = null;

        System.gc();

        switch(enemy){

            case 0:

                try {
                    en_head = Image.createImage("/f_alien_right.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 1:

                try {
                    en_head = Image.createImage("/f_hanzo_right.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 2:

                try {
                    en_head = Image.createImage("/f_nikolai_right.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 3:

                try {
                    en_head = Image.createImage("/f_pred1_right.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 4:

                try {
                    en_head = Image.createImage("/f_pred2_right.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

        }

        System.gc();
        
    en_loaded = true;

    }

    /**
     * Loads the player's bar portrait and then sets me_loaded, the flag keyEvents() checks before
     * reloading the player.
     */
    private void load_head_me()
    {

        me_head = null;

        System.gc();

        switch(mine){

            case 0:

                try {
                    me_head = Image.createImage("/f_alien_left.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 1:

                try {
                    me_head = Image.createImage("/f_hanzo_left.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 2:

                try {
                    me_head = Image.createImage("/f_nikolai_left.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 3:

                try {
                    me_head = Image.createImage("/f_pred1_left.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

            case 4:

                try {
                    me_head = Image.createImage("/f_pred2_left.png");
                } catch (IOException ex) {
                    System.out.println("vs.png is not loaded properly");
                }

            break;

        }

        System.gc();
        
    me_loaded = true;

    }
    
    /**
     * Replaces scr_img with a random arena. Eight ids map onto five files: ids 0 and 2 share one,
     * as do 1 and 4, and 3 and 6, so those three arenas each come up with chance 2/8 and the other
     * two with 1/8.
     */
    private void selectBack(){
        
                    // The old arena is released and collected before the next one is created.
                    scr_img = null;
                    System.gc();
                    // iWidth, iHeight and mekan_x_max keep the values beginGame() computed from
                    // the title image.
                    int mekan_id = getarandomval(8);
                    switch (mekan_id){
                        
                        case 0:
                                try {
                                    scr_img = Image.createImage("/mekan-1.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 1:
                                try {
                                    scr_img = Image.createImage("/mekan-2.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 2:
                                try {
                                    scr_img = Image.createImage("/mekan-1.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 3:
                                try {
                                    scr_img = Image.createImage("/mekan-4.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 4:
                                try {
                                    scr_img = Image.createImage("/mekan-2.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 5:
                                try {
                                    scr_img = Image.createImage("/mekan-6.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 6:
                                try {
                                    scr_img = Image.createImage("/mekan-4.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                        case 7:
                                try {
                                    scr_img = Image.createImage("/mekan-8.png");
                                } catch (IOException ex) {
                                    System.out.println("mekan-1.png is not loaded properly");
                                }
                        break;
                    }
                System.gc();
        
    }
    
    /**
     * Sets both fighters up for a round: energy 100, no velocity, the player at the left facing
     * right and the opponent at the right mirrored to face left, each 30 pixels (15 at dividor 2)
     * past its screen edge. Both sprite pairs must already exist.
     */
    private void resetPos() {
                    
        en_sp.setTransform(Sprite.TRANS_MIRROR);
        en_shadow.setTransform(Sprite.TRANS_MIRROR);
        // ymax is the standing Y, 10 pixels (5 at dividor 2) above the bottom; sHeight 320 with a
        // 120-pixel frame gives 190.
        en_stats.ymax = sHeight - en_sp.getHeight() - (10/dividor);
        // With sWidth 240 and a 160-pixel frame the opponent starts at x 110, its right side 30
        // pixels off-screen.
        en_stats.x = sWidth - en_sp.getWidth() + (30/dividor);
        en_stats.y = sHeight - en_sp.getHeight() - (10/dividor);
        en_stats.energy = 100;
        en_stats.vx = 0;
        en_stats.vy = 0;
        en_stats.dying = false;

        me_sp.setTransform(Sprite.TRANS_NONE);
        me_shadow.setTransform(Sprite.TRANS_NONE);
        me_stats.ymax = sHeight - me_sp.getHeight() - (10/dividor);
        me_stats.x = -(30/dividor);
        me_stats.y = sHeight - me_sp.getHeight() - (10/dividor);
        me_stats.energy = 100;
        me_stats.vx = 0;
        me_stats.vy = 0;
        me_stats.dying = false;

        // The arena is recentred, and mirror false matches the transforms set above.
        mekan_x = 0;

        // The sprites are placed from the stats values, so stats and sprites agree from the first
        // tick.
        me_sp.setPosition(me_stats.x, me_stats.y);
        me_sp.setFrameSequence(move_stand);
        me_shadow.setPosition(me_stats.x, me_stats.y);
        me_shadow.setFrameSequence(move_stand);
        en_sp.setPosition(en_stats.x, en_stats.y);
        en_sp.setFrameSequence(move_stand);
        en_shadow.setPosition(en_stats.x, en_stats.y);
        en_shadow.setFrameSequence(move_stand);
                    
        mirror = false;

    }
    
    // Enemy AI: picks the next move from a random roll and the distance to the player
    private void yapayGerzek() {

        // t_vx is a walking speed of 4 (2 at dividor 2) toward the player: rightward when mirror
        // is set, since the opponent is then on the left.
        int t_vx = 0;

        if (mirror) {

            t_vx = (4/dividor);

        } else {

            t_vx = -(4/dividor);

        }

        // zar runs from 1 to 100. The 49 rolls below 50 make the opponent idle for level ticks and
        // give mem_check() a turn.
        int zar = getarandomval(100) + 1;

        if (zar < 50) {

            katatony = level;

            mem_check();

        } else if (!en_stats.jumping) {
            
            // A new ground action starts only once the current animation has ended.
            if(en_stats.framesLeft == 0)
            {

                // If the player is mid-attack, the opponent guards for six ticks.
                if (me_stats.hitting) {

                    en_stats.guarding = true;
                    en_stats.framesLeft = move_defense.length;
                    en_sp.setFrameSequence(move_defense);
                    en_shadow.setFrameSequence(move_defense);

                } else {

                    // Distance between centre columns, measured with the player's mid_mirror and
                    // the opponent's mid_normal; keyEvents() also reads it for the player's guard.
                    dist = Absolute((me_sp.getX() + me_stats.mid_mirror) - (en_sp.getX() + en_stats.mid_normal));

                    // Far, over 40 or 20 at dividor 2: above 90 a super-duper lunge whose blow is
                    // armed from the start, 71 to 90 a jump toward the player, 51 to 70 a walk
                    // toward; a roll of exactly 50 does nothing.
                    if (dist > (40/dividor)) {

                        if (zar > 90) {

                            en_stats.supering = true;
                            en_stats.dupering = true;
                            en_stats.hitting = true;
                            en_stats.framesLeft = move_super_duper.length;
                            en_sp.setFrameSequence(move_super_duper);
                            en_shadow.setFrameSequence(move_super_duper);

                            if (mirror) {

                                en_stats.vx = (12/dividor);

                            } else {

                                en_stats.vx = -(12/dividor);

                            }
                            
                        } else if (zar > 70) {

                            en_stats.jumping = true;
                            en_stats.walkback = false;
                            en_stats.walking = false;
                            en_stats.vy = -(10/dividor);
                            en_stats.vx = t_vx;
                            en_stats.framesLeft = 1;
                            en_sp.setFrameSequence(move_jump);
                            en_shadow.setFrameSequence(move_jump);

                        } else if (zar > 50) {
                            
                            if(!en_stats.walking)
                            {
                                en_sp.setFrameSequence(move_walk);
                                en_shadow.setFrameSequence(move_walk);
                            }
                            en_stats.walking = true;
                            en_stats.framesLeft = move_walk.length;
                            en_stats.vx = t_vx;

                        } 

                    } else {

                        // Near: above 90 a super-duper whose blow arms with 2 ticks left, 71 to 90
                        // move_punch2 and 61 to 70 move_punch1. Otherwise, if closer than 30 (15
                        // at dividor 2), a backward jump with vx -t_vx; other rolls leave the
                        // opponent standing.
                        if (zar > 90) {

                            en_stats.supering = true;
                            en_stats.dupering = true;
                            en_stats.framesLeft = move_super_duper.length;
                            en_sp.setFrameSequence(move_super_duper);
                            en_shadow.setFrameSequence(move_super_duper);

                            if (mirror) {

                                en_stats.vx = (12/dividor);

                            } else {

                                en_stats.vx = -(12/dividor);

                            }

                        } else if (zar > 80) {

                            en_stats.hitting = true;
                            en_stats.framesLeft = move_punch2.length;
                            en_sp.setFrameSequence(move_punch2);
                            en_shadow.setFrameSequence(move_punch2);
                            en_stats.vx = 0;
                            en_stats.walking = false;
                            en_stats.walkback = false;

                        } else if (zar > 70) {

                            en_stats.hitting = true;
                            en_stats.framesLeft = move_punch2.length;
                            en_sp.setFrameSequence(move_punch2);
                            en_shadow.setFrameSequence(move_punch2);
                            en_stats.vx = 0;
                            en_stats.walking = false;
                            en_stats.walkback = false;

                        } else if (zar > 60) {

                            en_stats.hitting = true;
                            en_stats.framesLeft = move_punch1.length;
                            en_sp.setFrameSequence(move_punch1);
                            en_shadow.setFrameSequence(move_punch1);
                            en_stats.vx = 0;
                            en_stats.walking = false;
                            en_stats.walkback = false;

                        } else if (dist < (30/dividor)) {
                            
                        en_stats.jumping = true;
                        en_stats.walkback = false;
                        en_stats.walking = false;
                        en_stats.vy = -(10/dividor);
                        en_stats.vx = -t_vx;
                        en_stats.framesLeft = 1;
                        en_sp.setFrameSequence(move_jump);
                        en_shadow.setFrameSequence(move_jump);
                            
                        }

                    }

                }
      
        }

        } else {

            // In the air, any roll above 50 turns the jump into a one-tick air kick, unless a blow
            // is already active.
            if(!en_stats.hitting && zar > 50)
            {
            en_stats.hitting = true;
            en_stats.framesLeft = 1;
            en_sp.setFrameSequence(move_airkick);
            en_shadow.setFrameSequence(move_airkick);
            }

        }

    }

    /**
     * The first call records the total heap size; later calls force a collection when free memory
     * is under 30 percent of it. For example, with 1,000,000 recorded and 250,000 free the ratio
     * is 25, so gc runs.
     */
    private void mem_check() {

            if (tot_mem == 0) {

                tot_mem = Runtime.getRuntime().totalMemory();
                
            } else {

                if ((100 * Runtime.getRuntime().freeMemory() / tot_mem) < 30) {

                    System.gc();

                }

            }

    }


}
