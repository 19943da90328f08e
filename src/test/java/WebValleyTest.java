/*
 * Unit tests for WebValley that build small levels from text rows and step the game by calling its
 * tick methods in a fixed order, then check the board, counters and liveflag. Each test keeps its
 * instance in the shared field g, and level() must run before tick(), because tick() reads the
 * position and board that LevelInit() sets up. Two tests stand apart: one loads pictures and
 * levels through proxy applet stubs, and one checks how key events become joystick bits.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Toolkit;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

/** Drives WebValley's own methods the way run() and EinenLevelSpielen() join them. */
public class WebValleyTest {
	private WebValley g;

	/** Writes rows (x left to right, y top down) into level 1, walls elsewhere, and starts it. */
	private void level(String... rows) {
		g = new WebValley();
		g.init_environment();
		g.GameInit();
		// This order matches the lookup string, so 'o' (index 3) gives stein and '@' (index 5)
		// gives manl_pickel. A character missing from the string gives index -1 and throws.
		int[] tiles = {g.rand, g.erde, g.leer, g.stein, g.diamant, g.manl_pickel,
			g.tnt, g.bombe, g.flasche, g.monster, g.ei, g.ameise};
		// The border tile goes into every cell first, so any cell outside the given rows stays
		// wall.
		for (byte[] column : g.felder[0])
			Arrays.fill(column, (byte) g.rand);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				g.felder[0][x][y] = (byte) tiles["#: o*@TbFMOA".indexOf(rows[y].charAt(x))];
		g.LevelInit();
	}

	/** One tick of EinenLevelSpielen() with the given joystick bits. */
	private void tick(int keys) {
		// The egg test relies on this counter to measure how many ticks passed.
		g.counterl++;
		g.ObjekteBewegen();
		// The digger's cell is emptied before moveman() and rewritten with manstat afterwards, so
		// the board then shows the digger at its new xpos and ypos.
		g.feld[g.xpos][g.ypos] = (byte) g.leer;
		g.keystat = keys;
		g.moveman();
		g.feld[g.xpos][g.ypos] = (byte) g.manstat;
		g.update_dynamit();
	}

	@Test
	public void startLoadsPicturesAndLevels() {
		g = new WebValley();
		// Both proxies answer a single method each and return null for every other call.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] {AppletContext.class},
			(p, m, a) -> m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) a[0]) : null);
		g.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] {AppletStub.class},
			(p, m, a) -> m.getName().equals("getAppletContext") ? context : null));
		assertTrue(g.loadAllImages());
		assertTrue(g.loadLevels());
		// Each loaded level must be 32 by 32 with border on its edge, exactly one start tile and
		// at least one diamond.
		for (byte[][] level : g.felder) {
			int starts = 0, diamonds = 0;
			for (int x = 0; x < 32; x++)
				for (int y = 0; y < 32; y++) {
					if (x == 0 || y == 0 || x == 31 || y == 31)
						assertEquals(g.rand, level[x][y]);
					starts += level[x][y] == g.manl_pickel ? 1 : 0;
					diamonds += level[x][y] == g.diamant ? 1 : 0;
				}
			assertEquals(1, starts);
			assertTrue(diamonds > 0);
		}
	}

	@Test
	public void keysGiveJoystickBits() {
		g = new WebValley();
		g.keyDown(null, Event.LEFT);
		g.keyUp(null, Event.LEFT);
		assertEquals(g.joy_left, g.scanjoy()); // a short press is kept until scanned
		assertEquals(0, g.scanjoy());
		g.keyDown(null, Event.UP);
		assertEquals(g.joy_up, g.scanjoy());
		assertEquals(g.joy_up, g.scanjoy()); // held down
		g.keyUp(null, Event.UP);
		g.keyDown(null, Event.RIGHT);
		g.keyDown(null, Event.DOWN);
		g.keyDown(null, ' ');
		// The next scan returns 0, and the one after reports the held keys, with space as bit 16.
		g.keys_off = 1;
		assertEquals(0, g.scanjoy());
		assertEquals(g.joy_right + g.joy_down + 16, g.scanjoy());
	}

	@Test
	public void diggerDigsCollectsPushesAndLifts() {
		level("###########",
		      "#@:*TbFo :#",
		      "###########");
		// Set to 50 so the bottle's effect shows as 60.
		g.prozent = 50;
		tick(g.joy_right);
		tick(g.joy_right);
		assertEquals(g.leer, g.feld[2][1]);
		assertEquals(1, g.score);
		tick(g.joy_right);
		assertEquals(4, g.TntAnzahl);
		tick(g.joy_right);
		assertEquals(1, g.BombeAnzahl);
		tick(g.joy_right);
		assertEquals(60, g.prozent);
		tick(g.joy_right);
		assertEquals(g.stein, g.feld[8][1]);
		assertEquals(7, g.xpos);
		tick(g.joy_right); // not into earth
		assertEquals(7, g.xpos);
		assertEquals(g.stein, g.feld[8][1]);
		tick(g.joy_up); // wall
		assertEquals(1, g.ypos);

		level("####",
		      "#o #",
		      "#@:#",
		      "####");
		// Up and right together, with a stone above and earth to the right, should leave the
		// digger in row 1 and a stone at (2,1).
		tick(g.joy_up + g.joy_right);
		assertEquals(g.stein, g.feld[2][1]);
		assertEquals(1, g.ypos);
	}

	@Test
	public void tntAndBombExplode() {
		level("######",
		      "#::::#",
		      "#:@ :#",
		      "#::T:#",
		      "#::::#",
		      "######");
		tick(0);
		g.tntlegen();
		tick(0);
		assertEquals(g.man_wait, g.feld[2][2]);
		tick(g.joy_right);
		assertEquals(g.tnt_aktiv, g.feld[2][2]);
		assertEquals(2, g.TntAnzahl);
		for (int i = 0; i < 5; i++)
			tick(0);
		assertEquals(g.tnt_aktiv, g.feld[2][2]);
		for (int i = 0; i < 10 && g.feld[2][2] != g.explosion; i++)
			tick(0);
		// The first blast reaches the corner (1,1) but leaves (4,4) as earth, and it sets the
		// second charge at (3,3) active. That charge explodes on the next tick and reaches (4,4).
		assertEquals(g.explosion, g.feld[1][1]);
		assertEquals(g.erde, g.feld[4][4]);
		assertEquals(g.tnt_aktiv, g.feld[3][3]);
		assertEquals(1, g.liveflag);
		tick(0);
		assertEquals(g.explosion, g.feld[4][4]);

		level("########",
		      "#::::::#",
		      "#:@ :::#",
		      "#: ::::#",
		      "#::::::#",
		      "#::::::#",
		      "########");
		// The board holds no bomb, so the count is set directly.
		g.BombeAnzahl = 1;
		tick(0);
		g.bombelegen();
		tick(g.joy_right);
		assertEquals(g.bombe_aktiv, g.feld[2][2]);
		for (int i = 0; i < 8; i++)
			tick(0);
		assertEquals(g.bombe_aktiv, g.feld[2][3]); // fell
		for (int i = 0; i < 60 && g.feld[2][3] != g.explosion; i++)
			tick(0);
		// The bomb blast reaches (4,5), two cells from (2,3) in both directions, but not (5,3),
		// three cells away.
		assertEquals(g.explosion, g.feld[4][5]);
		assertEquals(g.erde, g.feld[5][3]);
		assertEquals(1, g.liveflag);
	}

	@Test
	public void valleyMoves() {
		level("###",
		      "#o#",
		      "# #",
		      "#@#",
		      "###");
		// The stone needs two ticks to fall through the gap onto the digger.
		tick(0);
		assertEquals(0, g.liveflag);
		tick(0);
		assertEquals(1, g.liveflag); // falling stone

		level("######",
		      "#@  M#",
		      "######");
		tick(0);
		assertEquals(g.monster, g.feld[3][1]);
		for (int i = 0; i < 10 && g.liveflag == 0; i++)
			tick(0);
		assertEquals(1, g.liveflag);

		level("#####",
		      "#@:O#",
		      "#####");
		for (int i = 0; i < 150 && g.feld[3][1] != g.monster; i++)
			tick(0);
		assertEquals(g.monster, g.feld[3][1]);
		assertTrue(g.counterl > 40);

		level("####",
		      "#@A#",
		      "####");
		// The loop stops at the first change from 99, and the test expects a loss of 2. Starting
		// from 1, reaching 0 costs the life.
		for (int i = 0; i < 200 && g.prozent == 99; i++)
			tick(0);
		assertEquals(97, g.prozent);
		g.prozent = 1;
		for (int i = 0; i < 200 && g.liveflag == 0; i++)
			tick(0);
		assertEquals(0, g.prozent);
		assertEquals(1, g.liveflag);
	}

	@Test
	public void levelDoneWhenNoDiamondLeft() {
		level("#####",
		      "#@*:#",
		      "#####");
		// Returns 1 while a diamond remains on the board.
		assertEquals(1, g.checkdia());
		tick(g.joy_right);
		assertEquals(0, g.checkdia());
	}
}
