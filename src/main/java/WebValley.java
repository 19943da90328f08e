/*
 * An applet that runs a tile-based digging game on its own thread: run loads the images and 32
 * levels from class-path resources, plays an intro, and then loops through the title screen and
 * the levels. The live level is the 32x32 byte grid feld, holding tile codes indexed [x][y].
 * attribut holds a per-cell counter used for fuses and delays, and moved marks cells already
 * updated in the current tick. Each tick of at least 200 ms, EinenLevelSpielen draws a 20x10
 * window into an off-screen buffer and steps every object with ObjekteBewegen. It then reads the
 * keys latched by the AWT callbacks keyDown and keyUp, moves the player with moveman and places
 * any pending explosive. Setting liveflag to 1 ends the level with a retry, and clearing the last
 * diamant advances to the next one.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

public final class WebValley extends Applet implements Runnable {
	/**
	 * Game thread; start creates it only when none exists, and stop clears it so a later start
	 * makes a new one.
	 */
	private Thread               m_WebValley = null;
    private Image scrBuffer;
    private Graphics BufGr;
    /**
     * While non-empty, paint shows this text instead of the buffer; run sets it to the empty
     * literal once loading has finished, which switches paint to the buffer.
     */
    private String ErrMessage = "";
	/**
	 * Set when Escape ends a level, which makes run leave its level loop and return to the title
	 * screen.
	 */
	private boolean abbruch;

	private static final String PARAM_Lang = "lang";
	/**
	 * Chooses the language of every message; init sets it to false only when the applet parameter
	 * lang is exactly "de".
	 */
	private boolean ENGLISH = true;

	final int accmax=31;
	/**
	 * Level names indexed by level number 1..32, with index 0 empty, so accnames[level] names the
	 * current level in the dialogs.
	 */
	final String accnames[]={"",
		"RESET","NOVICE","AMATEUR","PROF","MAGMA",
		"GONSO","SOFTI","MAIN","NIL","NEWYORK",
		"CHESS","EINSTEIN","CASTLE","TUNNEL","NOPE",
		"BONUS","DUESI","ZZXX","ANALOG","SCRIMP",
		"SKARAMANGA","BLACK","EASY","TOBI","RADIO",
		"SUPERIOR","REMS","INTERRUPT","PFLEUING","OBELI",
		"NIRVA","PANTE"};
	/**
	 * Tile codes stored in feld and used as the first index into zeichen and the four property
	 * tables; codes 65..70 are transient moving states that reuse their resting counterpart's
	 * images.
	 */
	final int stampfer=0;
	final int robber=1;
    final int rad=2;
	final int monster=3;
	final int kugel=4;
	final int magma1=5;
	final int rand=6;
	final int erde=7;
	final int stein=8;
	final int manl_pickel=9;
	final int manl_schieb=10;
	final int manl_laufen=11;
	final int mand_laufen=12;
	final int mand_heben=13;
	final int man_wait=14;
	final int leer=15;
	final int diamant=16;
	final int tnt=17;
	final int manr_pickel=18;
	final int manr_schieb=19;
	final int manr_laufen=20;
	final int manu_laufen=21;
	final int manu_heben=22;
	final int tnt_aktiv=23;
	final int explosion=24;
	final int diamant2=25;
	final int rip=26;
	final int ei=27;
	final int ei_wackelt=28;
	final int ei_monster=29;
	final int dm_lo=30;
	final int dm_lu=31;
	final int dm_ro=32;
	final int dm_ru=33;
	final int bombe_aktiv=34;
	final int bombe=35;
	final int fb_m=36;
	final int fb_r=37;
	final int fb_l=38;
	final int mine=39;
    final int laser_o=40;
    final int laser_m=41;
	final int laser_u=42;
	final int laser_diamant=43;
	final int diamant_blinkt=44;
	final int magma2=45;
	final int magma3=46;
	final int magma4=47;
	final int ameise=48;
	final int magma5=52;
	final int magma6=53;
	final int flasche=54;
	final int ecken=55;
	final int gerade=56;
	final int permutation=57;
	final int stein_fallend=65; /* stein faellt gerade */
	final int rad_bewegt=66; /* rad jault los */
	final int stampfer_links=67;
    final int stampfer_bewegt=68;
	final int kugel_runter=69;
	final int monster_bewegt=70;

	/**
	 * Four animation frames per tile code; ShowLevel picks frame counterl%4, so every tile cycles
	 * through its frames once every four ticks.
	 */
	Image zeichen[][] = new Image [71][4];
	/**
	 * Digit images 0..9, indexed by character value minus '0' in printstr.
	 */
	Image zahlen[] = new Image [10];
	Image pangraphic;
	Image Window1;
	Image Window2;
	Image IntroBack;
	Image IntroLogo;
	Image IntroStars[] = new Image [4];
	Image IntroReflexs[] = new Image [4];
	Image TitelBild;

	/**
	 * Per-tile-code flags filled by init_environment: magmaloslich marks tiles that magma below
	 * turns into an explosion, steinzerstorbar marks tiles a falling stein, rad or bomb may move
	 * into, begehbar marks tiles a monster may enter, and begehbar2 marks tiles the player may
	 * side-step into.
	 */
	boolean magmaloslich[] = new boolean [71];
	boolean steinzerstorbar[] = new boolean [71];
	boolean begehbar[] = new boolean [71];
	boolean begehbar2[] = new boolean [71];

	/**
	 * felder keeps all 32 levels as loaded; feld is the working copy indexed [x][y], and attribut
	 * and moved share that indexing.
	 */
	byte feld[][]=new byte[32][32];
	byte attribut[][]=new byte[32][32];
	byte moved[][]=new byte[32][32];
	byte felder[][][]=new byte[32][32][32];
	
	/**
	 * prozent starts at 99 and is shown as two digits; counterl counts ticks; keystat is the
	 * bitmask from scanjoy; keys_off=1 makes the next scanjoy return 0.
	 */
	int prozent,score,high,level,moveanz,counterl,liveflag,keystat,keys_off;
	int manstat;
	int xpos,ypos;
	int robxpos,robypos,robdir,rflag,robon;
	/**
	 * tntxpos/tntypos hold a pending drop position for tnttyp, with 0 meaning nothing pending,
	 * until update_dynamit finds that cell empty.
	 */
	int TntAnzahl,BombeAnzahl,tntxpos,tntypos,tnttyp;

	/**
	 * How loadAllImages fills zeichen for codes 0..59: 0 copies the leer image into all four
	 * frames, 1 loads f<n>.gif once for all frames, and 2 loads g<n>1.gif..g<n>4.gif. For example,
	 * code 8 loads f8.gif and code 0 loads g01.gif..g04.gif. Every type-0 entry has a code above
	 * leer (15), so leer's image is already loaded when it is copied.
	 */
	final int GrType[]={
		/* 00 */ 2,
		/* 01 */ 2,
		/* 02 */ 2,
		/* 03 */ 2,
		/* 04 */ 2,
		/* 05 */ 2,
		/* 06 */ 1,
		/* 07 */ 2,
		/* 08 */ 1,
		/* 09 */ 2,
		/* 10 */ 2,
		/* 11 */ 2,
		/* 12 */ 2,
		/* 13 */ 2,
		/* 14 */ 2,
		/* 15 */ 1,
		/* 16 */ 1,
		/* 17 */ 1,
		/* 18 */ 2,
		/* 19 */ 2,
		/* 20 */ 2,
		/* 21 */ 2,
		/* 22 */ 2,
		/* 23 */ 2,
		/* 24 */ 2,
		/* 25 */ 1,
		/* 26 */ 1,
		/* 27 */ 1,
		/* 28 */ 2,
		/* 29 */ 2,
		/* 30 */ 2,
		/* 31 */ 2,
		/* 32 */ 2,
		/* 33 */ 2,
		/* 34 */ 1,
		/* 35 */ 1,
		/* 36 */ 2,
		/* 37 */ 2,
		/* 38 */ 2,
		/* 39 */ 1,
		/* 40 */ 2,
		/* 41 */ 2,
		/* 42 */ 2,
		/* 43 */ 2,
		/* 44 */ 2,
		/* 45 */ 2,
		/* 46 */ 2,
		/* 47 */ 2,
		/* 48 */ 2,
		/* 49 */ 0,	
		/* 50 */ 0,
		/* 51 */ 0,
		/* 52 */ 2,
		/* 53 */ 2,
		/* 54 */ 0,
		/* 55 */ 0,
		/* 56 */ 0,
		/* 57 */ 0,
		/* 58 */ 0,
		/* 59 */ 0
		};

	/**
	 * Returns Math.rint(random*Max), so results run from 0 to Max inclusive, with both ends half
	 * as likely as the inner values. For example, rnd(1) gives 0 or 1 about equally often, and
	 * rnd(20)>17 holds for about 1 in 8 calls.
	 */
	int rnd(int Max) {
		return ((int)Math.rint(Math.random()*Max));
	}

    /**
     * Blocks until the image has loaded through a MediaTracker. Any failure, including the
     * exception thrown here, ends in the outer catch, which sets ErrMessage to the exception text
     * and rethrows, so the first bad file aborts loadAllImages.
     */
    Image loadOneImage(String BildName) throws Exception {
        // Muster: bild=loadOneImage("bild.gif");

        try {
            MediaTracker tracker = new MediaTracker(this);
        	URL picURL = getClass().getResource("graphics/"+BildName);

            Image bild = getImage(picURL);
            tracker.addImage(bild,1);

            // An interrupt only ends the wait early; the error status is still checked afterwards.
            try {  tracker.waitForID(1);}
	        catch (InterruptedException e) {};
	
	        if (tracker.isErrorID(1)) {
	            if (ENGLISH)
	            	ErrMessage="Error when loading picture " + BildName;
	        	else
	        		ErrMessage="Fehler beim Laden von Bild " + BildName;
				// Repaint so the failure text is shown, since paint displays ErrMessage whenever
				// it is non-empty.
				repaint();
				throw new Exception("Error loading graphics data");
			}
	        else {
	        	return bild;
			}

            // Jede Exception wird nach aussen propagiert

		} catch (Exception ex) {
			ErrMessage = "Exception: " + ex.toString();
            throw ex;
		}
    }

    /**
     * Returns false after the first image that fails, and run then ends the thread with the error
     * message still on screen.
     */
    boolean loadAllImages() {
	    try {
			if (ENGLISH)
				ErrMessage="Loading grahic data ...";
			else
				ErrMessage="Laden der Grafiken ...";

			repaint();

            IntroBack = loadOneImage("IntroBack.gif");
			IntroLogo = loadOneImage("IntroLogo.gif");
			for (int n=1; n<=4; n++)
				IntroStars[n-1] = loadOneImage("IntroStar"+n+".gif");
			for (int n=1; n<=4; n++)
				IntroReflexs[n-1] = loadOneImage("IntroReflex"+n+".gif");
			for (int n=0; n<=9; n++)
				zahlen[n] = loadOneImage("n"+n+".gif");

            TitelBild = loadOneImage("titel.gif");
            pangraphic = loadOneImage("panele.gif");
            Window1 = loadOneImage("window1.gif");
			Window2 = loadOneImage("window2.gif");

            for (int n=0;n<=59;n++) {
                if (GrType[n]==0) {
                    for (int p=0;p<=3;p++)
                        zeichen[n][p]=zeichen[leer][0];
                }
                if (GrType[n]==1) {
                    zeichen[n][0]=loadOneImage("f"+n+".gif");
                    for (int p=1;p<=3;p++)
                        zeichen[n][p]=zeichen[n][0];
                }
                if (GrType[n]==2) {
                    for (int p=1;p<=4;p++)
                    	zeichen[n][p-1]=loadOneImage("g"+n+p+".gif");
                }
            }

            // Transient moving codes get their resting counterpart's images; the rows for
            // stampfer_links, stampfer_bewegt, kugel_runter and monster_bewegt share the base
            // row's array object.
            for (int p=0;p<=3;p++) {
                zeichen[stein_fallend][p]=zeichen[stein][p];
                zeichen[rad_bewegt][p]=zeichen[rad][p];
                zeichen[stampfer_links]=zeichen[stampfer];
                zeichen[stampfer_bewegt]=zeichen[stampfer];
                zeichen[kugel_runter]=zeichen[kugel];
                zeichen[monster_bewegt]=zeichen[monster];
            }

			return (true);
        } catch (Exception ex) {
			repaint();
			return (false);
		}
    }

	/**
	 * Must run before play starts: it clears all four tables for codes 0..70 and then sets only
	 * the listed codes to true.
	 */
	void init_environment() {
        for (int n=0;n<=70;n++) {
            magmaloslich[n]=false;
            steinzerstorbar[n]=false;
            begehbar[n]=false;
            begehbar2[n]=false;
		}
        begehbar[leer]=true;
        begehbar[diamant]=true;
        begehbar2[leer]=true;
        begehbar2[diamant]=true;
        begehbar2[erde]=true;
        magmaloslich[diamant]=true;
        magmaloslich[monster]=true;
        magmaloslich[ei]=true;
        magmaloslich[ei_wackelt]=true;
        magmaloslich[ei_monster]=true;
        magmaloslich[rad]=true;
        magmaloslich[stein]=true;
        magmaloslich[stein_fallend]=true;
        steinzerstorbar[leer]=true;
        steinzerstorbar[stampfer]=true;
        steinzerstorbar[stampfer_links]=true;
        steinzerstorbar[monster]=true;
    }

	/**
	 * Set by any mouse press; run clears it and then waits for a click after the intro.
	 */
	boolean mouseWasDown = false;
    public boolean mouseDown(Event evt,int x,int y) {
		mouseWasDown = true;
		return true;
    }

	/**
	 * The IsDown flags follow the key being held, while the WasDown flags latch a press until
	 * keyClearBuffer, so a tap that starts and ends between two ticks is still seen.
	 */
	boolean leftIsDown = false;
	boolean rightIsDown = false;
	boolean upIsDown = false;
	boolean downIsDown = false;
	boolean spaceIsDown = false;
	boolean escIsDown = false;
	boolean bIsDown = false;
    boolean leftWasDown = false;
	boolean rightWasDown = false;
	boolean upWasDown = false;
	boolean downWasDown = false;
	boolean spaceWasDown = false;
	boolean escWasDown = false;
	boolean bWasDown = false;

	/**
	 * Direction bits combined by scanjoy; the value 16 is used for space.
	 */
	final int joy_left=1;
	final int joy_up=2;
	final int joy_right=4;
	final int joy_down=8;

	void keyClearBuffer() {
		leftWasDown = false;
		rightWasDown = false;
	    upWasDown = false;
		downWasDown = false;
		spaceWasDown = false;
        escWasDown = false;
		bWasDown = false;
	}

	boolean keyAnyIsDown() {
		if (leftIsDown)
			return (true);
		if (rightIsDown)
			return (true);
		if (upIsDown)
			return (true);
		if (downIsDown)
			return (true);
		if (spaceIsDown)
			return (true);
		if (escIsDown)
			return (true);
		if (bIsDown)
			return (true);
		return (false);
	}

	/**
	 * Polls every 5 ms and returns early if the thread is interrupted.
	 */
	void waitAllKeysUp() {
		while (keyAnyIsDown()) {
			try { Thread.sleep(5); } catch (InterruptedException e) {return;};
		}
	}

	void waitSpaceUp() {
		while (spaceIsDown) {
			try { Thread.sleep(5); } catch (InterruptedException e) {return;};
		}
	}

	void waitSpaceDown() {
		while (!spaceIsDown) {
			try { Thread.sleep(5); } catch (InterruptedException e) {return;};
		}
	}
		
	/**
	 * Sets both the held flag and the latch; returning true marks the AWT event as handled, and
	 * other keys are ignored.
	 */
	public boolean keyDown(Event evt,int key) {
		switch (key) {
		case Event.RIGHT:
			rightIsDown = true;
			rightWasDown = true;
			break;
		case Event.LEFT:
			leftIsDown = true;
			leftWasDown = true;
			break;
		case Event.UP:
			upIsDown = true;
			upWasDown = true;
			break;
		case Event.DOWN:
			downIsDown = true;
			downWasDown = true;
			break;
		case ' ':
			spaceIsDown = true;
			spaceWasDown = true;
			break;
		case Event.ESCAPE:
			escIsDown = true;
			escWasDown = true;
			break;
        case 'b':
		case 'B':
			bIsDown = true;
			bWasDown = true;
			break;
		default:
			break;
		}
        return true;
    }

    /**
     * Clears only the held flag, so a latched press survives until the next poll.
     */
    public boolean keyUp(Event evt,int key) {
		switch (key) {
		case Event.RIGHT:
			rightIsDown = false;
			break;
		case Event.LEFT:
			leftIsDown = false;
			break;
		case Event.UP:
			upIsDown = false;
			break;
		case Event.DOWN:
			downIsDown = false;
			break;
		case ' ':
			spaceIsDown = false;
			break;
		case Event.ESCAPE:
			escIsDown = false;
			break;
        case 'b':
		case 'B':
			bIsDown = false;
			break;
        default:
			break;
		}
		return true;
    }

    /**
     * Merges held and latched keys into a bitmask; for example, a left tap released since the last
     * tick plus space held gives 1+16=17. When keys_off is 1 it returns 0 once and skips
     * keyClearBuffer, so the presses stay latched for the following call.
     */
    int scanjoy() {
        int d=0;
		if (leftWasDown || leftIsDown)
		    d+=joy_left;
		if (upWasDown || upIsDown)
		    d+=joy_up;
		if (rightWasDown || rightIsDown)
		    d+=joy_right;
		if (downWasDown || downIsDown)
		    d+=joy_down;
		if (spaceWasDown || spaceIsDown)
		    d+=16;
		if (keys_off==1) {
		    keys_off=0;
			d=0;
		}
		else keyClearBuffer();
		return (d);
	}
	
	/**
	 * Left-pads with six zeros and keeps the last stellen characters: formatnat(42,5) gives
	 * "00000042" and then "00042", while 123456 with 5 keeps only "23456".
	 */
	String formatnat(int wert,int stellen) {
		String s="000000" + String.valueOf(wert);
		int t=s.length();
        return s.substring(t-stellen,t);
    }

    /**
     * Draws one 32-pixel-wide digit image per character; each character must be '0'..'9', because
     * it indexes zahlen directly.
     */
    void printstr(int x,int y,String s) {
        for (int n=0;n<s.length();n++) {
        	int nr = s.charAt(n)-48;
            BufGr.drawImage(zahlen[nr],x,y,this);
            x+=32;
		}
    }

	/**
	 * Coordinates are in 8-pixel units on the panel strip that panele_aufbau draws below the 10
	 * tile rows.
	 */
	void printscore() {
        printstr(8*8,43*8,formatnat(score,5));
        printstr(38*8,43*8,formatnat(prozent,2));
        printstr(54*8,43*8,formatnat(TntAnzahl,2));
        printstr(70*8,43*8,formatnat(BombeAnzahl,2));
	}

    public String getAppletInfo() {
        return "Name: WebValley\r\n"
            + "Author: Example Games Studio\r\n"
            + "Created with Eclipse";
    }

	/**
	 * The buffer is created here, but its Graphics is only taken in run; the buffer is 40 pixels
	 * taller than the applet area.
	 */
	public void init() {
        ENGLISH = true;
		String param = getParameter(PARAM_Lang);
		if("de".equals(param))
		{
			ENGLISH = false;
		}
        
		resize(640, 400);
		
        scrBuffer = createImage(640, 440);
        
	}

 
    /**
     * Until loading ends, this clears a 500x50 strip and draws the status text with fixed
     * information lines; after that it copies the whole buffer.
     */
    public void paint(Graphics g) {
      if (ErrMessage == "") {
    	g.drawImage(scrBuffer, 0, 0, null);
      }
      else {
		g.clearRect(0,0,500,50);
		g.drawString(ErrMessage, 20, 15);
		g.drawString("(c) 1999 by Example Games Studio, 12345 Sampletown, GERMANY", 20, 50);
		g.drawString("www.games-de.example (Deutsch)", 20, 65);
		g.drawString("www.games-en.example (English)", 20, 80);
      }
    }

	/**
	 * Overridden so the default clear-before-paint is skipped and the buffer copy does not
	 * flicker.
	 */
	public void update(Graphics g) {
        paint(g);
    }

    public void start() {
		// Resets the tick timer so the first wait_timertick counts from the moment the applet
		// starts.
		LastPoint = System.currentTimeMillis();
	    if (m_WebValley == null) {
			m_WebValley = new Thread(this);
		    m_WebValley.start();
	    }
    }

    public void stop() {
	    if (m_WebValley != null) {
		    m_WebValley.stop();
			m_WebValley = null;
	    }
    }

	private long LastPoint;
	/**
	 * Blocks until more than 200 ms have passed since the previous return, which gives about five
	 * ticks per second. Work done between calls falls within that period rather than adding to it.
	 */
	void wait_timertick() {
		while (LastPoint+200 >= System.currentTimeMillis()) {
			try { Thread.sleep(5); } catch (InterruptedException e) {return;};
		} 
		LastPoint = System.currentTimeMillis();
	}

	/**
	 * InputStream.read may return fewer bytes than asked for, so the loop keeps reading into the
	 * remaining part of the array until bytesWanted bytes have arrived.
	 */
	private byte[] readByteArray(BufferedInputStream in, int bytesWanted) throws IOException {
		byte result[]=new byte[bytesWanted];
		int gelesen;
		int toRead=bytesWanted;
		
		while (toRead > 0) {
			gelesen = in.read(result, bytesWanted-toRead, toRead);
			toRead = toRead - gelesen;
		}
		return (result);
	}

	/**
	 * Reads 32 levels of 32 columns of 32 bytes each, 32768 bytes in order level, column, row, so
	 * each 32-byte run becomes one felder[l][x] column. Any failure sets a message and returns
	 * false.
	 */
	boolean loadLevels() {
		URL lev = getClass().getResource("data/dv_level.dat");

		try {
			BufferedInputStream q=new BufferedInputStream(lev.openStream());

			for (int l=0;l<=31;l++) {
				if (ENGLISH)
					ErrMessage="Loading level: "+(l+1);
				else
					ErrMessage="Lade Level: "+(l+1);
				repaint();

				for (int lr=0;lr<=31;lr++) {
					felder[l][lr] = readByteArray(q,32);
				}
			}

			q.close();
			return (true);
		} catch (Exception e) {
			if (ENGLISH)
				ErrMessage="Error when reading level data";
			else
				ErrMessage="Fehler beim Lesen der Leveldaten";
			repaint();
			return (false);
		}
    }


    /**
     * Draws 18 border tiles along the top and bottom and 11 down each side, then the four corners.
     * Positions where n%4==2 (n=2,6,10,14,18) use the gerade frames and all others use
     * permutation.
     */
    void rahmen() {
        for (int n=1;n<=18;n++) {
            if (n%4==2) {
                BufGr.drawImage(zeichen[gerade][2],n*32,0,this);
                BufGr.drawImage(zeichen[gerade][3],n*32,180,this);
            }
            else {
                BufGr.drawImage(zeichen[permutation][2],n*32,0,this);
                BufGr.drawImage(zeichen[permutation][3],n*32,180,this);
            }
        }

        for (int n=1;n<=11;n++) {
            if (n%4==2) {
                BufGr.drawImage(zeichen[gerade][0],0,n*32,this);
                BufGr.drawImage(zeichen[gerade][1],606,n*32,this);
            }
            else {
                BufGr.drawImage(zeichen[permutation][0],0,n*32,this);
                BufGr.drawImage(zeichen[permutation][1],606,n*32,this);
            }
        }

        BufGr.drawImage(zeichen[ecken][0],0,0,this);
        BufGr.drawImage(zeichen[ecken][1],606,0,this);
        BufGr.drawImage(zeichen[ecken][2],0,360,this);
        BufGr.drawImage(zeichen[ecken][3],606,360,this);
    }

	/**
	 * Copies level NewLevel (1-based) cell by cell, so play only changes feld and a retry starts
	 * again from the stored layout.
	 */
	void ActivateLevel(int NewLevel) {
        for (int n=0;n<=31;n++) {
            for (int m=0;m<=31;m++)
                feld[n][m]=felder[NewLevel-1][n][m];
        }
	}

    /**
     * Draws a 20x10 window that keeps the player near column 10, row 5 of the window. The offset
     * is clamped to 0..12 and 0..22 so the window never passes column or row 31; for example, a
     * player at (3,30) gives an offset of (0,22).
     */
    void ShowLevel(int x,int y,int p) {
		int xp,yp,m,n,z;
        x-=10;
        if (x<0) x=0;
		y-=5;
		if (y<0) y=0;
		yp=0;

		if (x>12) x=12;
		if (y>22) y=22;
		for (n=0;n<=9;n++) {
			xp=0;
			for (m=0;m<=19;m++) {
				z=feld[m+x][n+y];
				switch (z) {
				case erde:
					// erde picks frame 0, 1 or 2 from the parity of its cell coordinates, which
					// gives a fixed checkerboard pattern that does not animate.
					BufGr.drawImage(zeichen[z][((n+y)%2)+((m+x)%2)],xp,yp,this);
					break;
				case diamant:
					// About 1 in 8 diamant cells draw as diamant_blinkt each frame, so the sparkle
					// is random; feld itself is not changed.
					if (rnd(20)>17)
						z=diamant_blinkt;
					BufGr.drawImage(zeichen[z][p],xp,yp,this);
					break;
				 default:
					BufGr.drawImage(zeichen[z][p],xp,yp,this);
					break;
				}
				xp+=32;
			}
			yp+=32;
		  }
    }

    void panele_aufbau() {
        BufGr.drawImage(pangraphic,0,10*32,this);
	}

	/**
	 * Gives a fresh bomb a random fuse of 10..59 ticks and counts it down, falling like a stein
	 * while it burns. At zero, a 5x5 square clipped to cells 1..30 becomes explosion with count 4,
	 * and the inner 3x3 gets 3 more, so it lasts 7 ticks. For example, a bomb at (2,5) covers x
	 * 1..4 and y 3..7. A player inside the square dies.
	 */
	void process_bombe_aktiv(int m,int n) {
		int exma,exme,exna,exne,exm,exn;

		if (attribut[m][n]==0)
            attribut[m][n]=(byte)(10+rnd(49));
        attribut[m][n]--;

		if (attribut[m][n]==0) {
			exma=m-2;
			if (exma<1) exma=1;
			exme=m+2;
			if (exme>30) exme=30;
			exna=n-2;
			if (exna<1) exna=1;
			exne=n+2;
			if (exne>30) exne=30;
			for (exm=exma;exm<=exme;exm++)
				for (exn=exna;exn<=exne;exn++) {
                    feld[exm][exn]=explosion;
                    attribut[exm][exn]=4;
				}
			for (exm=m-1;exm<=m+1;exm++)
				for (exn=n-1;exn<=n+1;exn++)
					attribut[exm][exn]=(byte)(attribut[exm][exn]+3);

			if (xpos>=exma && xpos<=exme && ypos>=exna && ypos<=exne)
				liveflag=1;
            return;
		}
		// The fuse count moves with the bomb; down is tried first, and a diagonal slide needs both
		// the side cell and the cell below it empty.
		if (feld[m][n+1]==leer) {
            feld[m][n+1]=bombe_aktiv;
            attribut[m][n+1]=attribut[m][n];
            feld[m][n]=leer;
		}
        else if ((feld[m-1][n+1]==leer) && (feld[m-1][n]==leer)) {
            feld[m-1][n+1]=bombe_aktiv;
            attribut[m-1][n+1]=attribut[m][n];
            feld[m][n]=leer;
		}
		else if ((feld[m+1][n+1]==leer) && (feld[m+1][n]==leer)) {
            feld[m+1][n+1]=bombe_aktiv;
            attribut[m+1][n+1]=attribut[m][n];
            feld[m][n]=leer;
		}
	}

	/**
	 * Each explosion cell counts down its attribut and becomes leer with its count reset once the
	 * count falls below 1.
	 */
	void process_explosion(int m,int n) {
        attribut[m][n]--;
        if (attribut[m][n]<1) {
            feld[m][n]=leer;
            attribut[m][n]=0;
		}
	}

    /**
     * Gives a fresh fuse of 10..13 and explodes when the count reaches 4; for example, a fuse of
     * 12 fires after 8 visits. The 3x3 blast skips border cells, kills a player inside it and
     * chains to other TNT.
     */
    void process_tnt_aktiv(int m,int n) {
        int exm,exn;

        if (attribut[m][n]==0) {
            attribut[m][n]=(byte)(10+rnd(3));
		}
        attribut[m][n]--;
		if (attribut[m][n]==4) {
            feld[m][n]=explosion;
            for (exm=m-1;exm<=m+1;exm++) {
                for (exn=n-1;exn<=n+1;exn++) {
                    if (exm!=0 && exm!=31 && exn!=0 && exn!=31) {
                        if (exm==xpos && exn==ypos) {
                            liveflag=1;
						}
                        switch (feld[exm][exn]) {
							// nicht explodieren
							case tnt:
	                            attribut[exm][exn]=5;
    	                        feld[exm][exn]=tnt_aktiv;
        	                    break;
                            // A burning tnt in the blast keeps its fuse only if at most 5 remains;
                            // otherwise it is cut to 5.
                            case tnt_aktiv: // explodiert bei anderem
                                 if (attribut[exm][exn]>5)
                                     attribut[exm][exn]=5;
                                 break;
							default:
		                        feld[exm][exn]=explosion;
        		                attribut[exm][exn]=4;
                		        break;
						}
					}
                }
			}
		}
    }

    /**
     * Gives a new egg a timer of 70..89. While the timer is above 40 the egg falls like a stein
     * and carries its count; at 40 or less it starts to wobble.
     */
    void process_ei(int m,int n) {
        if (attribut[m][n]==0) {
            attribut[m][n]=(byte)(70+rnd(19));
		}
        attribut[m][n]--;
        if (attribut[m][n]<=40) {
            feld[m][n]=ei_wackelt;
        }
        else if ((feld[m][n+1]==leer)) {
            feld[m][n+1]=ei;
            attribut[m][n+1]=attribut[m][n];
            feld[m][n]=leer;
		}
        else if ((feld[m-1][n+1]==leer) && (feld[m-1][n]==leer)) {
            feld[m-1][n+1]=ei;
            attribut[m-1][n+1]=attribut[m][n];
            feld[m][n]=leer;
		}
        else if ((feld[m+1][n+1]==leer) && (feld[m+1][n]==leer)) {
            feld[m+1][n+1]=ei;
            attribut[m+1][n+1]=attribut[m][n];
            feld[m][n]=leer;
		}
	}

    /**
     * Keeps counting down; at 24 or less it hatches, but only on ticks where counterl%4 is 3.
     */
    void process_ei_wackelt(int m,int n) {
        attribut[m][n]--;
        if (attribut[m][n]<=24) {
            if (counterl%4==3) {
                feld[m][n]=ei_monster;
			}
		}
    }

    /**
     * Whatever count is left when the monster appears becomes that monster's initial waiting time
     * in process_monster.
     */
    void process_ei_monster(int m,int n) {
        attribut[m][n]--;
        if (counterl%4==3) {
            feld[m][n]=monster;
		}
    }

	/**
	 * While attribut is positive the monster only counts down; after each step it gets 2, so it
	 * moves once every third visit. It tries left, right, up and down in that order, and only
	 * toward the player and into a begehbar tile or the player's cell; entering the player's cell
	 * kills the player.
	 */
	void process_monster(int m,int n) {
        if (attribut[m][n]>0) {
            attribut[m][n]--;
			return;
		}
        if ((m>xpos) && ((begehbar[feld[m-1][n]]) || ((m-1==xpos) && (n==ypos)))) {
            feld[m-1][n]=monster;
            attribut[m-1][n]=2;
            feld[m][n]=leer;
            attribut[m][n]=0;
			if (m-1==xpos && n==ypos)
				liveflag=1;
			return;
		}
        if ((m<xpos) && ((begehbar[feld[m+1][n]]) || ((m+1==xpos) && (n==ypos)))) {
            // Moves to the right or upward land in cells the scan has not reached yet this tick,
            // so they are written as monster_bewegt to keep them from moving twice.
            feld[m+1][n]=monster_bewegt;
            attribut[m+1][n]=2;
            feld[m][n]=leer;
            attribut[m][n]=0;
			if (m+1==xpos && n==ypos)
				liveflag=1;
			return;
		}
        if ((n>ypos) && ((begehbar[feld[m][n-1]]) || ((m==xpos) && (n-1==ypos)))) {
            feld[m][n-1]=monster_bewegt;
            attribut[m][n-1]=2;
            feld[m][n]=leer;
            attribut[m][n]=0;
			if (m==xpos && n-1==ypos)
				liveflag=1;
			return;
		}
        if ((n<ypos) && ((begehbar[feld[m][n+1]]) || ((m==xpos) && (n+1==ypos)))) {
            feld[m][n+1]=monster;
            attribut[m][n+1]=2;
            feld[m][n]=leer;
            attribut[m][n]=0;
			if (m==xpos && n+1==ypos)
				liveflag=1;
			return;
		}
    }

	void process_monster_bewegt(int m,int n) {
		/* monster_bewegt wird eine eigene phase bis zum monster --> kein
		   monster laeuft zwei felder */
		feld[m][n]=monster;
    }

    /**
     * Moves one step in a random direction into leer cells only, and marks the new cell moved so
     * the scan skips it. If the chosen cell is the player's, prozent drops by 2 even though the
     * ant cannot enter it; going below 0 resets prozent to 0 and kills the player.
     */
    void process_ameise(int m,int n) {
		int rx,ry;

        moved[m][n]=1;
        rx=m;
		ry=n;
        if (rnd(1)>0) {
            if (rnd(1)>0) {
                if (rx<31) rx++;
			}
			else
                if (rx>0) rx--;
		}
		else {
            if (rnd(1)>0) {
                if (ry<31) ry++;
			}
			else
                if (ry>0) ry--;
		}
        if (feld[rx][ry]==leer) {
            feld[rx][ry]=ameise;
            feld[m][n]=leer;
            moved[rx][ry]=1;
		}
		if (rx==xpos && ry==ypos) {
			prozent-=2;
			if (prozent<0) {
				prozent=0;
				liveflag=1;
			}
		}
    }

	/**
	 * The rad falls into steinzerstorbar cells or onto the player, killing the player there.
	 * Otherwise it rolls diagonally down if both the side cell and the cell below it are empty,
	 * and failing that it moves sideways into a steinzerstorbar cell or the player's cell. A move
	 * to the right uses rad_bewegt because the scan visits that cell later in the same tick.
	 */
	void process_rad(int m,int n) {
        if ((m==xpos && n+1==ypos) || steinzerstorbar[feld[m][n+1]]) {
            feld[m][n+1]=rad;
            feld[m][n]=leer;
			if (m==xpos && n+1==ypos)
				liveflag=1;
		}
        else if ((feld[m-1][n]==leer) && (feld[m-1][n+1]==leer)) {
            feld[m-1][n+1]=rad;
            feld[m][n]=leer;
		}
        else if ((feld[m+1][n]==leer) && (feld[m+1][n+1]==leer)) {
            feld[m+1][n+1]=rad;
            feld[m][n]=leer;
		}
        else if ((m-1==xpos && n==ypos) || steinzerstorbar[feld[m-1][n]]) {
            feld[m-1][n]=rad;
            feld[m][n]=leer;
			if (m-1==xpos && n==ypos)
				liveflag=1;
		}
        else if ((m+1==xpos && n==ypos) || steinzerstorbar[feld[m+1][n]]) {
            feld[m+1][n]=rad_bewegt;
            feld[m][n]=leer;
			if (m+1==xpos && n==ypos)
				liveflag=1;
		}
    }

    void process_rad_bewegt(int m,int n) {
        feld[m][n]=rad;
    }

	/**
	 * The kugel rises while the cell above is empty or is the player's, killing the player there,
	 * and turns into kugel_runter when blocked. moved keeps the scan of the next row up from
	 * moving it again.
	 */
	void process_kugel(int m,int n) {
        if (feld[m][n-1]!=leer && !(m==xpos && n-1==ypos)) 
            feld[m][n]=kugel_runter;
        else {
            moved[m][n-1]=1;
            feld[m][n-1]=kugel;
            feld[m][n]=leer;
			if (m==xpos && n-1==ypos)
				liveflag=1;
		}
	}

	/**
	 * Mirrors process_kugel downward, turning back into kugel when the cell below is blocked.
	 */
	void process_kugel_runter(int m,int n) {
        if (feld[m][n+1]!=leer && !(m==xpos && n+1==ypos)) 
            feld[m][n]=kugel;
        else {
            moved[m][n+1]=1;
            feld[m][n+1]=kugel_runter;
            feld[m][n]=leer;
			if (m==xpos && n+1==ypos)
				liveflag=1;
		}
	}

	/**
	 * Shifts whatever lies on top one cell to the right, together with its attribut, if that
	 * target is empty and the object has not moved this tick. The player standing there is carried
	 * by raising xpos. Marking the target moved stops a second shift when the scan reaches that
	 * row.
	 */
	void process_fb(int m,int n) {
        if ((moved[m][n-1]==0) && (feld[m+1][n-1]==leer)) {
            if ((n-1==ypos) && (m==xpos))
                xpos++;
            feld[m+1][n-1]=feld[m][n-1];
            attribut[m+1][n-1]=attribut[m][n-1];
            feld[m][n-1]=leer;
            moved[m+1][n-1]=1;
		}
	}

	/**
	 * Applies to all six magma codes: a magmaloslich tile above becomes a 2-tick explosion, and a
	 * player directly above dies even if the tile was not dissolved.
	 */
	void process_magma(int m,int n) {
        if (magmaloslich[feld[m][n-1]]) {
            feld[m][n-1]=explosion;
            attribut[m][n-1]=2;
		}
        if (ypos==n-1 && xpos==m)
			liveflag=1;
	}

	/**
	 * A resting stein only starts falling and never kills. The player's cell holds the man tile
	 * rather than leer, so a stein resting on the player stays put.
	 */
	void process_stein(int m,int n) {

        if (feld[m][n+1]==leer) {
            feld[m][n+1]=stein_fallend;
            feld[m][n]=leer;
        }
        else if ((feld[m-1][n+1]==leer) && (feld[m-1][n]==leer)) {
            feld[m-1][n+1]=stein_fallend;
            feld[m][n]=leer;
        }
        else if ((feld[m+1][n+1]==leer) && (feld[m+1][n]==leer)) {
            feld[m+1][n+1]=stein_fallend;
            feld[m][n]=leer;
        }
	}

	/**
	 * A falling stein keeps going through steinzerstorbar cells or onto the player, killing the
	 * player there. It slides diagonally only if the side cell is empty and the diagonal cell is
	 * crushable, and otherwise it settles as stein.
	 */
	void process_stein_fallend(int m,int n) {

        if ((m==xpos && n+1==ypos) || steinzerstorbar[feld[m][n+1]]) {
            feld[m][n+1]=stein_fallend;
            feld[m][n]=leer;
			if (m==xpos && n+1==ypos)
				liveflag=1;
		}
        else if (steinzerstorbar[feld[m-1][n+1]] && (feld[m-1][n]==leer)) {
            feld[m-1][n+1]=stein_fallend;
            feld[m][n]=leer;
			if (m-1==xpos && n+1==ypos)
				liveflag=1;
		}
        else if (steinzerstorbar[feld[m+1][n+1]] && (feld[m+1][n]==leer)) {
            feld[m+1][n+1]=stein_fallend;
            feld[m][n]=leer;
			if (m+1==xpos && n+1==ypos)
				liveflag=1;
		}
        else {
            // liegt ja schon
            feld[m][n]=stein;
		}
	}

    /**
     * On each visit fills an empty left neighbour with a diamant, since counterl%1 is 0 for every
     * value; dm_lu is the only dm code ObjekteBewegen sends here.
     */
    void process_dm(int m,int n) {
        if (counterl%1==0) {
            if (feld[m-1][n]==leer) {
                feld[m-1][n]=diamant;
            }
        }
    }

    /**
     * A laser_m holding a diamant drops it into an empty cell diagonally below, trying left before
     * right, and reverts to plain laser_m.
     */
    void process_laser_diamant(int m,int n) {
        if (feld[m-1][n+1]==leer) {
            feld[m][n]=laser_m;
            feld[m-1][n+1]=diamant;
        }
        else if (feld[m+1][n+1]==leer) {
            feld[m][n]=laser_m;
            feld[m+1][n+1]=diamant;
        }
    }

	/**
	 * A diamant falls like a stein but never crushes. When blocked, a laser_m diagonally below
	 * takes it in and becomes laser_diamant.
	 */
	void process_diamant(int m,int n) {
		if (feld[m][n+1]==leer) {
            feld[m][n+1]=diamant;
            feld[m][n]=leer;
		}
        else if ((feld[m-1][n+1]==leer) && (feld[m-1][n]==leer)) {
            feld[m-1][n+1]=diamant;
            feld[m][n]=leer;
		}
        else if ((feld[m+1][n+1]==leer) && (feld[m+1][n]==leer)) {
            feld[m+1][n+1]=diamant;
            feld[m][n]=leer;
        }
        else if (feld[m-1][n+1]==laser_m) {
            feld[m][n]=leer;
            feld[m-1][n+1]=laser_diamant;
        }
        else if (feld[m+1][n+1]==laser_m) {
            feld[m][n]=leer;
            feld[m+1][n+1]=laser_diamant;
        }
	}

    /**
     * The stampfer moves right while the next cell is empty or holds the player, killing the
     * player there, and turns into stampfer_links when blocked. The rightward step writes
     * stampfer_bewegt so the later visit in the same row does not move it again.
     */
    void process_stampfer(int m,int n) {
		if ((feld[m+1][n]!=leer) && !(m+1==xpos && n==ypos)) 
            feld[m][n]=stampfer_links;
		else {
            feld[m+1][n]=stampfer_bewegt;
            feld[m][n]=leer;
			if (m+1==xpos && n==ypos)
				liveflag=1;
		}
	}

	/**
	 * Leftward moves land in cells already scanned this tick, so no guard state is needed; when
	 * blocked it turns back into stampfer.
	 */
	void process_stampfer_links(int m,int n) {
		if ((feld[m-1][n]!=leer) && !(m-1==xpos && n==ypos)) 
            feld[m][n]=stampfer;
		else {
            feld[m-1][n]=stampfer_links;
            feld[m][n]=leer;
			if (m-1==xpos && n==ypos)
				liveflag=1;
		}
	}

	void process_stampfer_bewegt(int m,int n) {
        feld[m][n]=stampfer;
	}

	/**
	 * Steps every object once per tick, scanning rows 31 up to 1 and columns 1..30; row 0 and
	 * columns 0 and 31 are never processed. Going bottom-up means anything that moves down or left
	 * lands in an already-scanned cell. Upward and rightward moves are guarded by moved or by the
	 * transient codes.
	 */
	void ObjekteBewegen() {
		int n,m;

        for (n=31;n>=1;n--) {  // Unten nach oben arbeiten
            for (m=1;m<=30;m++) {
                if (moved[m][n]==0) {
                    switch (feld[m][n]) {
						  case stampfer:
						   process_stampfer(m,n);
                           break;
						  case stampfer_links:
						   process_stampfer_links(m,n);
						   break;
						  case stampfer_bewegt:
						   process_stampfer_bewegt(m,n);
						   break;
                          case ei:
                           process_ei(m,n);
                           break;
                          case ei_wackelt:
                           process_ei_wackelt(m,n);
						   break;
						  case ei_monster:
                           process_ei_monster(m,n);
						   break;
						  case stein:
						   process_stein(m,n);
						   break;
						  case stein_fallend:
						   process_stein_fallend(m,n);
						   break;
						  case diamant:
						   process_diamant(m,n);
						   break;
                          case laser_diamant:
                           process_laser_diamant(m,n);
                           break;
                           case dm_lu:
						   process_dm(m,n);
						   break;
						  case ameise:
						   process_ameise(m,n);
						   break;
						  case rad:
						   process_rad(m,n);
						   break;
						  case magma1:
						  case magma2:
						  case magma3:
						  case magma4:
						  case magma5:
						  case magma6:
                            process_magma(m,n);
						   break;
						  case monster:
						   process_monster(m,n);
						   break;
                          case monster_bewegt:
						   process_monster_bewegt(m,n);
						   break;
						  case kugel:
						   process_kugel(m,n);
						   break;
                          case kugel_runter:
						   process_kugel_runter(m,n);
						   break;
						  case rad_bewegt:
						   process_rad_bewegt(m,n);
						   break;
                          case fb_m:
						  case fb_r:
						  case fb_l:
						   process_fb(m,n);
						   break;
						  case tnt_aktiv:
						   process_tnt_aktiv(m,n);
						   break;
						  case explosion:
						   process_explosion(m,n);
						   break;
						  case bombe_aktiv:
						   process_bombe_aktiv(m,n);
						   break;
						default:
						   break;
					}
				}
			}
		}

        // moved must be all zero at the start of every tick, or marked cells would be skipped in
        // the next scan.
        for (n=0;n<=31;n++) { /* Moved - Array loeschen */
            for (m=0;m<=31;m++)
                moved[n][m]=0;
		}
	}

	/**
	 * Applies one step per tick from keystat, with priority up, down, left, right. It then reacts
	 * to the tile entered: it collects items, kills on deadly tiles, pushes or lifts a stein, or
	 * steps back. When up or down is blocked, a held left or right may side-step into a begehbar2
	 * tile instead.
	 */
	void moveman() {
		/* berechnet position & status vom manl */
		int dir,oldx,oldy;


        if (liveflag==1)
			return;

        oldx=xpos;
		oldy=ypos;

		if ((keystat&joy_up)!=0) {
            ypos--;
			dir=2;
		}
        else if ((keystat&joy_down)!=0) {
            ypos++;
			dir=4;
		}
        else if ((keystat&joy_left)!=0) {
            xpos--;
			dir=1;
		}
        else if ((keystat&joy_right)!=0) {
            xpos++;
			dir=3;
		}
		else dir=0;

		switch (dir) {
		  case 1: 
			manstat=manl_laufen;
			break;
		  case 2: 
			manstat=manu_laufen;
			break;
		  case 3: 
			manstat=manr_laufen;
			break;
		  case 4: 
			manstat=mand_laufen;
			break;
		  default: 
			manstat=man_wait;
			return;
		}

		// The player still moves onto a deadly tile; liveflag then ends the level after this tick.
		switch (feld[xpos][ypos]) {
		  case diamant:
		   score++;
		   break;
		  case tnt:
		   TntAnzahl++;
		   break;
          case bombe:
		   BombeAnzahl++;
		   break;
		  case monster:
          case rad:
		  case stampfer_links:
		  case stampfer:
		  case magma1: /* nicht weich */
		   liveflag=1;
		   break;
		  // Digging erde changes the pose only for left or right steps; vertical steps through
		  // erde keep the walking state.
		  case erde: /* pickel */
		   if (dir==1) manstat=manl_pickel;
		   if (dir==3) manstat=manr_pickel;
		   break;
		  case leer:
		   break;
		  case diamant2:
		   score++;
		   break;
		  case flasche:
		   prozent+=10;
		   if (prozent>99) prozent=99;
		   break;
		  // In this case xpos and ypos already point at the stein's cell.
		  case stein:
           switch (dir) {
			  // A sideways push needs the cell beyond the stein to be empty; the stein is written
			  // there and the player takes the stein's old cell.
			  case 1: manstat=manl_schieb;
                  if (feld[xpos-1][ypos]==leer)
                      feld[xpos-1][ypos]=stein;
				else {
					xpos=oldx;
					ypos=oldy;
				}
				break;
			  case 3: manstat=manr_schieb;
                  if (feld[xpos+1][ypos]==leer)
                      feld[xpos+1][ypos]=stein;
				else {
					xpos=oldx;
					ypos=oldy;
				}
				break;
			  // Moving up onto a stein while holding right or left shifts the stein sideways into
			  // an empty cell, and the player moves into the vacated cell. keys_off then makes the
			  // next scanjoy return 0 so the move does not repeat at once.
			  case 2: manstat=manu_heben;
                  if ((feld[xpos+1][ypos]==leer) && (keystat&joy_right)!=0) {
                      feld[xpos+1][ypos]=stein;
                      feld[xpos][ypos]=leer;
					keys_off=1; /* loch */
					break;
				}
                  if ((feld[xpos-1][ypos]==leer) && (keystat&joy_left)!=0) {
                      feld[xpos-1][ypos]=stein;
                      feld[xpos][ypos]=leer;
					keys_off=1; /* loch */
					break;
				}
				// Otherwise the player steps back and may side-step; for example, up+right with a
				// diamant to the right moves one cell right and scores.
				xpos=oldx; /* deckel / boden */
				ypos=oldy;
				if ((keystat&joy_right)!=0 && begehbar2[feld[xpos+1][ypos]]) {
					/* schraeg */
					xpos++;
					if (feld[xpos][ypos]==diamant)
						score++;
					manstat=manr_laufen;
					if (feld[xpos][ypos]==erde)
						manstat=manr_pickel;
				}
				if ( (keystat&joy_left)!=0 && begehbar2[feld[xpos-1][ypos]]) {
					xpos--;
					if (feld[xpos][ypos]==diamant)
						score++;
					manstat=manl_laufen;
					if (feld[xpos][ypos]==erde)
						manstat=manl_pickel;
				}
				break;
			  case 4: manstat=mand_heben;
                  if (feld[xpos+1][ypos]==leer && (keystat&joy_right)!=0) {
                      feld[xpos+1][ypos]=stein;
                      feld[xpos][ypos]=leer;
					keys_off=1; /* loch */
					break;
				}
                  if (feld[xpos-1][ypos]==leer && (keystat&joy_left)!=0) {
                      feld[xpos-1][ypos]=stein;
                      feld[xpos][ypos]=leer;
					keys_off=1; /* loch */
					break;
				}
				xpos=oldx; /* deckel / boden */
				ypos=oldy;
				if ((keystat&joy_right)!=0 && begehbar2[feld[xpos+1][ypos]]) {
					/* schraeg */
					xpos++;
					if (feld[xpos][ypos]==diamant)
						score++;
					manstat=manr_laufen;
					if (feld[xpos][ypos]==erde)
						manstat=manr_pickel;
				}
				if ( (keystat&joy_left)!=0 && begehbar2[feld[xpos-1][ypos]]) {
					xpos--;
					if (feld[xpos][ypos]==diamant)
						score++;
					manstat=manl_laufen;
					if (feld[xpos][ypos]==erde)
						manstat=manl_pickel;
				}
				break;
			}
            break;
			
		  default:
			// For any other tile the step is undone; only when up or down was pressed can the held
			// left or right still side-step.
			xpos=oldx;
			ypos=oldy;
			if (dir==2) {
			   if ((keystat&joy_right)!=0 && begehbar2[feld[xpos+1][ypos]]) {
				  xpos++;
				   if (feld[xpos][ypos]==diamant)
                       score++;
                   manstat=manr_laufen;
                   if (feld[xpos][ypos]==erde)
                       manstat=manr_pickel;
			   }
				if ((keystat&joy_left)!=0 && begehbar2[feld[xpos-1][ypos]]) {
					xpos--;
				   if (feld[xpos][ypos]==diamant)
                       score++;
                   manstat=manl_laufen;
                   if (feld[xpos][ypos]==erde)
                       manstat=manl_pickel;
				}
			}
			if (dir==4) {
			   if ((keystat&joy_right)!=0 && begehbar2[feld[xpos+1][ypos]]) {
				  xpos++;
				   if (feld[xpos][ypos]==diamant)
                       score++;
                   manstat=manr_laufen;
                   if (feld[xpos][ypos]==erde)
                       manstat=manr_pickel;
			   }
				if ((keystat&joy_left)!=0 && begehbar2[feld[xpos-1][ypos]]) {
					xpos--;
				   if (feld[xpos][ypos]==diamant)
                       score++;
                   manstat=manl_laufen;
                   if (feld[xpos][ypos]==erde)
                       manstat=manl_pickel;
				}
			}
		}
	}

	/**
	 * Only records the drop; update_dynamit places it once the player has left that cell, because
	 * the cell holds the man tile until then. A second call before placement replaces the pending
	 * position and type and takes another item.
	 */
	void tntlegen() {
		/* leertaste = tnt legen */
		if (TntAnzahl>0) {
			tntxpos=xpos; /* merker wegen freifall */
			tntypos=ypos;
            tnttyp=tnt_aktiv;
            TntAnzahl--;
		}
	}

	void bombelegen() {
		/* b / B = bombe legen */
		if (BombeAnzahl>0) {
			tntxpos=xpos; /* merker wegen freifall */
			tntypos=ypos;
            tnttyp=bombe_aktiv;
            BombeAnzahl--;
		}
    }

	/**
	 * Places the pending explosive when its cell is empty. That happens on the tick the player
	 * walks away, because EinenLevelSpielen clears the old cell before moveman.
	 */
	void update_dynamit() {
        if (tntxpos!=0 && tntypos!=0)
            if (feld[tntxpos][tntypos]==leer) {
                feld[tntxpos][tntypos]=(byte)tnttyp;
                attribut[tntxpos][tntypos]=0;
                tntxpos=0;
                tntypos=0;
			}
	}

	/**
	 * Tries one random cell with coordinates 0..30 and lays an egg there only if it is empty, with
	 * the count 0 so process_ei sets a fresh timer.
	 */
	void eierlegen() {
        int tx=rnd(30);
        int ty=rnd(30);
        if (feld[tx][ty]==leer) {
            feld[tx][ty]=ei;
            attribut[tx][ty]=0;
		}
	}

	/**
	 * Counts only the plain diamant code; diamant2 and laser_diamant cells do not keep a level
	 * from being finished.
	 */
	int checkdia() {
		int n,m;

        for (n=0;n<=31;n++)
			for (m=0;m<=31;m++)
                if (feld[n][m]==diamant)
					return (1);
				  
		return (0);
	}


	// Intro logo pic
    int[] BlinkX = new int [55];
	int[] BlinkY = new int [55];
	int[] BlinkPhase = new int [55]; // 7-5 aufblitzen, 4-1 abblitzen

	void IntroInitOneElement(int itemno,int X,int Y) {
		BlinkX[itemno]=X;
		BlinkY[itemno]=Y;
		BlinkPhase[itemno]=0;
	}

	void IntroInitBlink() {
		for (int n=0;n<=49;n++)
			IntroInitOneElement(n,rnd(640),rnd(400));
		IntroInitOneElement(50,(460-340),(372-236));
		IntroInitOneElement(51,(580-340),(372-236));
		IntroInitOneElement(52,(744-340),(400-236));
		IntroInitOneElement(53,(844-340),(372-236));
		IntroInitOneElement(54,(860-340),(346-236));
	}

	void IntroStartBlink(int ItemNo) {
		if (BlinkPhase[ItemNo]==0) BlinkPhase[ItemNo]=7;
	}

	/**
	 * Maps the phase to an image index: phases 7..1 give indexes 3,2,1,0,1,2,3, so a flash steps
	 * to image 0 and back. For example, phase 6 gives t=2, then 5-2=3, which is index 2.
	 */
	void IntroRunBlink(int ItemNo,boolean IsReflex) {
		int Phase=BlinkPhase[ItemNo],t;
		if (Phase<=0) return;
		if (Phase<=4)
			t=Phase;
		else {
			if (Phase>7) return;
			t=8-Phase;
		}
		t = 5-t;
		if (IsReflex)
			BufGr.drawImage(IntroReflexs[t-1],BlinkX[ItemNo]-4,BlinkY[ItemNo]-10,this);
		else
			BufGr.drawImage(IntroStars[t-1],BlinkX[ItemNo],BlinkY[ItemNo],this);
		BlinkPhase[ItemNo]--;
	}

    void IntroRunBlinkSterne() {
		for (int n=0;n<=49;n++) {
			// Each idle star starts a flash with rnd(100)>60, about 39% of ticks, so most stars
			// flash often.
			if (rnd(100)>60) IntroStartBlink(n);
			IntroRunBlink(n,false);
		}
	}

	void IntroRunBlinkReflexe() {
		for (int n=50;n<=54;n++) {
			IntroRunBlink(n,true);
		}
	}

	/**
	 * Runs 61 frames at one frame per tick and lights the five reflexes in order 50..54 and then
	 * back down.
	 */
	void IntroAnimation() {
		IntroInitBlink();
		for (int count=0;count<=60;count++) {
			BufGr.drawImage(IntroBack,0,0,this);
			IntroRunBlinkSterne();
			BufGr.drawImage(IntroLogo,100-20,344-244,this);
			switch (count) {
			case 8:  IntroStartBlink(50); break;
			case 11: IntroStartBlink(51); break;
            case 14: IntroStartBlink(52); break;
			case 17: IntroStartBlink(53); break;
			case 20: IntroStartBlink(54); break;
			case 30: IntroStartBlink(53); break;
			case 33: IntroStartBlink(52); break;
			case 36: IntroStartBlink(51); break;
			case 39: IntroStartBlink(50); break;
			}
			IntroRunBlinkReflexe();
			repaint();
			wait_timertick();
		}
	}


  void ClearScreen(Color c) {
	  BufGr.setColor(c);
	  BufGr.fillRect(0,0,640,400);
  }


  /**
   * If space is already down on entry, it first waits for a release so a held key cannot skip the
   * screen. Latches are cleared before each wait, so only a press during the wait counts. The
   * start dialog is drawn over the picture after 20 ticks.
   */
  void TitelBild() {
	  boolean waitspace = false;

	  int TitCounter=0;
	  if (spaceWasDown || spaceIsDown)
		  waitspace=true;
	  BufGr.drawImage(TitelBild,0,0,this);
	  repaint();
	  while (true) {
		  ++TitCounter;
		  if (TitCounter==20) {
	  		MeldungStart();
	  		repaint();			
		  }

          keyClearBuffer();
		  wait_timertick();

		  if (waitspace) {
		      if (!spaceIsDown && !spaceWasDown)
			      waitspace=false;
		  }
		  else
              if (spaceWasDown)
				  break;
	  }
	  waitSpaceUp();
	  keyClearBuffer();
  }


  void MeldungKaputt(int ypos,String LevName) {
	BufGr.drawImage(Window1,100+8,ypos,this);
	if (ENGLISH) {
		BufGr.drawString("OUCH! That hurts!",180,25+ypos);
		BufGr.drawString("Retry Level " + LevName,180,43+ypos);
		BufGr.drawString("Start with the SPACE key...",180,61+ypos);
	}
	else {
		BufGr.drawString("AUTSCH! Das hat weh getan!",180,25+ypos);
		BufGr.drawString("Wiederhole Level " + LevName,180,43+ypos);
		BufGr.drawString("Start mit der Leertaste...",180,61+ypos);
	}
  }


  void MeldungErfolg(int ypos,String LevName) {
	BufGr.drawImage(Window2,100+8,ypos,this);
	if (ENGLISH) {
		BufGr.drawString("HURRAY! Another level is done!",180,25+ypos);
		BufGr.drawString("Continue with Level " + LevName,180,43+ypos);
		BufGr.drawString("Start with the SPACE key...",180,61+ypos);
	}
	else {
		BufGr.drawString("HURRA! Wieder einen Level geschafft!",180,25+ypos);
		BufGr.drawString("Weiter mit Level " + LevName,180,43+ypos);
		BufGr.drawString("Start mit der Leertaste...",180,61+ypos);
	}
  }


  void MeldungStart() {
	int ypos=200;
	BufGr.drawImage(Window2,100+8,ypos,this);
	if (ENGLISH) {
		BufGr.drawString("\"Good Luck!\" wishes the Example-Team!",180,25+ypos);
		BufGr.drawString("Level "+accnames[1],180,43+ypos);
		BufGr.drawString("Start with the SPACE key...",180,61+ypos);
	}
	else {
		BufGr.drawString("\"Gl\u00fcck Auf\" w\u00fcnscht das Example-Team!",180,25+ypos);
		BufGr.drawString("Level "+accnames[1],180,43+ypos);
		BufGr.drawString("Start mit der Leertaste...",180,61+ypos);
	}
  }


  /**
   * Keeps the level animating behind the retry dialog and writes rip over the player's cell each
   * tick. The dialog goes below the player unless the player is drawn 200 pixels or more down the
   * window; for example, ypos 30 gives a window top of 22 and a pixel row of 256, so the dialog
   * goes to y=80. It ends on Escape or on a fresh space press.
   */
  void spielweiterlaufenKaputt(String message) {
	boolean waitspace = false;
	int fp;

	if (spaceWasDown || spaceIsDown)
		waitspace=true;
	while (true) {
		++counterl;
		ShowLevel(xpos,ypos,counterl%4);

		int yo=ypos-5;

		if (yo<0) yo=0;
		if (yo>22) yo=22;
		int many=(ypos-yo)*32;
		if (many<200)
			fp=200+20;
		else
			fp=80;

		MeldungKaputt(fp,message);
	  	repaint();
		
		wait_timertick();

		ObjekteBewegen();
		feld[xpos][ypos]=rip;
		if (escWasDown)
			break;
		if (waitspace) {
		   if (!spaceIsDown && !spaceWasDown)
			  waitspace=false;
		}
		else
			if (spaceWasDown)
			   break;
		keyClearBuffer();
		update_dynamit();
	}
  }


  /**
   * Works the same way as the retry loop but shows the success dialog and keeps the waiting man
   * tile on the player's cell.
   */
  void spielweiterlaufenErfolg(String message) {
	boolean waitspace = false;
	int fp;

	if (spaceWasDown || spaceIsDown)
		waitspace=true;
	while (true) {
		++counterl;
		ShowLevel(xpos,ypos,counterl%4);

		int yo=ypos-5;

		if (yo<0) yo=0;
		if (yo>22) yo=22;
		int many=(ypos-yo)*32;
		if (many<200)
			fp=200+20;
		else
			fp=80;

		MeldungErfolg(fp,message);
	  	repaint();
		
		wait_timertick();

		ObjekteBewegen();
		feld[xpos][ypos]=man_wait;
		if (escWasDown)
			break;
		if (waitspace) {
		   if (!spaceIsDown && !spaceWasDown)
			  waitspace=false;
		}
		else
			if (spaceWasDown)
			   break;
		keyClearBuffer();
		update_dynamit();
	}
  }


  /**
   * Runs the ticks of one level until every diamant is gone, the player dies or Escape is pressed.
   * Escape sets abbruch, while winning or dying leaves liveflag for run to inspect.
   */
  void EinenLevelSpielen() {
	int nextlevel;

	keyClearBuffer();
	ClearScreen(Color.black);

	panele_aufbau();

	while (true) {
		// The win check runs at the start of each tick; the next name wraps from level 32 to 1.
		if (checkdia()==0) {
			nextlevel=level+1;
			if (nextlevel>32) nextlevel=1;
			spielweiterlaufenErfolg(accnames[nextlevel]);
			if (escWasDown) {
				abbruch=true;
				return;
			}
			break;
		}

		counterl++;

		// Every 1000 ticks, about 200 seconds, one random empty cell may get an egg.
		if (counterl%1000==0)
			eierlegen();

        ShowLevel(xpos,ypos,counterl%4);
		printscore();
		repaint();

	  	wait_timertick();
		ObjekteBewegen();
        // During ObjekteBewegen the player's cell holds the man tile, so objects treat it as
        // occupied; clearing it here leaves the old cell empty once moveman moves the player away.
        feld[xpos][ypos]=leer;
		
		if (escWasDown) {
			abbruch=true;
			return;
		}

		// b=bomben
        if (bWasDown || bIsDown)
			bombelegen();
		keystat=scanjoy();
		moveman();
		feld[xpos][ypos]=(byte)manstat;
		update_dynamit();
        if ((keystat&16)!=0)
			tntlegen();

		// Figur verloren
		if (liveflag==1) {
			spielweiterlaufenKaputt(accnames[level]);
			if (escWasDown) {
				abbruch=true;
				return;
			}
			break;
		}
	}
  }


  /**
   * Resets only at the start of a new game, so score, TNT and bombs carry over across levels and
   * retries.
   */
  void GameInit() {
		score=0;
		level=1;
        TntAnzahl=3;
		BombeAnzahl=0;
  }

  /**
   * Resets the per-level state, loads a fresh copy of the level and clears all cell counters. The
   * player start is the cell holding manl_pickel, defaulting to (1,1); rows are scanned top-down,
   * so the last match wins. liveflag returns to 0 here, so a retry replays the same level.
   */
  void LevelInit() {
	robon=0;
	liveflag=0;
	prozent=99;
	manstat=man_wait;
	tntxpos=0;
	tntypos=0;
	ActivateLevel(level);
    for (int n=0;n<=31;n++) {
        for (int m=0;m<=31;m++) {
           attribut[n][m]=0;
           moved[n][m]=0;
		}
	}
	xpos=1;
	ypos=1;
	keys_off=0;
	for (int n=0;n<=31;n++) {
		for (int m=0;m<=31;m++) {
                if (feld[m][n]==manl_pickel) {
				xpos=m;
				ypos=n;
			}
                if (feld[m][n]==robber) {
				robxpos=m;
				robxpos=n;
			}
		}
	}
  }


  /**
   * Loads everything and then loops forever: title screen, new game, and levels until Escape. A
   * level advances, wrapping from 32 to 1, only when it ended with liveflag 0.
   */
  public void run() {
    BufGr = scrBuffer.getGraphics();
    BufGr.clearRect(0,0,640,400);
    
    // Returning here ends the thread with the loading error still shown by paint.
    if (!loadAllImages()) return;

	if (ENGLISH)
		ErrMessage="Loading levels data";
	else
		ErrMessage="Lade Leveldaten";

	repaint();

	if (!loadLevels()) return;

	init_environment();

    ErrMessage="";

	IntroAnimation();
	BufGr.drawImage(Window1,100+8,300,this);
	if (ENGLISH)
		BufGr.drawString("Mouseclick to start!",180,343);
	else
		BufGr.drawString("Mausklick zum Starten!",180,343);
	repaint();

    // The flag is cleared first so a click made during loading or the intro does not skip this
    // prompt; an interrupt ends the thread.
    mouseWasDown = false;
    while (!mouseWasDown) {
    	try { Thread.sleep(5); } catch (InterruptedException e) {return;};
    }

    while (true) {
		TitelBild();
		GameInit();
		abbruch=false;

		while (!abbruch) {
			LevelInit();
			EinenLevelSpielen();
			if (liveflag==0) {
				level++;
				if (level>32)
					level=1;
			}
		}
	}
  }

}
