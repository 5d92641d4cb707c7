/*
 * Tests for the Tatk MIDlet, run in a headless MicroEmulator host with its timer stopped, so the
 * game advances only when a test asks it to. Key codes go straight to the canvas, and the game
 * moves forward either through one run of PeriodicTask or through direct tick calls. Every test
 * shares the one static game, so each one first sets the state it needs through setState,
 * loadLevel or level.
 */
import static org.junit.Assert.*;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class TatkTest {
    static Tatk game;
    static int startState;

    @BeforeClass
    public static void startInHost() {
        // The cast on the next line only succeeds if the MIDlet was loaded by the same class
        // loader as this test.
        Headless.main(new String[] {"--usesystemclassloader", "Tatk"});
        game = (Tatk) MIDletBridge.getCurrentMIDlet();
        // Stopping the timer keeps background ticks from racing the assertions.
        game.timer.cancel();
        // Recorded before any test changes the state, so the first test can check the initial
        // state whatever order the tests run in.
        startState = game.state;
    }

    static int action(int gameAction) {
        // keyPressed takes device key codes, so each game action is mapped to its code first.
        return game.canvas.getKeyCode(gameAction);
    }

    //a key press followed by one timer tick
    static void press(int keyCode) {
        game.canvas.keyPressed(keyCode);
        step();
    }

    //a key press handled without a tick
    static void handle(int keyCode) {
        game.canvas.keyPressed(keyCode);
        game.handleInput();
    }

    static void step() {
        // Runs one timer task body on the test thread.
        new PeriodicTask(game).run();
        // Cancelled again after every step, so ticks stay under the test's control.
        game.timer.cancel();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) game.tick();
    }

    //a level as it stands once its popup is gone
    static void level(int index) {
        game.setState(game.stateTitle);
        // Any key leaves the title screen; the level is then replaced with the one requested.
        press(action(Canvas.FIRE));
        game.loadLevel(index);
        // One tick more than moveDelay.
        ticks(game.moveDelay + 1);
    }

    static void clearBoard() {
        // The tests treat 0 as an empty cell.
        for (int i = 0; i < game.columns; i++)
            for (int j = 0; j < game.rows; j++) game.setCell(i, j, 0);
    }

    static void assertLayout(int index) {
        for (int i = 0; i < game.columns; i++)
            assertArrayEquals(game.levels[index].grid[i], game.grid[i]);
    }

    @Test
    public void titleThenAnyKeyStartsLevelOne() throws Exception {
        assertEquals(game.stateTitle, startState);
        game.setState(game.stateTitle);
        step();
        assertEquals(game.stateTitle, game.state);
        // KEY_NUM7 is not the FIRE key, which shows that any key starts the game.
        press(Canvas.KEY_NUM7);
        assertEquals(game.stateGame, game.state);
        assertEquals(0, game.levelIndex);
        assertEquals(0, game.score);
        assertEquals(game.levels[0].cursorMode, game.cursorMode);
        assertLayout(0);

        MIDletAccess host = MIDletBridge.getMIDletAccess(game);
        host.startApp();
        Timer first = game.timer;
        host.pauseApp();
        // A cancelled java.util.Timer rejects schedule with IllegalStateException, so the catch
        // below proves that pausing cancelled the first timer.
        host.startApp(); //resumed: only the new timer ticks
        game.timer.cancel();
        try {
            first.schedule(new PeriodicTask(game), 0);
            fail("the timer from before the pause still runs");
        } catch (IllegalStateException cancelled) { }
    }

    @Test
    public void cursorMovesStaysOnBoardAndTurns() {
        level(0); //vertical cursor
        // Nine moves overshoot the edges, so the cursor is held at column 6, row 5, because the
        // lower tile of the vertical pair sits in row 6.
        for (int i = 0; i < 9; i++) { press(action(Canvas.RIGHT)); press(action(Canvas.DOWN)); }
        assertEquals(6, game.cursorCol);
        assertEquals(5, game.cursorRow);
        press(Canvas.KEY_NUM3); //the pair would leave the board on the right
        assertEquals(2, game.cursorMode);
        press(action(Canvas.LEFT));
        press(Canvas.KEY_NUM3);
        assertEquals(1, game.cursorMode);
        for (int i = 0; i < 9; i++) { press(action(Canvas.RIGHT)); press(action(Canvas.DOWN)); }
        assertEquals(5, game.cursorCol);
        assertEquals(6, game.cursorRow);
        press(Canvas.KEY_NUM3); //the pair would leave the board at the bottom
        assertEquals(1, game.cursorMode);
        for (int i = 0; i < 9; i++) { press(action(Canvas.LEFT)); press(action(Canvas.UP)); }
        assertEquals(0, game.cursorCol);
        assertEquals(0, game.cursorRow);
    }

    @Test
    public void fireSwapsButBlockedTilesStay() {
        level(0);
        game.cursorCol = 2;
        game.cursorRow = 0;
        // handle skips the tick, so the swap of (2,0) with (2,1) is seen before any match or fall
        // runs.
        handle(action(Canvas.FIRE));
        assertEquals(1, game.getCell(2, 0));
        assertEquals(2, game.getCell(2, 1));
        level(2);
        game.cursorCol = 2;
        game.cursorRow = 2;
        // The partner cell (3,2) is blocked, so neither cell changes.
        handle(action(Canvas.FIRE));
        assertEquals(0, game.getCell(2, 2));
        assertEquals(game.blockedValue, game.getCell(3, 2));
        ticks(20); //nor does it fall
        assertEquals(game.blockedValue, game.getCell(3, 2));
        assertEquals(0, game.getCell(3, 3));
    }

    @Test
    public void matchesAreMarkedClearedAndScored() {
        level(6); //light off: nothing falls
        game.cursorCol = 3;
        game.cursorRow = 3;
        handle(action(Canvas.FIRE));
        // Three tiles are worth 100 points.
        game.tick(); //column of three 1s in column 3
        for (int row = 2; row <= 4; row++) assertEquals(game.matchMarker, game.getCell(3, row));
        assertEquals(100, game.score);
        // The markers stay until bonusDelay ticks have passed.
        ticks(game.bonusDelay + 1);
        for (int row = 2; row <= 4; row++) assertEquals(0, game.getCell(3, row));

        game.setCell(3, 0, 5); //row 0: blocked 1 2 5 5 5 5
        game.setCell(4, 0, 5);
        game.setCell(6, 0, 5);
        game.tick();
        // Four 5s in a row add 10 per tile: 100 + 40 = 140.
        assertEquals(100 + 10 * 4, game.score);
        assertEquals(1, game.matchLength);
        for (int col = 3; col < 7; col++) assertEquals(game.matchMarker, game.getCell(col, 0));
    }

    @Test
    public void tilesFallOnlyWhileTheLightIsOn() {
        level(0);
        ticks(20);
        // With the light on, the 2 drops from row 0 to row 3 within 20 ticks.
        assertEquals(0, game.getCell(2, 0));
        assertEquals(2, game.getCell(2, 3));
        level(6);
        game.setCell(0, 6, 0);
        ticks(20);
        // The cell at (0,6) stays empty because nothing falls above it.
        assertEquals(5, game.getCell(0, 5));
        assertEquals(0, game.getCell(0, 6));
    }

    @Test
    public void specialTiles() {
        level(4); //swap tile at 0,0 beside a 3
        game.cursorCol = 0;
        game.cursorRow = 0;
        handle(action(Canvas.FIRE));
        // Firing the swap tile removes every 3 on the board and leaves a marker at (1,0).
        for (int i = 0; i < game.columns; i++)
            for (int j = 0; j < game.rows; j++)
                assertNotEquals(3, game.getCell(i, j));
        assertEquals(game.matchMarker, game.getCell(1, 0));

        level(3); //bomb at 2,1 beside an empty cell
        game.cursorCol = 1;
        game.cursorRow = 1;
        handle(action(Canvas.FIRE));
        // After the fire, (1,1) holds an ordinary tile value from 1 to 5.
        assertTrue(game.getCell(1, 1) >= 1 && game.getCell(1, 1) <= 5);

        level(5); //light at 6,6 below an empty cell
        game.cursorMode = 2;
        game.cursorCol = 6;
        game.cursorRow = 5;
        handle(action(Canvas.FIRE));
        // The first fire on the light leaves bombLit false and shows the alternate image in slot
        // 12; the second fire lights it and shows the bomb image.
        assertFalse(game.bombLit);
        assertSame(game.altBombImage, game.tileImages[12]);
        handle(action(Canvas.FIRE));
        assertTrue(game.bombLit);
        assertSame(game.bombImage, game.tileImages[12]);
    }

    @Test
    public void keyOneRestartsTheLevel() {
        level(0);
        game.setCell(2, 0, 0);
        // KEY_NUM1 restores the stored layout even after a cell was emptied.
        handle(Canvas.KEY_NUM1);
        assertEquals(0, game.levelIndex);
        assertLayout(0);
    }

    @Test
    public void clearingALevelLoadsTheNextAndTheLastEndsTheGame() {
        level(0);
        clearBoard();
        // One step on an empty board moves to level 1 and its popup, phase 3.
        step();
        assertEquals(1, game.levelIndex);
        assertEquals(3, game.phase); //level popup
        assertLayout(1);
        level(9);
        clearBoard();
        // Clearing level 9 ends the game (state 2) instead of loading another level.
        step();
        assertEquals(2, game.state);
    }

    @Test
    public void timeOutEndsTheGame() {
        level(0);
        // One step brings levelTime up to the limit.
        game.levelTime = game.levels[0].timeLimit - 1;
        step();
        assertEquals(2, game.state);
        // The test reads a 176x24 strip starting at y = 102 and passes if any pixel in it is pure
        // white.
        int[] scoreLine = new int[176 * 24]; //white text on black
        game.canvas.backBuffer.getRGB(scoreLine, 0, 176, 0, 102, 176, 24);
        boolean drawn = false;
        for (int i = 0; i < scoreLine.length; i++) drawn |= (scoreLine[i] & 0xffffff) == 0xffffff;
        assertTrue(drawn);
    }

    @Test
    public void gameOverKeyReturnsToTitleAndANewGame() {
        level(1);
        game.score = 50;
        game.setState(2);
        // The game-over state holds through a tick without a key.
        step();
        assertEquals(2, game.state);
        press(Canvas.KEY_NUM7);
        assertEquals(game.stateTitle, game.state);
        // A second key from the title starts a new game with the level and score reset.
        press(Canvas.KEY_NUM7);
        assertEquals(game.stateGame, game.state);
        assertEquals(0, game.levelIndex);
        assertEquals(0, game.score);
    }

    @Test
    public void destroyEndsTheMIDlet() {
        game.destroyApp(true);
        // After destroyApp(true) the bridge no longer reports this game as the current MIDlet.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
