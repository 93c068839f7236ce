/*
 * Runs a match-three fruit game on an 8x8 board. A screen state picks what keyPressed does and
 * what paint draws, while a background thread calls tick every 100 ms to run the clock, clear
 * animations, cascades and banners. A swap or a spirit marks cells and calls clear, which starts a
 * six-tick animation; when it ends, tick scores, calls fall, marks and clears again, so cascades
 * repeat until no run is left. tick, keyPressed and paint are synchronized on the canvas, so both
 * threads change the board and counters under one lock. Best scores live in a RecordStore read and
 * written by rank.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game screen: a state for each screen, and a thread that ticks every 100 ms.
public class GameCanvas extends Canvas implements Runnable {

	static final int LOGO = 0, MENU = 1, MODE = 2, TEXT = 3, SET = 4, RANK = 5, GAME = 6, PAUSE = 7;
	// what the menu's entries open; the banners' indices in imageNames
	static final int[] OPENS = {MODE, GAME, SET, TEXT, RANK, TEXT};
	/**
	 * Image indices of the banners, drawn by paint through draw; banner holds one of them while
	 * bannerTicks counts down.
	 */
	static final int REFRESH = 47, NEXT_LEVEL = 49, PASS = 50, GAMEOVER = 51;

	static int scrollOffset;

	private MIDlet midlet;
	private Random random = new Random();
	/**
	 * sel and sub are the selected entries of the menu and of the mode or pause list; kinds is how
	 * many fruit kinds deal and fall pick from, kept from 5 to 8 by the settings screen.
	 */
	int state, ticks, sel, sub, kinds = 6;
	int[] rank = new int[5];
	// the 8x8 board row by row, and the cells being cleared
	int[] board = new int[64];
	boolean[] marked = new boolean[64];
	/**
	 * picked is -1 when no cell is picked; anim counts the ticks left in a clear animation, and
	 * chain is the cascade step that multiplies its score.
	 */
	int cursor, picked, cleared, chain, anim, banner, bannerTicks;
	int score, level, time, spirits;
	/**
	 * over blocks the menu's resume entry until newGame clears it, and is set again at game over.
	 */
	boolean challenge, spiriting, over = true;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void start() {
		setFullScreenMode(true);
		GraphicsUtil.screenWidth = getWidth();
		GraphicsUtil.screenHeight = getHeight();
		GraphicsUtil.loadImage(0);
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			tick();
			repaint();
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}
		}
	}

	synchronized void tick() {
		// The logo holds for 20 ticks, two seconds, and its image is then released.
		if (++ticks == 20 && state == LOGO) {
			GraphicsUtil.releaseImage(0);
			state = MENU;
		}
		if (state != GAME) {
			return;
		}
		// While a banner shows, the clock and the board stand still.
		if (bannerTicks > 0) {
			if (--bannerTicks > 0) {
				return;
			}
			if (banner == PASS) {
				level++;
				time = 600;
				deal();
			}
			if (banner == GAMEOVER) {
				over = true;
				rank(score);
				state = RANK;
				// Frees the game's images; draw loads each one again before drawing it.
				for (int i = 19; i < 58; i++) {
					GraphicsUtil.releaseImage(i);
				}
			}
		}
		else if (--time == 0) {
			show(GAMEOVER, 20);
		}
		else if (anim > 0) {
			if (--anim > 0) {
				return;
			}
			// Each cascade step weighs more: three cells at chain 1 give 30, three more at chain 2
			// give 60, 90 in all.
			score += 10 * cleared * chain++;
			if (!challenge) {
				// Normal mode gives back 5 ticks per cleared cell, never above the full 600.
				time = Math.min(600, time + 5 * cleared);
			}
			fall();
			spiriting = false;
			// Cells fallen into place may form new runs; clear restarts the animation for them, or
			// leaves anim at 0 to end the chain.
			mark();
			clear();
		}
		// pass shows for the first half of its 30 ticks, then nextLevel
		else if (score >= 300 * level) {
			show(PASS, 30);
		}
		else if (!hasMove()) {
			deal();
			show(REFRESH, 10);
		}
	}

	void show(int image, int length) {
		banner = image;
		bannerTicks = length;
	}

	// Reads the five best scores from the RecordStore, putting s in if it is one of them.
	void rank(int s) {
		try {
			// Record ids 1 to 5 hold the places in order; a missing place is added as 0 so
			// getRecord(i + 1) finds it.
			RecordStore rs = RecordStore.openRecordStore("rank", true);
			for (int i = 0; i < 5; i++) {
				if (rs.getNumRecords() == i) {
					rs.addRecord(new byte[] {'0'}, 0, 1);
				}
				rank[i] = Integer.parseInt(new String(rs.getRecord(i + 1)));
				// A higher s takes the place and the displaced score moves on down: with stored 50
				// and 30, s = 40 takes second and carries 30 on to third. rank(0) only reads.
				if (s > rank[i]) {
					int t = rank[i];
					rank[i] = s;
					s = t;
					byte[] b = String.valueOf(rank[i]).getBytes();
					rs.setRecord(i + 1, b, 0, b.length);
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e) {}
	}

	void newGame() {
		score = anim = bannerTicks = cursor = 0;
		picked = -1;
		level = 1;
		time = 600;
		spirits = 3;
		over = spiriting = false;
		deal();
		state = GAME;
	}

	// Deals a board with no run and at least one move.
	void deal() {
		do {
			for (int i = 0; i < 64; i++) {
				board[i] = random.nextInt(kinds);
			}
		} while (mark() || !hasMove());
	}

	void swap(int a, int b) {
		int t = board[a];
		board[a] = board[b];
		board[b] = t;
	}

	// Marks the runs of three or more of a kind in rows and columns; tells if there are any.
	boolean mark() {
		boolean found = false;
		// A fresh array each call, so cells from an earlier mark are never kept.
		marked = new boolean[64];
		for (int i = 0; i < 64; i++) {
			// i % 8 < 6 keeps a row run inside its row, and i < 48 keeps a column run on the
			// board; runs of four or more are marked by overlapping windows.
			if (i % 8 < 6 && board[i] == board[i + 1] && board[i] == board[i + 2]) {
				found = marked[i] = marked[i + 1] = marked[i + 2] = true;
			}
			if (i < 48 && board[i] == board[i + 8] && board[i] == board[i + 16]) {
				found = marked[i] = marked[i + 8] = marked[i + 16] = true;
			}
		}
		return found;
	}

	boolean hasMove() {
		for (int i = 0; i < 64; i++) {
			// d is 1 then 8, so each cell is tried with its right and lower neighbour, which
			// covers every adjacent pair once.
			for (int d = 1; d < 9; d += 7) {
				if (i + d > 63 || d == 1 && i % 8 == 7) {
					continue;
				}
				swap(i, i + d);
				// Leaves marked holding the trial board's runs; the swap is undone straight after.
				boolean found = mark();
				swap(i, i + d);
				if (found) {
					return true;
				}
			}
		}
		return false;
	}

	// Starts clearing the marked cells, if there are any.
	boolean clear() {
		cleared = 0;
		for (int i = 0; i < 64; i++) {
			cleared += marked[i] ? 1 : 0;
		}
		anim = cleared > 0 ? 6 : 0;
		return anim > 0;
	}

	// The fruits above the cleared cells fall, and new ones fill from the top.
	void fall() {
		for (int x = 0; x < 8; x++) {
			int to = 56 + x;
			// Walks the column upward, copying each kept cell to the lowest free row: with rows 7
			// and 6 cleared, row 5 drops to row 7, and the top two rows get new kinds.
			for (int i = to; i >= 0; i -= 8) {
				if (!marked[i]) {
					board[to] = board[i];
					to -= 8;
				}
			}
			for (; to >= 0; to -= 8) {
				board[to] = random.nextInt(kinds);
			}
		}
	}

	static int move(int s, int action, int count) {
		// UP steps back and DOWN forward, both wrapping at count: UP from 0 with count 7 gives 6.
		return action == UP ? (s + count - 1) % count : action == DOWN ? (s + 1) % count : s;
	}

	// Steps s up or down, keeping it from min to max (min where max is below it).
	static int step(int s, boolean up, boolean down, int min, int max) {
		return Math.max(min, Math.min(max, s + (up ? 1 : down ? -1 : 0)));
	}

	protected synchronized void keyPressed(int key) {
		int a = getGameAction(key);
		// -7 is the soft key labelled at slot 1 (返回 or 暂停); it returns to the menu from the
		// screens MODE to RANK.
		if (key == -7 && state >= MODE && state <= RANK) {
			state = MENU;
		}
		else if (state == MENU) {
			sel = move(sel, a, 7);
			if (a == FIRE && sel == 6) {
				midlet.notifyDestroyed();
			}
			else if (a == FIRE && (sel != 1 || !over)) {
				state = OPENS[sel];
				sub = 0;
				if (state == RANK) {
					rank(0);
				}
				if (state == TEXT) {
					GraphicsUtil.loadLines(sel == 3 ? "/help.dat" : "/about.dat");
				}
			}
		}
		else if (state == MODE || state == PAUSE) {
			// MODE lists two modes; PAUSE lists resume, restart and back to the menu, so sub 2
			// occurs only in PAUSE.
			sub = move(sub, a, state == MODE ? 2 : 3);
			if (a == FIRE && state == MODE) {
				challenge = sub == 1;
			}
			if (a == FIRE && sub == 2) {
				state = MENU;
			}
			else if (a == FIRE && (state == MODE || sub == 1)) {
				newGame();
			}
			else if (a == FIRE) {
				state = GAME;
			}
		}
		else if (state == TEXT) {
			// Down raises the offset, which stops 15 lines short of the end.
			scrollOffset = step(scrollOffset, a == DOWN, a == UP, 0, GraphicsUtil.lineCount - 15);
		}
		else if (state == SET) {
			kinds = step(kinds, a == RIGHT, a == LEFT, 5, 8);
		}
		else if (state == GAME && key == -7) {
			state = PAUSE;
			sub = 0;
		}
		else if (state == GAME && anim == 0 && bannerTicks == 0) {
			play(key, a);
		}
	}

	void play(int key, int a) {
		// 8 means a vertical neighbour, 1 a horizontal one only if both cells share a row, so
		// cells 7 and 8 don't count.
		int d = Math.abs(picked - cursor);
		// -6, the soft key labelled 精灵, spends a spirit to clear every cell of the cursor's kind.
		if (key == -6 && spirits > 0) {
			spirits--;
			for (int i = 0; i < 64; i++) {
				marked[i] = board[i] == board[cursor];
			}
			chain = 1;
			spiriting = clear();
		}
		else if (a == FIRE && picked >= 0 && (d == 8 || d == 1 && picked / 8 == cursor / 8)) {
			swap(picked, cursor);
			chain = 1;
			mark();
			// A swap that makes no run is swapped back.
			if (!clear()) {
				swap(picked, cursor);
			}
			picked = -1;
		}
		else if (a == FIRE) {
			// Fire on the picked cell unpicks it; on any other cell it moves the pick there.
			picked = picked == cursor ? -1 : cursor;
		}
		else if (a == LEFT && cursor % 8 > 0 || a == RIGHT && cursor % 8 < 7) {
			cursor += a == LEFT ? -1 : 1;
		}
		else if (a == UP && cursor > 7 || a == DOWN && cursor < 56) {
			cursor += a == UP ? -8 : 8;
		}
	}

	// Draws image i at x, y with the anchor (3 is its centre, 17 its top centre, 20 top left).
	static void draw(Graphics g, int i, int x, int y, int anchor) {
		GraphicsUtil.loadImage(i);
		g.drawImage(GraphicsUtil.images[i], x, y, anchor);
	}

	protected synchronized void paint(Graphics g) {
		int w = GraphicsUtil.screenWidth, h = GraphicsUtil.screenHeight, c = w / 2;
		if (state == LOGO) {
			draw(g, 0, c, h / 2, 3);
		}
		else {
			// Image 1 is the background for menu screens, 41 for the game and pause.
			draw(g, state < GAME ? 1 : 41, 0, 0, 20);
		}
		if (state == MENU) {
			draw(g, 16, c, 42, 17);
			for (int i = 0; i < 7; i++) {
				draw(g, 17, c, 50 + i * 28, 17);
				// Images 2 to 8 are the entries, 9 to 15 their selected versions.
				draw(g, (i == sel ? 9 : 2) + i, c, 52 + i * 28, 17);
			}
			draw(g, 18, c, 246, 17);
		}
		else if (state == MODE) {
			for (int i = 0; i < 2; i++) {
				draw(g, (i == sub ? 60 : 58) + i, c, 120 + i * 40, 17);
			}
		}
		else if (state == TEXT) {
			GraphicsUtil.drawLines(g, 1);
		}
		else if (state == SET) {
			GraphicsUtil.drawOutlinedString(g, "水果种类 < " + kinds + " >", 3, 20, 0);
			for (int i = 0; i < kinds; i++) {
				GraphicsUtil.drawOutlinedString(g, GraphicsUtil.fruitNames[i], 20, 50 + i * 20, 0);
			}
		}
		else if (state == RANK) {
			for (int i = 0; i < 5; i++) {
				GraphicsUtil.drawOutlinedString(g, (i + 1) + ".  " + rank[i], 80, 60 + i * 24, 0);
			}
		}
		if (state >= MODE && state <= RANK) {
			GraphicsUtil.drawSoftKeyLabel(g, "返回", 1);
		}
		// PAUSE is drawn over the game board, as its value is above GAME.
		if (state < GAME) {
			return;
		}
		for (int i = 0; i < 64; i++) {
			// 30-pixel cells from y = 56; the fruit images sit 2 pixels inside.
			int x = i % 8 * 30, y = 56 + i / 8 * 30;
			draw(g, 20 + board[i], x + 2, y + 2, 20);
			if (anim > 0 && marked[i]) {
				// anim 6 down to 1 picks frames 28 to 33.
				draw(g, 34 - anim, x, y, 20);
			}
			if (i == picked) {
				draw(g, 19, x, y, 20);
			}
			if (i == cursor) {
				// During a spirit clear the cursor shows 42, 43, 44 for two ticks each; otherwise
				// it cycles 34 to 39 once per tick.
				draw(g, spiriting && anim > 0 ? 42 + (6 - anim) / 2 : 34 + ticks % 6, x, y, 20);
			}
		}
		GraphicsUtil.drawOutlinedString(g, "分数 " + score, 3, 3, 0);
		GraphicsUtil.drawOutlinedString(g, "关卡 " + level, 130, 3, 0);
		// the time bar is 150 pixels wide for 600 ticks
		g.setClip(3, 28, time / 4, 10);
		draw(g, 40, 3, 28, 20);
		g.setClip(0, 0, w, h);
		draw(g, 48, 160, 24, 20);
		for (int i = 0; i < 3; i++) {
			draw(g, i < spirits ? 45 : 46, 184 + i * 16, 28, 20);
		}
		if (bannerTicks > 0) {
			draw(g, banner == PASS && bannerTicks <= 15 ? NEXT_LEVEL : banner, c, h / 2, 3);
		}
		GraphicsUtil.drawSoftKeyLabel(g, "精灵", 0);
		GraphicsUtil.drawSoftKeyLabel(g, "暂停", 1);
		if (state == PAUSE) {
			// Half-transparent black, alpha 0x80 in ARGB.
			GraphicsUtil.fillRect(g, 40, 100, 160, 120, 0x80000000);
			for (int i = 0; i < 3; i++) {
				// Entry i uses image 52 + 2i, or the next one when selected.
				draw(g, 52 + 2 * i + (i == sub ? 1 : 0), c, 112 + i * 34, 17);
			}
		}
	}
}
