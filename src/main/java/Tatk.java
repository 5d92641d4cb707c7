/*
 * Runs a tile-matching puzzle as a MIDlet. A 7 by 7 grid of int cell codes is copied from one of
 * ten level templates, and the player swaps an adjacent pair under a two-cell cursor. Lines of
 * three or more equal gems are marked, blinked, cleared and scored until the tile count falls to
 * the level's target or the time runs out. All drawing goes into the buffer graphics of a
 * BufferedCanvas and is shown by refresh, while setState switches among the title, game and
 * game-over screens. tick advances the board one step through the phase and phaseDelay countdown,
 * and handleInput applies one consumed key to the same shared grid.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * All game state lives in public fields of this one object, and every method reads and writes them
 * directly, so the drawing methods show whatever the last logic step left in grid, phase and the
 * cursor fields.
 */
public class Tatk extends MIDlet {
    public BufferedCanvas canvas;
    public Graphics graphics;

    public Display display; //screen display cached
    public PeriodicTask ticker; //periodic game task
    public Timer timer;
    /**
     * Within this class only resetGame assigns this field, setting it to 0, so each match scores
     * at the base rate of 10 or 100 per tile.
     */
    public int level;
    public int score;
    public int comboCount;
    /**
     * Counts blinkPrompt calls down from blinkPeriod.
     */
    public int blinkCountdown;

    /**
     * Left or upper cell of the two-cell cursor; handleInput keeps both cells of the pair inside
     * the grid.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * stateTitle and stateGame are used here, and the literal 2 is the game-over screen.
     */
    public int state;
    public int previousState;
    /**
     * Counts tick calls down. While it is 0 or more, tick does no matching or gravity, and the
     * step chosen by phase runs when it reaches 0. It reaches -1 one tick later, after which tick
     * checks the board again.
     */
    public int phaseDelay;
    /**
     * 0 clears marked cells and spawns a bottom row, 1 is a plain wait after a gravity pass, 2
     * blinks then clears a match, 3 runs the level-number popup, and 4 is set by resetGame with no
     * step of its own.
     */
    public int phase;
    /**
     * Index of the first row from the top that holds any non-empty cell, recomputed by drawBoard;
     * it equals rows when the board is empty.
     */
    public int topRow;
    /**
     * Tiles beyond three in the last match found. 0 makes marked cells blink, and 1 to 4 selects
     * multiplierImages[matchLength-1] for them.
     */
    public int matchLength;
    public int levelIndex; //level number
    /**
     * Position of the level-number popup, reset to bottom centre by loadLevel and lifted by
     * drawLevelPopup.
     */
    public int popupX;
    public int popupY;

    public boolean paused;
    public boolean waitingForInput;
    /**
     * When false, dropTiles does nothing, so tiles stay where they are; it also selects which
     * image the light cell shows.
     */
    public boolean bombLit;
    public final int cellEmpty = 0; //tile types [for tile in grid]
    public final int cellGemOne = 1;
    public final int cellGemTwo = 2;
    /**
     * Both columns and rows are overridden to 7 in the constructor, matching the 7 by 7 level
     * layouts.
     */
    public int columns = 6; //number of columns for main grid
    public int rows = 8; //number of rows for main grid

    public final int kindZero = 0; //tile types [for tile images]
    public final int kindOne = 1;
    public final int kindTwo = 2;
    public final int kindThree = 3;
    public final int kindFour = 4;

    public final int stateTitle = 0; //states for canvas: title screen
    public final int stateGame = 1; //main game
    public final int stateThree = 3;

    /**
     * bonusDelay is the number of ticks a match blinks before it is cleared, blinkPeriod the
     * number of blinkPrompt calls per prompt toggle, and moveDelay the number of ticks the level
     * popup runs.
     */
    public final int bonusDelay = 8;
    public final int blinkPeriod = 15;
    public final int moveDelay = 30;
    public int blinkState; //state for canvas prompt
    public final int zeroValue = 0; //values for tiles [for tile in grid]
    public final int oneValue = 1;
    public final int twoValue = 2;
    public final int threeValue = 3;
    public final int fourValue = 4;
    public final int fiveValue = 5;
    public final int sixValue = 6;

    public final int matchMarker = 7; //indicates tile has been matched
    public final int blockedCell = 10; //indicates tile is blocked from movement
    /**
     * Swapping this cell with a tile turns every cell holding that tile's value into a match.
     */
    public final int swapCell = 11; //special
    /**
     * Becomes a random gem from 1 to 5 when it is part of a swap.
     */
    public final int bombCell = 12; //special
    /**
     * Flips bombLit when it is part of a swap.
     */
    public final int lightCell = 13; //special
    /**
     * Pixel size of one board cell and of each slice cut from the multiplier and tile strips.
     */
    public final int tileSize = 24;
    public final int blockedValue = 10; //indicates tile is blocked
    public Image cursorImage;
    public Image[] multiplierImages;  //map tile counts to images
    /**
     * Indexed by cell value minus one in drawBoard. Slices 6 to 8 also serve as the three blink
     * frames, and slot 12 holds whichever light-cell image setBombLit chose.
     */
    public Image[] tileImages;  //map tile kinds to images
    public Image gameOverImage;  //image for "game over" screen
    public Image titleImage;  //title screen image
    public Image pressImage;
    public Image backgroundImage; //background for the game board
    public Image[] digitImages; //images of 0-9 for displaying the level number
    public Image bombImage;
    /**
     * Unlit image of the light cell, shown when bombLit is false.
     */
    public Image altBombImage;
    /**
     * Indexed grid[column][row] with row 0 at the top. It holds a copy of the current level's
     * template, so play never changes levels[].
     */
    public int[][] grid; //main grid data
    public int screenWidth; //the width of the screen, in pixels
    public int screenHeight; //the height of the screen, in pixels [use to border our drawing]
    public Font largeFont;
    public Font font;
    /**
     * 1 means the cursor covers a cell and its right neighbour; 2 means a cell and the one below.
     */
    public short cursorMode;
    Player zapPlayer;
    Player musicPlayer; //background music player


    /**
     * Counts tick calls since the level began. drawHud shows it as a bar against timeLimit, and
     * tick ends the game when it reaches timeLimit.
     */
    public int levelTime;
    public GameState[] levels;
    
    //returns the grid data for the specifed column/row 
    public int getCell(int col, int row) { 
        // There is no bounds check; col must be 0 to columns-1 and row 0 to rows-1, or the array
        // access throws.
        return grid[col][row]; 
    }
  
    //sets the grid data for the specified column/row
    public void setCell(int col, int row, int value) {
        grid[col][row] = value; 
    }
    
    public Tatk() {
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        
        
        //get a buffered canvas for double-buffering -more efficient painting
        canvas = new BufferedCanvas();
        //get the screen dimensions
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // The measured size is discarded for a fixed 176 by 204 layout, and every pixel position
        // below, from the board origin to the HUD, is computed from these values.
        screenWidth=176;
        screenHeight=204;
        // Must be set before buildLevels, which sizes every template from columns and rows and
        // reads its 7 by 7 layouts within these bounds.
        columns = 7;
        rows = 7;
        
        // One try covers all loading, so the first failure skips everything after it and leaves
        // those players or images null.
        try {
          //load sounds and music
          loadMusic();
          loadSound();

          //load level data
          buildLevels();            
           
          //load images and resources
          backgroundImage = Image.createImage("/background.png");
          cursorImage = Image.createImage("/cursor2.png");
          gameOverImage = Image.createImage("/gameover.png");
          pressImage = Image.createImage("/press.png");
          titleImage = Image.createImage("/Title.png");

          //load the tiles,multiplier images,  strips
          Image multipliers = Image.createImage("/multipliers2.png");
          Image tiles = Image.createImage("/normal_tiles2.png");
          Image numbers = Image.createImage("/numbers.png");
          
          //create a set of tiles to advertise how many tiles cleared
          multiplierImages = new Image[5];

          //create a set of tiles
          tileImages = new Image[14];
          
          //create a set of number tiles to use for displaying the level number
          digitImages = new Image[10];                

          //initialize multiplier images to advertise how many tiles cleared
          for (int i=0; i<5; i++) 
              multiplierImages[i] = Image.createImage(multipliers, i*tileSize, 0, tileSize, tileSize, 0);
        
          //initialize all tile images
          for (int i=0; i<14; i++) {
              // Slices 0 to 11 go straight into tileImages, while 12 and 13 are kept apart as the
              // lit and unlit light-cell images.
              if (i<12) 
                  tileImages[i] = Image.createImage(tiles, i*tileSize, 0, tileSize, tileSize, 0);
              else if (i==12) 
                  bombImage= Image.createImage(tiles, i*tileSize, 0, tileSize, tileSize, 0);
              else if (i==13) 
                  altBombImage= Image.createImage(tiles, i*tileSize, 0, tileSize, tileSize, 0);
          
          }
          // Slot 12 starts with the lit image, matching setBombLit(true).
          tileImages[12] = bombImage;

          //initialize all number tile images
          for (int i=0; i<10; i++) 
              digitImages[i] = Image.createImage(numbers, i*50, 0, 50, 68, 0);
          
          //free the huge strips now that we're done with them 
          multipliers = null;
          // Dropping the local strip references lets gc reclaim the large source images; only the
          // cut slices stay referenced.
          tiles = null;
          numbers = null;
          System.gc();
          
      } catch (Exception ex) { ex.printStackTrace(); }
      // grid and graphics are set outside the try so they exist even if loading failed. They must
      // exist before setState, whose showTitle draws at once.
      grid = new int[columns][rows];
      graphics = canvas.getBufferGraphics();      
      // state is set first so that setState records stateTitle as previousState.
      state = stateTitle;  
      setState(stateTitle);
    }

    /**
    * Begin the game
    *
    * @throws MIDletStateChangeException
    */
    public void startApp() throws MIDletStateChangeException {
       //load our display
       display = Display.getDisplay(this); 
       
       display.setCurrent(canvas);
       
       //create our periodic timer and periodic event
       if (timer != null) timer.cancel();
       ticker = new PeriodicTask(this);
       timer = new Timer();
       // First run comes after 100 ms, then one every 100 ms at a fixed rate.
       timer.scheduleAtFixedRate(ticker, 100, 100); //100 milliseconds
  }

  /**
  * Pauses the current application.
  *
  */
  public void pauseApp() { }

    /**
    * End the game
    */
    public void destroyApp(boolean unconditional) {
    // Both players are stopped and closed in one try, so any exception ends the cleanup, but
    // notifyDestroyed still runs.
    try {
      //cleanup
      zapPlayer.stop();
      zapPlayer.close();
      musicPlayer.stop();
      musicPlayer.close();
    } catch (Exception ex) { }
     //quit
     notifyDestroyed();
  }

    //load the sound we use for when a match is cleared
    public void loadSound() {
       try {
            // Runs on every return to the title, so an earlier player is stopped and closed before
            // a new one is created from the resource.
            if (zapPlayer != null) {
              zapPlayer.stop();
              zapPlayer.close();
              zapPlayer = null;
            }
            zapPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/zap.mp3"), "audio/x-mp3");
            // The sound plays once per start(). prefetch acquires its resources now, so start() in
            // blinkPrompt plays with less delay.
            zapPlayer.setLoopCount(1);
            zapPlayer.prefetch();
       } catch (Exception ex) { ex.printStackTrace(); }
        
    }
 
	//load background music
   public void loadMusic() {
       try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // A loop count of -1 repeats the music until stop().
            musicPlayer.setLoopCount(-1);
            musicPlayer.prefetch();           
       } catch (Exception ex) { ex.printStackTrace(); }
        
    }

    //repaint the game
    public void refresh() { 
        canvas.repaint();
    }
  
    public void handleInput() {
        // The key is consumed before the paused check, so a key pressed while paused is dropped
        // rather than kept for later.
        int keyCode = canvas.consumeKeyCode();
        if (paused) return;
        try {
            // The bounds keep both cells of the pair inside the grid: in mode 1 the second cell is
            // to the right, so col stops at columns-2, and in mode 2 it is below, so row stops at
            // rows-2.
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
          if (cursorRow>0) cursorRow--;
          break;
                case Canvas.LEFT:
          if (cursorCol>0) cursorCol--;
          break;
                case Canvas.RIGHT:
          if (cursorMode==1) {
            if (cursorCol<columns-2) cursorCol++;
          } else {
            if (cursorCol<columns-1) cursorCol++;
          }
          break;
                case Canvas.DOWN:
          if (cursorMode==1) {
            if (cursorRow<rows-1) cursorRow++;
          } else {
            if (cursorRow<rows-2) cursorRow++;
          }
          break;
                case Canvas.FIRE:
          // Swaps the two cells under the cursor unless either is blocked. The three checks then
          // run on the swapped positions in order, each seeing the grid as the previous one left
          // it. For example, swapping a swap cell with a bomb lets clearColor mark every bomb
          // cell, so randomizeBomb then finds none.
          int existing_cell = getCell(cursorCol, cursorRow);
          //swap horizontally
          if (cursorMode==1) {
            int otherCell = getCell(cursorCol+1, cursorRow);
            if (existing_cell!=blockedValue && otherCell != blockedValue) {
              setCell(cursorCol, cursorRow, otherCell);
              setCell(cursorCol+1, cursorRow, existing_cell);
              clearColor(cursorCol, cursorRow, cursorCol+1, cursorRow);
              randomizeBomb(cursorCol, cursorRow, cursorCol+1, cursorRow);
              toggleBombLight(cursorCol, cursorRow, cursorCol+1, cursorRow);
            }
          //swap vertically
          } else {
            int otherCell = getCell(cursorCol, cursorRow+1);
            if (existing_cell!= blockedValue && otherCell != blockedValue) {
              setCell(cursorCol, cursorRow, otherCell);
              setCell(cursorCol, cursorRow+1, existing_cell);
              clearColor(cursorCol, cursorRow, cursorCol, cursorRow+1);
              randomizeBomb(cursorCol, cursorRow, cursorCol, cursorRow+1);
              toggleBombLight(cursorCol, cursorRow, cursorCol, cursorRow+1);
            }
          }
          break;
            }
            // The raw key code is also checked, after the game-action switch, and an exception in
            // either switch is swallowed.
            switch (keyCode) {
        //restart current level
            case Canvas.KEY_NUM1: loadLevel(levelIndex);
          break;
        //change cursor mode
            case Canvas.KEY_NUM3:
          if (cursorMode==1) {
            if (cursorRow<rows-1)
              cursorMode=2;
          } else  {
            if (cursorCol<columns-1)
              cursorMode=1;
          }
          break;
            }
          } catch (Exception ex) { }
    }
  
    //change the state of the application
    public void setState(int newState) {
        try {
            // gc runs before each screen change, and the whole switch is wrapped so that a failure
            // leaves state already updated.
            System.gc(); //run the garbage collector
            previousState = state;
            state = newState;
            switch (state) {
        //enter "in-game" state
        case stateGame:
          //stop the match sound
                      try {
                          // Stops any sound still playing from the title prompt before the game
                          // starts.
                          if (zapPlayer != null) {
                              zapPlayer.stop();
                          }
                      } catch (Exception ex) { ex.printStackTrace(); }
          
          startGame();                
          break;

        //enter "title screen" state
        case stateTitle:
          showTitle();  
          break;
 
        //enter "game over" state
        case 2:
          //stop music!!
                     try {   
                          // tick enters this state on timeout or after finishing level index 9.
                          musicPlayer.stop();  
                     } catch (Exception ex) { ex.printStackTrace(); }
          drawGameOver();
          break;                   
            }
        } catch (Exception ex) { }
    }
  
    /**
     * Reloads the match sound and draws the title without a refresh. It also primes blinkPrompt:
     * with blinkState 1, the first toggle, after blinkPeriod calls, shows the prompt.
     */
    public void showTitle() {
       loadSound();
          graphics.setFont(font);
       //paint the title screen
       graphics.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT); 
       blinkCountdown = blinkPeriod;
       blinkState = 1; //show                       
    }
  
    /**
     * Any consumed key moves to the game, with the timer and task replaced first, as in startApp.
     */
    public void startFromTitle() {
      //if anything has been pressed (if a key has been consumed)
      if (canvas.consumeKeyCode()!=0) {
        //start the game
        timer.cancel();
        
        //reset timer events
        ticker = new PeriodicTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(ticker, 100, 100); //100 milliseconds             
        
        System.gc();
        //set state
        setState(stateGame);
      }
    }
  
    /**
     * Each call counts down. On every fifteenth call it alternates between the bare title and the
     * title with the prompt centred at y 160, playing the sound each time the prompt appears, then
     * repaints. After showTitle, call 15 shows the prompt and call 30 hides it.
     */
    public void blinkPrompt() {
       blinkCountdown--;
      if (blinkCountdown==0) {  
        if (blinkState==0) {
          //draw title screen
          graphics.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);
          blinkState = 1;
        } else {
                  if (zapPlayer != null) {
                      try {
                          zapPlayer.start();
                      } catch (Exception ex) { ex.printStackTrace(); }
                  }
          
          //draw title screen
          graphics.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);

          //draw "press any key" prompt(s)
                  graphics.drawImage(pressImage, screenWidth/2, 160, Graphics.TOP|Graphics.HCENTER);
          blinkState = 0;  
        }
        //repaint
        refresh();            
        blinkCountdown = blinkPeriod;
      }
    }
  
    /**
     * Clears to black and draws the game-over image centred at quarter height. The score is
     * centred 20 px below mid-height, at (88, 122) on 176 by 204, before a repaint. The colour is
     * set back to black for later drawing.
     */
    void drawGameOver() {
       graphics.setColor(0x000000);
       graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(gameOverImage, screenWidth/2, screenHeight/4, Graphics.HCENTER|Graphics.VCENTER);
      graphics.setColor(0xffffff);
      graphics.setFont(largeFont);
      try {
        graphics.drawString("Score: "+score, screenWidth/2, screenHeight/2+20, Graphics.HCENTER|Graphics.BASELINE);
      } catch (Exception ex) { ex.printStackTrace(); }
      graphics.setColor(0x000000);
      
      //repaint
      refresh();
    }
  
    /**
     * Any consumed key returns to the title, with the timer and task replaced first, as in
     * startApp.
     */
    public void resetToTitle() {
      //if anything has been pressed (if a key has been consumed)
      if (canvas.consumeKeyCode()!=0) {
        timer.cancel();
        
        //reset timer events
        ticker = new PeriodicTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(ticker, 100, 100); //100 milliseconds             
        
        System.gc();
        //set state
        setState(stateTitle);
      }
    }
  
    /**
     * Starts the looping music, then resets and draws the first board. drawHud runs before
     * resetGame, so it uses whatever levelIndex and levelTime were left.
     */
    void startGame() {
       //begin the game
      try {
        musicPlayer.start();
      graphics.setFont(font);
        drawHud();
        resetGame();
        drawBoard();
      } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * One game step. While phaseDelay is 0 or more, it only counts down, running the step for
     * phase when the count hits 0 and moving the popup in phase 3. Once the count is -1, the board
     * is checked in order: gravity first, then a new match, then the tile count against the
     * target. The level ends only when none of these applies.
     */
    void tick() {
       drawBoard();
      // Trace: phaseDelay 1 after a drop becomes 0, where phase 1 does nothing, then -1, and the
      // next tick drops again. So one gravity pass happens every third tick.
      if (phaseDelay>=0) {
        phaseDelay--;
        if (phaseDelay==0) {
          //clear matches and add a new row
          if (phase==0) {        
            clearMatches();
            spawnRow();
          } else if (phase==1) {
          } else if (phase==2) {
            // A match that has blinked for bonusDelay ticks is cleared and the multiplier reset,
            // and if tiles can fall the next pass is scheduled.
            clearMatches();
            matchLength = 0;
            if (dropTiles()) {
              phaseDelay = 1;
              phase = 1;
            }
          } 
        }
        // Runs on each tick of the countdown, from 30 down to -1, so the popup is drawn 31 times,
        // 8 px higher each time.
        if (phase==3) drawLevelPopup();
      } else {
        if (dropTiles()) {
          //do nothing while we're animating
          phaseDelay = 1;
          phase = 1;
        } else if (findMatches()) {
          //animate the matches!
          phaseDelay = bonusDelay;
          phase = 2;
        } else if (countTiles() > levels[levelIndex].tileTarget) {
          waitingForInput = false;
        } else {
          //go to the next level
          if (levelIndex==9) {
            setState(2);
            refresh();
          } else {
            loadLevel(levelIndex+1);
            levelTime = 0;
          }
        }
      }
      // Every tick counts toward the limit, popup and animation included. At timeLimit, 1000 ticks
      // on eight of the ten levels, the game is over.
      levelTime++;
      if (levelTime >= levels[levelIndex].timeLimit) setState(2);
      refresh();
    }

    /**
     * drawBoard uses slot 12 of tileImages for the light cell, value 13, so lit shows bombImage
     * and unlit shows altBombImage. The flag also gates dropTiles.
     */
    void setBombLit(boolean lit) {
      if (lit) tileImages[12] = bombImage;
      else tileImages[12] = altBombImage;
      bombLit = lit;
    }

    //remove matched tiles from the board
    boolean clearMatches() {
       boolean result = false;
      for (int j=0; j<rows; j++) {
        for (int i=0; i<columns; i++) {
          if (getCell(i,j)==matchMarker) {
            setCell(i,j, zeroValue);
            result=true;
          }
        }
      }
      return result;      
    }
  
    //mark matching sets of tiles
    boolean findMatches() {
       int bonus=0;      
      //find horizontal matches
      for (int row=0; row<rows; row++) {
        for (int col=0; col<columns-2; col++) {            
          if (getCell(col,row)<blockedValue
          && getCell(col,row)!=zeroValue
          && getCell(col,row)!=matchMarker               
          && getCell(col+1,row)!=zeroValue
          && getCell(col+1,row)!=matchMarker                 
          && getCell(col+2,row)!=zeroValue
          && getCell(col+2,row)!=matchMarker                 
          && getCell(col,row)==getCell(col+1,row)
          && getCell(col+1,row)==getCell(col+2,row)) {
            // bonus counts equal cells after the third, stopping at the first different one.
            for (int i=col+3; i<columns; i++) { 
              if(getCell(i,row)==getCell(col,row)) bonus++;
              else break;
            }
            matchLength = bonus;
            for (int i=0; i<3+bonus; i++) {
              setCell(col+i,row, matchMarker);
            }    
            //score: points per tile * (level+1), times the tile count for longer matches
            if (bonus>0) score += (10*(level+1))*(3+bonus);
            else score += (10*(level+1));
            
            comboCount++;
            return true;
          }
        }
      }
      
      //find vertical matches      
      for (int row=0; row<rows-2; row++) {        
        for (int col=0; col<columns; col++) { 
          if (getCell(col,row)<blockedValue 
          && getCell(col,row)!=zeroValue
          && getCell(col,row)!=matchMarker                
          && getCell(col,row+1)!=zeroValue
          && getCell(col,row+1)!=matchMarker               
          && getCell(col,row+2)!=zeroValue                 
          && getCell(col,row+2)!=matchMarker                             
          && getCell(col,row)==getCell(col,row+1)
          && getCell(col,row+1)==getCell(col,row+2)) {
            
            for (int i=row+3; i<rows; i++) { 
              if(getCell(col,i)==getCell(col,row)) bonus++;
              else break;
            }
            
            matchLength = bonus;
            
            for (int i=0; i<3+bonus; i++) setCell(col,row+i, matchMarker);

            // Vertical matches score ten times as much: at level 0, a column of four adds 100*1*4
            // = 400 and a column of three adds 100.
            if (bonus>0) score += (100*(level+1))*(3+bonus);
            else score += (100*(level+1));
            
            comboCount++;
            return true;
          }
        }
      }     
      return false;
    }

    /**
     * If either swapped cell is the light cell, the lit flag flips, which turns gravity on or off
     * and swaps the light cell's image.
     */
    boolean toggleBombLight(int col, int row, int col1, int row1) {
      if (grid[col][row] == lightCell || grid[col1][row1] == lightCell) {
        if (bombLit) setBombLit(false);
        else setBombLit(true);
        return true;
      } else {
        return false;
      }
    }

    /**
     * If either cell is a bomb, it becomes the gem (r%5)+1, which is 1 to 5 for a non-negative r;
     * when both are bombs, only the first changes. For example, r = 17 gives 17%5+1 = 3. No match
     * starts here, since tick finds any new line later.
     */
    boolean randomizeBomb(int col, int row, int col1, int row1) {
       int firstCell = grid[col][row];
       if ((grid[col][row] == bombCell || grid[col1][row1] == bombCell)) {        
         Random random = new Random();
         int r = random.nextInt();
         if (r < 0) r *= -1;
         if (firstCell!=bombCell) grid[col1][row1] = (r%5)+1;
         else grid[col][row] = (r%5)+1;
         return true;
       }
       else {
         return false;
       }
    }
  
    /**
     * When one of the pair is the swap cell, every cell holding the other cell's value becomes a
     * matchMarker, and so does the swap cell itself; phase 2 then blinks and clears them.
     * used_swap stays true when the swap cell is the second cell.
     */
    boolean clearColor(int col, int row, int col1, int row1) {
       boolean used_swap = true;
       int color = grid[col][row];
       if (grid[col][row] == swapCell || grid[col1][row1] == swapCell) {
         //get color of selected tile (not swap)
         if (color == swapCell) {
           color = grid[col1][row1];
           used_swap = false;
         }
         // An empty partner has no colour to clear, so the swap cell simply moves.
         if (color == cellEmpty) return false;
         //clear all tiles of that color from the board
         for (int j=0; j<columns; j++) {
          for (int i=0; i<rows; i++) {
            if (grid[j][i] == color) grid[j][i] = matchMarker;
          }
        }                                                  
        //mark the swap cell as cleared too
        if (used_swap==true) grid[col1][row1] = matchMarker;
        else grid[col][row] = matchMarker;
        //animate things from here!
        phaseDelay = bonusDelay;
        phase = 2;
        return true;  
      } else {
        return false;
      }
    }
  
    //move tiles down into empty cells below them, only while the bomb is lit
    boolean dropTiles() {
       boolean dropped = false;
      if (bombLit == false) return false;
      for (int i=0; i<rows-1; i++) {
        for (int j=0; j<columns; j++) {
          if (getCell(j,i) != blockedValue && getCell(j,i) != cellEmpty && getCell(j,i+1) == cellEmpty) {
            setCell(j,i+1, getCell(j,i));
            setCell(j,i, cellEmpty);
            dropped = true;
          }
        }			  
      }  
      return dropped;    
    }
  
    /**
     * Overwrites the bottom row with random gems from 1 to 6, whatever was there.
     */
    void spawnRow() {
       //make a new row at the bottom
      Random random = new Random();
      for (int i=0; i<columns; i++) {
        int r = Math.abs(random.nextInt())%6+1;
        setCell(i,rows-1,r);
      }                               
    }
  
    /**
     * Counts every non-empty cell, including blocked, special and marked cells.
     */
    int countTiles() {
       int total = 0;
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          if (grid[i][j]!=cellEmpty) total++;
        }
      }
      
      return total;
    }
          
    /**
     * Indexes of 10 or more copy nothing but still reapply the bomb state of the current level. A
     * change of level sets the level's cursor mode and starts the 30-tick popup from the bottom
     * centre. The template is copied cell by cell, so play never alters levels[].
     */
    void loadLevel(int level) {
    if (level < 10) {
        if (level != levelIndex) {
          levelIndex = level;
          cursorMode = levels[levelIndex].cursorMode;
      phaseDelay = moveDelay;
          phase = 3;
          popupX = screenWidth/2;
          popupY = screenHeight;
        }
        levelIndex = level;
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          grid[i][j] = levels[levelIndex].grid[i][j];
        }
      }
    }
      setBombLit(levels[levelIndex].bombLit);
    }
    
    /**
     * Draws levelIndex+1 as two 50-px digits, tens left of popupX and units at it; index 0 shows 0
     * and 1, and index 9 shows 1 and 0. Each call lifts the popup 8 px.
     */
    void drawLevelPopup() {
      graphics.drawImage(digitImages[(levelIndex+1)/10],popupX-50,popupY,Graphics.TOP|Graphics.LEFT);
      graphics.drawImage(digitImages[(levelIndex+1)%10],popupX,popupY,Graphics.TOP|Graphics.LEFT);
      popupY-=8;
    }


 //draw this level's pattern on the board
    void drawBoard() {
    int y = 5;
      boolean tileUnderCursor = false;
      topRow = rows;
      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
      try {
        int col_next = 0, row_next = 0;
        for (int j = 0; j<rows; j++) { 
          row_next = y;
          for (int i = 0; i<columns; i++) {
            col_next = 4+i*tileSize; 

            if (getCell(i,j) != cellEmpty && topRow==rows) {
              topRow = j;
            }
            // Mode 1 covers the cell and its right neighbour, mode 2 the cell and the one below.
            if (( (cursorMode==1 && (i==cursorCol && j==cursorRow || i==cursorCol+1 && j==cursorRow) )
            || (cursorMode==2 && (i==cursorCol && j==cursorRow || i==cursorCol && j==cursorRow+1) ) ) ) {
              //cells under the cursor
              Image currentTile = null;
              // Empty cells under the cursor show only the cursor image. Tiles and blinking
              // markers get the cursor drawn over them, and marker cells showing a multiplier get
              // no cursor.
              if (getCell(i,j)==cellEmpty) {
                currentTile = cursorImage;
              } else if (getCell(i,j) == matchMarker) {
                //blink the adjacent tiles we just cleared
                if (matchLength==0) { 
                  // Blink frame from slots 6 to 8 of tileImages: phaseDelay 6 to 8 gives slot 8, 3
                  // to 5 gives slot 7, and 0 to 2 gives slot 6.
                  currentTile = tileImages[6+(phaseDelay/3)];
                  tileUnderCursor = true;
                } 
                else 
                  currentTile = multiplierImages[matchLength-1];
              } else {
                currentTile = tileImages[getCell(i,j)-1];
                tileUnderCursor = true;
              }
          
              graphics.drawImage(currentTile, col_next, row_next, Graphics.TOP|Graphics.LEFT);
              if (tileUnderCursor == true) {
                //cursor "half-in-front-of" gem
                graphics.drawImage(cursorImage, col_next, row_next, Graphics.TOP|Graphics.LEFT);
              }
              tileUnderCursor = false;
            } else if (getCell(i,j) != cellEmpty) {
              Image currentTile = null;
              if (getCell(i,j) == matchMarker) {
                //blink the adjacent tiles we just cleared
                if (matchLength==0) 
                  currentTile = tileImages[6+(phaseDelay/3)];
                else 
                  currentTile = multiplierImages[matchLength-1];
              } else {
                currentTile = tileImages[getCell(i,j)-1];
              }
          
              graphics.drawImage(currentTile, col_next, row_next, Graphics.TOP|Graphics.LEFT);
            }
          }
          y += tileSize;
        }
      } catch (Exception ex) { ex.printStackTrace(); }
      drawHud();
    }
    
    /**
     * levelIndex is set to -1 so that loadLevel(0) sees a change and shows the level popup; score
     * and timers are cleared after the load.
     */
    public void resetGame() {
       cursorCol = 0;
      cursorRow = 0;
      phaseDelay = 0;
      phase = 4;
      paused = false;
      blinkCountdown = 0;
      
      waitingForInput = false;
      topRow = rows;
      matchLength = 0;  
      levelIndex = -1;
      loadLevel(0);

      score = 0;
      comboCount=0;
      level=0;
      levelIndex=0; //level number
      levelTime = 0;
      
    }
    
    //draw gamestate details onscreen
    void drawHud() {
       int bg_width = (screenWidth-70);
      int foreground_width = (levelTime*bg_width) / levels[levelIndex].timeLimit;
      
      //fill HUD background
      graphics.setColor(0xffffff);
      graphics.fillRect(24, screenHeight-21, screenWidth-68, 14);

      graphics.setColor(0x1010FF);
      graphics.fillRect(25, screenHeight-20, foreground_width, 12);
      
      
      //display progress making it to level
      graphics.setColor(0xffffff);
      // Shows the current tile count over the level's target, right-aligned 8 px from the edge.
      graphics.drawString(""+countTiles()+"/"+levels[levelIndex].tileTarget, screenWidth-8, screenHeight-24, Graphics.TOP|Graphics.RIGHT);
      
      graphics.setColor(0x000000);

    }
    /**
     * Each level has a time limit in ticks, a tile target, a starting lit state and a cursor mode.
     * Layouts are written as layout[row][col] so they read like the board, then transposed into
     * the template; the copy loops use columns and rows, which must be 7 to match.
     */
    public void buildLevels() {
          //note: the grid is modelled as: grid[column][row] 
        //                         so: grid[totalColumns-1][totalRows-1] 
        //   is the database/memory image of the bottom-right of the grid
        levels = new GameState[10];
      levels[0] = new GameState();
      levels[0].timeLimit = 1000;
      levels[0].tileTarget = 0;
      levels[0].bombLit = true;
      levels[0].cursorMode = 2;

      // With a target of 0, every gem in this layout must be cleared.
      int[][] layout = new int[][] {
        { zeroValue, zeroValue, twoValue, threeValue, twoValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, oneValue, twoValue, oneValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, threeValue, zeroValue, threeValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, fourValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, fourValue, oneValue, fourValue, zeroValue, zeroValue}
      }; 
      levels[0].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[0].grid[i][j] = layout[j][i];
        }
      }

      levels[1] = new GameState();
      levels[1].timeLimit = 1000;
      levels[1].tileTarget = 0;
      levels[1].bombLit = true;
      levels[1].cursorMode = 1;

      layout = new int[][] {
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, twoValue, threeValue, threeValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, twoValue, twoValue, threeValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, fourValue, fiveValue, fiveValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, fourValue, fourValue, fiveValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, sixValue, oneValue, oneValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, sixValue, sixValue, oneValue, zeroValue, zeroValue}
      };
      levels[1].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[1].grid[i][j] = layout[j][i];        
        }
      }

      levels[2] = new GameState();
      levels[2].timeLimit = 1000;
      levels[2].tileTarget = 5;
      levels[2].bombLit = true;
      levels[2].cursorMode = 1;

      // The five blocked cells count toward the target of 5, so only the top row of gems has to
      // go.
      layout = new int[][] {
        { oneValue, oneValue, oneValue, oneValue, oneValue, oneValue, oneValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, blockedValue, zeroValue, zeroValue, zeroValue},
        { blockedValue, zeroValue, zeroValue, zeroValue, blockedValue, zeroValue, zeroValue},
        { zeroValue, blockedValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, blockedValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue}
      }; 
      levels[2].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[2].grid[i][j] = layout[j][i];
        }
      }  

      levels[3] = new GameState();
      levels[3].timeLimit = 1000;
      levels[3].tileTarget = 15;
      levels[3].bombLit = true;
      levels[3].cursorMode = 1;

      // Bomb cells turn into random gems when swapped, and the blocked rows keep them apart.
      layout = new int[][] {
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { oneValue, zeroValue, bombCell, bombCell, bombCell, zeroValue, oneValue},
        { twoValue, zeroValue, blockedValue, blockedValue, blockedValue, zeroValue, twoValue},
        { threeValue, zeroValue, bombCell, bombCell, bombCell, zeroValue, threeValue},
        { fourValue, zeroValue, blockedValue, blockedValue, blockedValue, zeroValue, fourValue},
        { fiveValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, fiveValue},
        { sixValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, sixValue}
      }; 
      levels[3].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[3].grid[i][j] = layout[j][i];
        }
      }

      levels[4] = new GameState();
      levels[4].timeLimit = 1000;
      levels[4].tileTarget = 16;
      levels[4].bombLit = true;
      levels[4].cursorMode = 1;

      // The swap cell in the top-left corner is walled in by blocked cells.
      layout = new int[][] {
        { swapCell, threeValue, blockedValue, zeroValue, threeValue, twoValue, fourValue},
        { oneValue, twoValue, blockedValue, zeroValue, twoValue, fourValue, fiveValue},
        { blockedValue, blockedValue, blockedValue, zeroValue, sixValue, oneValue, sixValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, oneValue, twoValue, sixValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, blockedValue, blockedValue, blockedValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, blockedValue, oneValue, oneValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, blockedValue, oneValue, oneValue}
      }; 
      levels[4].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[4].grid[i][j] = layout[j][i];
        }
      }

      levels[5] = new GameState();
      levels[5].timeLimit = 1000;
      levels[5].tileTarget = 10;
      levels[5].bombLit = true;
      levels[5].cursorMode = 1;

      // The light cell in the bottom-right corner turns gravity off when swapped, and on again
      // when swapped once more.
      layout = new int[][] {
        { threeValue, zeroValue, threeValue, zeroValue, threeValue, zeroValue, zeroValue},
        { twoValue, zeroValue, twoValue, zeroValue, twoValue, zeroValue, zeroValue},
        { oneValue, zeroValue, oneValue, zeroValue, oneValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, blockedValue, zeroValue, blockedValue, zeroValue, blockedValue, zeroValue},
        { zeroValue, blockedValue, zeroValue, blockedValue, zeroValue, blockedValue, zeroValue},
        { zeroValue, blockedValue, zeroValue, blockedValue, zeroValue, blockedValue, lightCell}
      }; 
      levels[5].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[5].grid[i][j] = layout[j][i];
        }
      }          

      // Levels 6 and 7 start unlit, so dropTiles does nothing and cleared cells stay empty;
      // neither layout contains a light cell to change that.
      levels[6] = new GameState();
      levels[6].timeLimit = 2000;
      levels[6].tileTarget = 6;
      levels[6].bombLit = false;
      levels[6].cursorMode = 1;

      layout = new int[][] {
        { blockedValue, oneValue, twoValue, threeValue, fourValue, fiveValue, sixValue},
        { oneValue, blockedValue, oneValue, twoValue, threeValue, fourValue, fiveValue},
        { twoValue, oneValue, blockedValue, oneValue, twoValue, threeValue, fourValue},
        { threeValue, twoValue, oneValue, sixValue, oneValue, twoValue, threeValue},
        { fourValue, threeValue, twoValue, oneValue, blockedValue, oneValue, twoValue},
        { fiveValue, fourValue, threeValue, twoValue, oneValue, blockedValue, oneValue},
        { sixValue, fiveValue, fourValue, threeValue, twoValue, oneValue, blockedValue}
      }; 
      levels[6].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[6].grid[i][j] = layout[j][i];
        }
      }

      levels[7] = new GameState();
      levels[7].timeLimit = 800;
      levels[7].tileTarget = 8;
      levels[7].bombLit = false;
      levels[7].cursorMode = 1;

      layout = new int[][] {
        { oneValue, blockedValue, zeroValue, zeroValue, zeroValue, blockedValue, oneValue},
        { blockedValue, swapCell, zeroValue, zeroValue, zeroValue, bombCell, blockedValue},
        { zeroValue, blockedValue, zeroValue, zeroValue, zeroValue, blockedValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, zeroValue},
        { zeroValue, bombCell, zeroValue, zeroValue, zeroValue, bombCell, zeroValue},
        { oneValue, blockedValue, zeroValue, zeroValue, zeroValue, blockedValue, oneValue}
      }; 
      levels[7].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[7].grid[i][j] = layout[j][i];
        }
      }

      levels[8] = new GameState();
      levels[8].timeLimit = 1000;
      levels[8].tileTarget = 0;
      levels[8].bombLit = true;
      levels[8].cursorMode = 1;

      layout = new int[][] {
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, swapCell, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, threeValue, zeroValue},
        { zeroValue, zeroValue, zeroValue, zeroValue, zeroValue, threeValue, zeroValue},
        { zeroValue, zeroValue, oneValue, oneValue, zeroValue, oneValue, zeroValue},
        { zeroValue, oneValue, twoValue, oneValue, twoValue, threeValue, zeroValue},
        { oneValue, twoValue, oneValue, threeValue, oneValue, threeValue, zeroValue},
        { threeValue, oneValue, twoValue, twoValue, oneValue, twoValue, zeroValue}
      }; 
      levels[8].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[8].grid[i][j] = layout[j][i];
        }
      }


      // Last level: finishing it ends the game in tick.
      levels[9] = new GameState();
      levels[9].timeLimit = 1000;
      levels[9].tileTarget = 14;
      levels[9].bombLit = true;
      levels[9].cursorMode = 1;

      layout = new int[][] {
        { oneValue, sixValue, oneValue, swapCell, oneValue, sixValue, oneValue},
        { blockedValue, blockedValue, blockedValue, sixValue, blockedValue, blockedValue, blockedValue},
        { sixValue, sixValue, blockedValue, fiveValue, blockedValue, threeValue, sixValue},
        { twoValue, fiveValue, blockedValue, fourValue, blockedValue, sixValue, twoValue},
        { sixValue, sixValue, blockedValue, threeValue, blockedValue, sixValue, oneValue},
        { sixValue, threeValue, blockedValue, twoValue, blockedValue, fiveValue, sixValue},
        { oneValue, sixValue, fourValue, oneValue, sixValue, fourValue, sixValue}
      }; 
      levels[9].grid = new int[columns][rows];
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          levels[9].grid[i][j] = layout[j][i];
        }
      }
    
      // The temporary layout arrays are no longer referenced, so gc can reclaim them.
      System.gc();      
    }
}
