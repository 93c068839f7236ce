import static javax.microedition.lcdui.Font.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet as the emulator does, presses its keys and reads or sets the canvas' fields.
public class GameCanvasTest {

	static final Integer LOGO = 0, MENU = 1, TEXT = 3, RANK = 5, GAME = 6;
	// kind 4 at cells 0, 1 and 10: cell 2 swapped with 10 makes a run in the top row
	static final int[] RUN = {0, 4, 1, 4, 10, 4};

	Object canvas;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
				"--appclasspath", "target/classes", "ddpMIDlet"});
		for (int i = 0; i < 50 && canvas == null; i++) {
			Thread.sleep(20);
			canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
	}

	Field field(String className, String name) throws Exception {
		Field f = canvas.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field("GameCanvas", name).get(canvas);
	}

	void set(String name, Object value) throws Exception {
		synchronized (canvas) {
			field("GameCanvas", name).set(canvas, value);
		}
	}

	// Presses Up, Down, Left, Right, Fire and the soft keys 1 and 2.
	void keys(String keys) throws Exception {
		for (char key : keys.toCharArray()) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-1 - "UDLRF12".indexOf(key));
			Thread.sleep(60);
		}
	}

	// Waits up to ten seconds for the field to change, and returns its new value.
	Object change(String name) throws Exception {
		Object old = get(name);
		for (int i = 0; i < 200 && get(name).equals(old); i++) {
			Thread.sleep(50);
		}
		return get(name);
	}

	// From the menu, starts the game whose mode the keys select.
	void game(String keys) throws Exception {
		if (!get("state").equals(MENU)) {
			change("state");
		}
		keys("F" + keys + "F");
	}

	// Lays out the board with no move, puts kind cells[i + 1] at cells[i] and the cursor at 2.
	int[] board(int... cells) throws Exception {
		int[] board = new int[64];
		for (int i = 0; i < 64; i++) {
			board[i] = (i % 8 + i / 8 * 2) % 4;
		}
		for (int i = 0; i < cells.length; i += 2) {
			board[cells[i]] = cells[i + 1];
		}
		set("cursor", 2);
		set("board", board.clone());
		return board;
	}

	@Test
	public void startShowsTheLogoThenTheMenuAndExitEndsTheMIDlet() throws Exception {
		assertEquals(LOGO, get("state"));
		assertEquals(MENU, change("state"));
		keys("UF");
		assertNotEquals("ddpMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	@Test
	public void helpScrollsWithinItsLinesAndAboutShowsItsOwn() throws Exception {
		change("state");
		keys("DDDFU");
		Field lines = field("GraphicsUtil", "lineCount");
		assertEquals(TEXT, get("state"));
		assertEquals(0, get("scrollOffset"));
		keys("DDDDDDDD");
		assertEquals(lines.getInt(null) - 15, get("scrollOffset"));
		// 返回 stands at the right edge by the small font it is drawn in
		assertEquals(getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL).stringWidth("返回"),
				field("GraphicsUtil", "lastTextWidth").get(null));
		keys("2DDFD");
		assertEquals(3, lines.get(null));
		assertEquals(0, get("scrollOffset"));
	}

	@Test
	public void setKeepsTheKindsFromFiveToEight() throws Exception {
		change("state");
		keys("DDFLL");
		assertEquals(5, get("kinds"));
		keys("RRRR2");
		assertEquals(8, get("kinds"));
		assertEquals(MENU, get("state"));
	}

	@Test
	public void aSwapWithoutARunIsUndoneAndOneWithARunClearsAndScores() throws Exception {
		game("");
		int[] board = board(RUN);
		keys("FRF");
		assertArrayEquals(board, (int[]) get("board"));
		keys("LFDF");
		assertEquals(30, change("score"));
	}

	@Test
	public void aChainScoresItsSecondLinkDouble() throws Exception {
		game("");
		// 58 swapped with 59 makes a run in column 2; kind 5 then falls from 34 to 58
		board(42, 4, 50, 4, 59, 4, 56, 5, 57, 5, 34, 5);
		keys("DDDDDDDFRF");
		assertEquals(30, change("score"));
		assertEquals(5, ((int[]) get("board"))[58]);
		int score = (Integer) change("score");
		assertTrue(score >= 90 && (score - 30) % 20 == 0);
	}

	@Test
	public void aBoardWithNoMoveIsDealtAnew() throws Exception {
		game("");
		board();
		assertEquals(GameCanvas.REFRESH, change("banner"));
	}

	@Test
	public void aSpiritClearsItsKindAndStopsAtNoneLeft() throws Exception {
		game("");
		board(RUN);
		set("spirits", 0);
		keys("1");
		assertEquals(0, get("anim"));
		set("spirits", 3);
		keys("1");
		assertEquals(160, change("score"));
		assertEquals(2, get("spirits"));
	}

	@Test
	public void timeIsGivenBackOnlyInNormalModeAndALevelPassesAtItsTarget() throws Exception {
		for (String mode : new String[] {"", "D"}) {
			game(mode);
			board(RUN);
			set("time", 300);
			set("score", 290);
			keys("1");
			change("score");
			assertEquals(mode.isEmpty(), (Integer) get("time") > 300);
			assertEquals(2, change("level"));
			assertTrue((Integer) get("time") > 590);
			keys("2UF");
		}
	}

	@Test
	public void pauseResumesFromBothMenusAndTimeOutEndsTheGameIntoTheRank() throws Exception {
		game("");
		keys("2");
		Object time = get("time");
		Thread.sleep(300);
		assertEquals(time, get("time"));
		keys("F");
		assertNotEquals(time, change("time"));
		set("score", 50);
		keys("2DF");
		assertEquals(0, get("score"));
		keys("2UFDF");
		assertEquals(GAME, get("state"));
		set("score", 123);
		set("time", 1);
		assertEquals(RANK, change("state"));
		keys("2F");
		assertEquals(MENU, get("state"));
		keys("DDDF");
		assertEquals(123, ((int[]) get("rank"))[0]);
	}
}
