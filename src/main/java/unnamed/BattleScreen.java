/*
 * Runs one side of a two-player shooting game on a 6×10 cell grid and a fixed 176×220 canvas. Key
 * handlers move an aim index and fire; a background thread started by startThread steps each shot
 * through removal, scoring and refills in GameState; paint draws the board, penalty marks, win
 * counters and the wait, result and player panels. Network messages arrive through handleItem,
 * which applies the opponent's clears as refills and starts or ends rounds, while outgoing
 * requests are queued with scheduleRequest and carried out in handle on short-lived timer threads.
 * attach must run before any paint. Flags such as fullyDrawn, dataChanged and the static
 * boardDrawRow pass redraw requests from the loop and handlers to paint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * 对战游戏界面类
 */
public class BattleScreen extends EngineCanvas implements Runnable, GameListener, EventListener {
    /**
     * Set only by stopLoop and checked only by the outer loop of run, so during play it takes
     * effect once the inner loop has returned to the outer one.
     */
    private boolean stopFlag;

    /**
     * -1 means no board draw is pending; any value of 0 or more makes the next paint draw the
     * board once and reset it to -1.
     */
    public static int boardDrawRow = -1;

    /**
     * Set by opponentLeft and cleared by playerSat. While set, isBusy is false, so Start only
     * repaints, and isEnding is true, so Exit leaves without the confirm dialog once state is no
     * longer -1 or -2.
     */
    public boolean restartPending;
    
    public boolean drawnOnce;

    /**
     * False requests a full repaint: avatars, both penalty areas, the win counters and the board.
     * paint sets it true only after getting through without an exception.
     */
    public boolean fullyDrawn;
    /**
     * Makes paint redraw the penalty marks and win counters when no flash is running; paint clears
     * it afterwards.
     */
    public boolean dataChanged;

    /**
     * Paints left to blink the upper penalty area, set to 5 when pendingPenalty passes 12. Values
     * of 0 and -1 both mean no flash.
     */
    public int leftFlash;

    public int rightFlash;
    private Ticker ticker;
    /**
     * Indexed by seat index (0 or 1); wins and the per-seat arrays below use the same indexing.
     */
    public boolean[] roundWon;
    public int[] wins;
    /**
     * Step of the shot cycle driven by run: 0 after initGame until the first full paint sets 1;
     * FIRE moves 1 to 2; then 2 to 3, 3 to 4 or 5, 4 to 5, 5 to 6, and 6 back to 1. It is -1
     * during the loss animation and -2 after it.
     */
    private int phase;
    /**
     * Ranges over 0..42 and indexes the GameState point tables and both offset tables; 21 is the
     * middle. Static, so drawAimLines can read it.
     */
    private static int aimIndex;
    /**
     * Shots since the last shot-count refill; phase 5 compares it with the slot's two pattern bits
     * plus 3.
     */
    private int shotCount;
    /**
     * Read two bits per slot as (pattern >> (slot * 2)) & 3, since * binds before >> and >> before
     * &.
     */
    private int pattern;
    private int linesCleared;
    private int slot;
    /**
     * Points gathered toward the next slot advance, which costs 47.
     */
    private int progress;
    /**
     * Frame counter for the flashing cells in drawBoard; it goes back to 0 at 240.
     */
    private int animTick;
    /**
     * Seat index of this player; rivalIndex is always the other index after resetRound.
     */
    public int myIndex;
    public int rivalIndex;
    public int pendingScore;
    /**
     * Clear count from the last phase 4, waiting for the loop to send it; 0 means nothing to send.
     */
    public int roundScore;
    /**
     * This player's clears kept below 12 by subtracting 12 at each overflow, shown as marks at y
     * 58 and 68.
     */
    public int pendingPenalty;
    /**
     * The opponent's clears kept below 12 the same way, shown as marks at y 115 and 125; drawBoard
     * also divides it by 3 to choose a flash rate.
     */
    public int incomingPenalty;
    /**
     * Base point for the two short aim lines; each table offset is added to it and 8 is
     * subtracted.
     */
    public static int originX = 56;
    public static int originY = 175;
    /**
     * 43 pairs, one per aimIndex from 0 to 42, giving the x and y offsets for one end of the first
     * short aim line.
     */
    private static final byte[][] aimOffsetsA = {{-6, 5}, {-6, 4}, {-6, 3}, {-5, 2}, {-4, 2}, {-4, 0}, {-3, 0}, {-3, -2},
            {-2, -2}, {-1, -2}, {-1, -3}, {0, -4}, {1, -4}, {2, -5}, {3, -6}, {4, -6}, {5, -7}, {6, -7}, {7, -7},
            {8, -6}, {9, -6}, {10, -7}, {11, -6}, {12, -6}, {13, -6}, {14, -5}, {14, -5}, {15, -4}, {16, -4}, {17, -3},
            {18, -2}, {19, -2}, {19, -1}, {19, 0}, {20, 1}, {21, 2}, {21, 3}, {22, 3}, {22, 5}, {23, 6}, {23, 7},
            {22, 8}, {22, 9}};
    /**
     * 43 pairs indexed like aimOffsetsA, giving the end of the second short aim line.
     */
    private static final byte[][] aimOffsetsB = {{-6, 9}, {-6, 8}, {-7, 7}, {-7, 6}, {-6, 5}, {-6, 3}, {-5, 3}, {-5, 2},
            {-4, 1}, {-3, 0}, {-3, -1}, {-3, -2}, {-2, -2}, {-1, -3}, {0, -4}, {1, -4}, {2, -5}, {2, -5}, {3, -6},
            {4, -6}, {5, -6}, {6, -7}, {7, -6}, {8, -6}, {9, -7}, {10, -7}, {11, -7}, {12, -6}, {13, -6}, {14, -5},
            {15, -4}, {16, -4}, {17, -3}, {17, -2}, {18, -2}, {19, -1}, {19, 0}, {20, 0}, {20, 2}, {21, 2}, {22, 3},
            {22, 4}, {22, 5}};
    /**
     * Loop frames since the last timed refill; refillInterval is the count that triggers one.
     */
    public int refillTimer;
    public int refillInterval;
    /**
     * Row used to place sprite 902 at y = 3 + arrowRow * 15; set from the opponent's l value and
     * reset to 3 by resetRound.
     */
    public int arrowRow;
    /**
     * Filled from d1 and d2 of message 2011; coinCounts takes c1 and c2. Index 0 holds seat 1.
     */
    public int[] scoreDelta;
    public int[] coinCounts;
    /**
     * Clearing shots per seat; clearCounts holds the total cells those shots cleared.
     */
    public int[] eliminations;
    public int[] clearCounts;
    /**
     * Set by the idle cycle at the end of each play frame to 1, 2 or 3.
     */
    private int blinkMode;
    private int idleTicks;
    private boolean canShoot;
    private boolean paused;
    /**
     * Pixel step between cells, set to 15 by initGame before columnX and rowY are filled.
     */
    private int cellSize;
    /**
     * Left x of each column, 11 + 15 * i: 11, 26, 41, 56, 71, 86.
     */
    public static final int[] columnX = new int[6];
    /**
     * Top y of each row, 28 + 15 * j: 28 up to 163.
     */
    public static final int[] rowY = new int[10];
    /**
     * Recomputed by every drawBoard: true when an ordinary cell was drawn in rows 6 to 9; the play
     * loop then uses blink mode 3.
     */
    private boolean danger;
    public Main midlet;
    public Command exitCmd;
    public Command startCmd;
    public Command statusCmd;
    public Command chatCmd;
    public Command backCmd;
    public boolean running;
    /**
     * Taken only by resetRound; msgLock lets one handle call run at a time, and dataLock guards
     * the key handlers.
     */
    public Object paintLock;
    public Object msgLock;
    public Object dataLock;
    
    /**
     * Least time between board draws that the play loop requests; lastFlushTime is when the last
     * one was requested.
     */
    public static int flushIntervalMs = 100;
    public static long lastFlushTime = 0;
    /**
     * Values seen here: -1 waiting for init data, -2 waiting for the opponent, 0 player panel, 1
     * playing, 3 round result.
     */
    public int state;
    /**
     * Size passed to midlet.drawOverlay, updated by sizeChanged.
     */
    public int width;
    public int height;
    /**
     * Builds the commands without adding them; setCommands adds them by game mode. State starts at
     * -1, so the first paints show the wait label.
     */
    public BattleScreen() {
    	stopFlag = false;
    	restartPending = false;
    	drawnOnce = false;
    	fullyDrawn = false;
    	dataChanged = false;
    	leftFlash = -1;
    	rightFlash = -1;
    	ticker = new Ticker(this);
    	roundWon = new boolean[2];
        wins = new int[2];
        pendingScore = 0;
        roundScore = 0;
        pendingPenalty = 0;
        incomingPenalty = 0;
        refillTimer = 0;
        refillInterval = 200;
        arrowRow = 3;
        scoreDelta = new int[2];
        coinCounts = new int[2];
        eliminations = new int[2];
        clearCounts = new int[2];
        this.running = false;
        this.paintLock = new Object();
        this.msgLock = new Object();
        this.dataLock = new Object();
        this.state = -1;
        this.width = 176;
        this.height = 220;
        this.setFullScreenMode(true);
        this.exitCmd = new Command("退出", Command.SCREEN, 3);
        this.startCmd = new Command("开始", Command.SCREEN, 1);
        this.statusCmd = new Command("玩家情况", Command.SCREEN, 7);
        this.chatCmd = new Command("聊天", Command.SCREEN, 8);
        this.backCmd = new Command("返回", Command.SCREEN, 1);
        this.setCommandListener(this);
    }
    public void handleKey(int key) {
    }
    /**
     * The # key goes to the midlet in every state. Other keys act only in state 1 outside mode 6,
     * and the early returns also skip the repaint and ticker.hold below.
     */
    protected void keyPressed(int keyCode) {
    	synchronized(this.dataLock) {
    		if (keyCode == Canvas.KEY_POUND) {
    			this.midlet.handleHashKey();
    		}
    		
    		if (GameManager.gameMode == 6) return;
    		if (state != 1) return;
    		
    		int action = getGameAction(keyCode);
    		switch (action) {
    		case UP:
    			if (canShoot) {
    				synchronized(this) {
    					// Up recentres the aim only while shooting is allowed; Left and Right move
    					// it by one within 0..42 without that check.
    					aimIndex = 21;
    				}
    			}
    			break;
    		case LEFT:
    			if (aimIndex > 0) {
    				aimIndex--;
    			}
    			break;
    		case RIGHT:
    			if (aimIndex < 42) {
    				aimIndex++;
    			}
    			break;
    		case FIRE:
    			// Firing needs phase 1, which the first full paint sets, so a press before then
    			// does nothing. The aim is stored in GameState.shotAngle for the loop's phase 2.
    			if (canShoot && phase == 1) {
    				System.gc();
    				synchronized(this) {
    					this.phase = 2;
    				}
    				GameState.shotAngle = aimIndex;
    				this.shotCount++;
    			}
    			break;
    		default:
    			break;
    		}
    	}
		repaint();
		serviceRepaints();
    	
    	// Passes the game action to the ticker; keyReleased passes the same action to release.
    	ticker.hold(getGameAction(keyCode));
    }
    /**
     * Takes effect only from states -1, -2, 3 and 0, so a start message during play (state 1) is
     * ignored. Text that is not a number throws NumberFormatException to the caller.
     */
    public void setState(String text) {
    	if (state == -1 || state == -2 || state == 3 || state == 0) {
    		state = Integer.parseInt(text);
    		fullyDrawn = false;
    		repaint();
    	}
    }
    public void paint(Graphics g) {
    	// Nothing is drawn before the midlet is loaded, before startThread sets running, or after
    	// finish or a lost connection.
    	if (!midlet.isLoaded() || isStopped()) {
    		return;
    	}

    	try {
	        if (!fullyDrawn) {
	        	// Full redraw. Avatars are placed by seat number, seat 1 at y 28 and seat 2 at y
	        	// 85, with frame record field 11 plus 1, or frame 1 when the player has no record.
	        	SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.TOP|Graphics.LEFT);
	            String[] seat1Record = GameManager.table.getSeat(Integer.parseInt(GameManager.currentId), 1);
	            String[] seat2Record = GameManager.table.getSeat(Integer.parseInt(GameManager.currentId), 2);
	            if (seat1Record != null) {
	            	String[] playerRecord = (String[]) GameManager.playerInfo.get(seat1Record[0]);
	                if (playerRecord != null) {
	                	SpriteCache.drawSprite(g, 11, Integer.parseInt(playerRecord[11]) + 1, 119, 28, Graphics.TOP|Graphics.LEFT);
	                } else {
	                	SpriteCache.drawSprite(g, 11, 1, 119, 28, Graphics.TOP|Graphics.LEFT);
	                }
	            }
	
	            if (seat2Record != null) {
	            	String[] playerRecord = (String[]) GameManager.playerInfo.get(seat2Record[0]);
	                if (playerRecord != null) {
	                	SpriteCache.drawSprite(g, 11, Integer.parseInt(playerRecord[11]) + 1, 119, 85, Graphics.TOP|Graphics.LEFT);
	                } else {
	                	SpriteCache.drawSprite(g, 11, 1, 119, 85, Graphics.TOP|Graphics.LEFT);
	                }
	            }
	
	            // The first full paint moves phase 0 to 1, which lets FIRE work.
	            if (phase == 0) phase = 1;
	        }
	        
	        // While a flash runs, the normal mark redraw is skipped. Each paint counts down; even
	        // counts draw all 12 marks and odd ones leave the area blank, so 5 gives draw, blank,
	        // draw, blank, draw. dataChanged, set with the flash, then shows the real count.
	        if (leftFlash > 0 || rightFlash > 0) {
	            if (leftFlash > 0) {
	                leftFlash--;
	                g.setClip(114, 57, 57, 17);
	                SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.TOP|Graphics.LEFT);
	                g.setClip(0, 0, 176, 220);
	                if (leftFlash % 2 == 0) {
	                    for (int i = 0; i < 6; ++i) {
	                    	SpriteCache.drawSprite(g, 903, -1, 115 + i * 10, 58, Graphics.TOP|Graphics.LEFT);
	                    }
	                    for (int i = 6; i < 12; ++i) {
	                    	SpriteCache.drawSprite(g, 903, -1, 115 + (i - 6) * 10, 68, Graphics.TOP|Graphics.LEFT);
	                    }
	                }
	            }
	            if (rightFlash > 0) {
	                rightFlash--;
	                g.setClip(114, 114, 57, 17);
	                SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.TOP|Graphics.LEFT);
	                g.setClip(0, 0, 176, 220);
	                if (rightFlash % 2 == 0) {
	                    for (int i = 0; i < 6; ++i) {
	                    	SpriteCache.drawSprite(g, 903, -1, 115 + i * 10, 115, Graphics.TOP|Graphics.LEFT);
	                    }
	                    for (int i = 6; i < 12; ++i) {
	                    	SpriteCache.drawSprite(g, 903, -1, 115 + (i - 6) * 10, 125, Graphics.TOP|Graphics.LEFT);
	                    }
	                }
	            }
	        } else {
	            if (dataChanged || !fullyDrawn) {
	                // Each area is cleared by drawing sprite 900 inside its clip, so old marks and
	                // digits go before new ones are drawn.
	                g.setClip(114, 57, 57, 17);
	                SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.TOP|Graphics.LEFT);
	
	                g.setClip(114, 114, 57, 17);
	                SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.TOP|Graphics.LEFT);
	
	                g.setClip(118, 144, 51, 13);
	                SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.TOP|Graphics.LEFT);
	                g.setClip(0, 0, 176, 220);
	
	                // The first six marks go on the upper row and the rest 10 px below; 8 pending
	                // gives 6 on top and 2 below.
	                for (int i = 0; i < pendingPenalty && i < 6; ++i) {
	                	SpriteCache.drawSprite(g, 903, -1, 115 + i * 10, 58, Graphics.TOP|Graphics.LEFT);
	                }
	                for (int i = 6; i < pendingPenalty; ++i) {
	                	SpriteCache.drawSprite(g, 903, -1, 115 + (i - 6) * 10, 68, Graphics.TOP|Graphics.LEFT);
	                }
	                
	                for (int i = 0; i < incomingPenalty && i < 6; ++i) {
	                	SpriteCache.drawSprite(g, 903, -1, 115 + i * 10, 115, Graphics.TOP|Graphics.LEFT);
	                }
	                for (int i = 6; i < incomingPenalty; ++i) {
	                	SpriteCache.drawSprite(g, 903, -1, 115 + (i - 6) * 10, 125, Graphics.TOP|Graphics.LEFT);
	                }

	                // Wins are padded to two digits. Each digit uses frame digit + 1 and the last
	                // one starts at x 132 (or 160 for the rival); "07" puts 0 at 125 and 7 at 132,
	                // and a three-digit count starts one step further left.
	                String myWin = Integer.toString(wins[myIndex]);
	                if (myWin.length() == 1) myWin = "0" + myWin;

	                String rivalWin = Integer.toString(wins[rivalIndex]);
	                if (rivalWin.length() == 1) rivalWin = "0" + rivalWin;

	                if (myWin != null && !myWin.equals("")) {
	                    for (int i = 0; i < myWin.length(); ++i) {
	                    	SpriteCache.drawSprite(g, 819, myWin.charAt(i) - '0' + 1, 139 - (myWin.length() - i) * 7, 146, Graphics.TOP|Graphics.LEFT);
	                    }
	                }
	                if (rivalWin != null && !rivalWin.equals("")) {
	                    for (int i = 0; i < rivalWin.length(); ++i) {
	                    	SpriteCache.drawSprite(g, 819, rivalWin.charAt(i) - '0' + 1, 167 - (rivalWin.length() - i) * 7, 146, Graphics.TOP|Graphics.LEFT);
	                    }
	                }
	                
	                dataChanged = false;
	            }
	        }

	        if (!fullyDrawn) {
	        	// A full redraw always includes the board.
	        	boardDrawRow = 0;
	        }

	        // A boardDrawRow of 0 or more requests one board draw and is consumed here. During the
	        // loss animation it also carries the row from which cells are greyed.
	        if (boardDrawRow >= 0) {
	            drawBoard(g, boardDrawRow);
	            // The arrow sprite is drawn after the board, so the board draw cannot cover it.
	            SpriteCache.drawSprite(g, 902, -1, 90, 3 + arrowRow * 15, Graphics.TOP|Graphics.LEFT);
	            boardDrawRow = -1;
	        }

	        // Aim lines are drawn on every paint, whether or not the board was redrawn.
	        drawAimLines(g);

	        if (state != 1) {
	            if (state == -1) {
	                drawLabel(g, "..请稍候..", Main.screenWidth / 2, Main.screenHeight / 2);
	            } else if (state == 3) {
	            	drawPanel(g, Main.screenWidth, Main.screenHeight);

	                // In mode 6 the result names the winning seat's field 0; otherwise a fixed win
	                // or loss text is shown, chosen by roundWon[myIndex].
	                String[] player1 = GameManager.table.getSeat(Integer.parseInt(GameManager.currentId), myIndex+1);
	                String[] player2 = GameManager.table.getSeat(Integer.parseInt(GameManager.currentId), rivalIndex+1);
	                if (roundWon[myIndex]) {
	                	if (GameManager.gameMode == 6) {
	                		g.drawString(player1[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
	                	} else {
	                		g.drawString("恭喜！你赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
	                	}
	                } else {
	                	if (GameManager.gameMode == 6) {
	                		g.drawString(player2[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
	                	} else {
	                		g.drawString("抱歉！你输了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
	                	}
	                }

	            } else if (state == -2) {
	                drawLabel(g, "..等待对方开始..", Main.screenWidth / 2, Main.screenHeight / 2);
	            } else if (state == 0) {
	            	drawPanel(g, Main.screenWidth, Main.screenHeight);

	                // The win mark appears only after at least one win in total, next to this
	                // player (y 50) or the rival (y 140) by who took the last round.
	                if (wins[myIndex] + wins[rivalIndex] != 0) {
	                    g.setColor(255, 0, 0);
	                    if (roundWon[myIndex]) {
	                        g.drawString("胜", 30, 50, Graphics.TOP|Graphics.LEFT);
	                    } else {
	                        g.drawString("胜", 30, 140, Graphics.TOP|Graphics.LEFT);
	                    }
	                }

	                String[] myRecord = null;
	                String[] rivalRecord = null;
	    			if (GameManager.table != null) {
	    				String[] mySeatEntry = GameManager.table.getSeat(Integer.parseInt(GameManager.currentId), myIndex+1);
	    				String[] rivalSeatEntry = GameManager.table.getSeat(Integer.parseInt(GameManager.currentId), rivalIndex+1);
	    				if (mySeatEntry != null) myRecord = (String[])GameManager.playerInfo.get(mySeatEntry[0]);
	    				if (rivalSeatEntry != null) rivalRecord = (String[])GameManager.playerInfo.get(rivalSeatEntry[0]);
	    			}

	                g.setColor(0, 0, 0);
	                
	                // Text is drawn grey when record field 7 equals "5".
	                if (myRecord != null && myRecord[7].equals("5")) g.setColor(128, 128, 128);
	                if (myRecord != null)
	                	SpriteCache.drawSprite(g, 11, Integer.parseInt(myRecord[11]) + 1, 23, 23, Graphics.TOP|Graphics.LEFT);
	                else
	                	SpriteCache.drawSprite(g, 11, 1, 23, 23, Graphics.TOP|Graphics.LEFT);
	                g.drawString((myRecord == null) ? "未知" : myRecord[1], 50, 23, Graphics.TOP|Graphics.LEFT);
	                g.drawString(((myRecord == null) ? "0" : myRecord[6]) + "级", 50, 43, Graphics.TOP|Graphics.LEFT);
	                g.drawString(((myRecord == null) ? "0" : myRecord[2]) + "分", 86, 43, Graphics.TOP|Graphics.LEFT);
	                g.drawString("胜:" + wins[myIndex], 50, 63, Graphics.TOP|Graphics.LEFT);
	                g.drawString("消次:" + eliminations[myIndex], 86, 63, Graphics.TOP|Graphics.LEFT);
	                g.drawString("消:" + clearCounts[myIndex], 50, 83, Graphics.TOP|Graphics.LEFT);
	                g.drawString("胜率:" + ((myRecord == null) ? "0" : (myRecord[5] + "%") ), 86, 83, Graphics.TOP|Graphics.LEFT);

	                g.setColor(0, 0, 0);
	                if (rivalRecord != null && rivalRecord[7].equals("5")) g.setColor(128, 128, 128);
	                if (rivalRecord != null)
	                	SpriteCache.drawSprite(g, 11, Integer.parseInt(rivalRecord[11]) + 1, 23, 113, Graphics.TOP|Graphics.LEFT);
	                else
	                	SpriteCache.drawSprite(g, 11, 1, 23, 113, Graphics.TOP|Graphics.LEFT);
	                g.drawString((rivalRecord == null) ? "未知" : rivalRecord[1], 50, 113, Graphics.TOP|Graphics.LEFT);
	                g.drawString(((rivalRecord == null) ? "0" : rivalRecord[6]) + "级", 50, 133, Graphics.TOP|Graphics.LEFT);
	                g.drawString(((rivalRecord == null) ? "0" : rivalRecord[2]) + "分", 86, 133, Graphics.TOP|Graphics.LEFT);
	                g.drawString("胜:" + wins[rivalIndex], 50, 153, Graphics.TOP|Graphics.LEFT);
	                g.drawString("消次:" + eliminations[rivalIndex], 86, 153, Graphics.TOP|Graphics.LEFT);
	                g.drawString("消:" + clearCounts[rivalIndex], 50, 173, Graphics.TOP|Graphics.LEFT);
	                g.drawString("胜率:" + ((rivalRecord == null) ? "0" : (rivalRecord[5] + "%") ), 86, 173, Graphics.TOP|Graphics.LEFT);
	            }
	        }
	        
	        if (GameManager.unreadMessages.size() > 0) {
	        	SpriteCache.drawSprite(g, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM|Graphics.LEFT);
	        }
	        
	        // The midlet's overlay is drawn last, over everything else.
	        this.midlet.drawOverlay(this.width, this.height, g);
	        if (!fullyDrawn) {
	            // Marks the full redraw as done. Setting fullyDrawn to false anywhere schedules
	            // the next one.
	            fullyDrawn = true;
	        }
    	} catch (Exception e) {};
    }

    /**
     * 设置主游戏类（Main）
     */
    public void attach(Main midlet) {
        // Stores the midlet that paint and the commands use, sets the ticker timings before
        // starting it, and builds the GameState tables.
        this.midlet = midlet;
        this.fullyDrawn = false;
        Ticker.sleepMillis = 20L;
        Ticker.timeoutTicks = 6;
        this.ticker.start();
        GameState.initTables();
    }

    /**
     * 重置回合（清空数据 + 重新同步位置）
     */
    public void resetRound() {
        // With no seat set, the indices from the last round are kept. initGame resets the grid and
        // shot state, then the per-seat counters and both penalty counts are zeroed.
        synchronized(this.paintLock) {
            if (GameManager.mySeat != null
                    && !GameManager.mySeat.equals("")) {
                if (GameManager.gameMode == 6) {
                	myIndex = 0;
                } else {
                	// mySeat is a 1-based seat number; mode 6 always uses index 0. With no
                	// seat known, the previous indices are kept.
                	myIndex = Integer.parseInt(GameManager.mySeat) - 1;	
                }
                if (myIndex == 0) {
                    rivalIndex = 1;
                } else {
                    rivalIndex = 0;
                }
            }
            refillTimer = 0;
            initGame();
            arrowRow = 3;

            eliminations[rivalIndex] = 0;
            eliminations[myIndex] = 0;
            clearCounts[rivalIndex] = 0;
            clearCounts[myIndex] = 0;
            
            pendingPenalty = 0;
            incomingPenalty = 0;

            fullyDrawn = false;
        }
    }

    /**
     * Only one loop thread runs at a time. finish clears running, so a later call starts a new
     * thread while the old one sees running false and ends.
     */
    public void startThread() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        try {
        	label:
            while (GameManager.alive && !stopFlag && this.running) {
            	// Mode 6 never runs the play loop, nor does a round that finish() ended (canShoot
            	// cleared, state still 1), which a loop started for the next table would otherwise
            	// take up and book as a loss. Outside play, the outer loop repaints every 500 ms.
            	if (state == 1 && GameManager.gameMode != 6 && canShoot) {
                    long frameStart;
                    // Stage of the idle blink cycle (0, 1 or 2), local to this pass through the
                    // play loop.
                    int idleFrame = 0;
                    while (true) {
                        // Start of the frame, used at the end to pad each frame to at least 50 ms.
                        frameStart = System.currentTimeMillis();
                        // A round that ended otherwise (the other side lost, or left) is not
                        // played on, and a clear from it is not sent.
                        if (state != 1) {
                        	roundScore = 0;
                        	continue label;
                        }
                        // Else the inner loop is left only through this branch or an exception,
                        // so finish() clears canShoot to stop it. Rows are greyed from 8 down to
                        // 0, 10 ms apart. The loss is booked only if running is still set, so a
                        // finish() during the animation scores nothing.
                        if (!canShoot) {
                        	// 本方已无法继续：逐行播放结束动画并判负
                        	phase = -1;
                        	for (int row = 8; row >= 0; row--) {
                        		try {
                        			System.gc();
                        			Thread.sleep(10L);
                        		} catch (Exception e) {}
                        		boardDrawRow = row;
                        		repaint();
                        		serviceRepaints();
                        		if (row == 0 && this.running) {
                        			state = 3;
                        			this.roundWon[myIndex] = false;
                        			this.roundWon[rivalIndex] = true;
                        			wins[rivalIndex]++;
                        			dataChanged = true;
                        			scheduleRequest(102);
                        			repaint();
                        			serviceRepaints();
                        			System.gc();
                        		}
                        	}
                        	phase = -2;
                        	continue label;
                        }
                        // Books one clearing shot and its cells, then queues the count as a
                        // request code below 100, which handle sends as a 2002 message only while
                        // state is still 1.
                        if (roundScore > 0) {
                        	this.eliminations[myIndex]++;
                        	this.clearCounts[myIndex] += roundScore;
                        	scheduleRequest(roundScore);
                        	this.roundScore = 0;
                        }
                        try {
                        	// Both refill checks below read row 9 only after GameState.refill has
                        	// run.
                        	if (state == 1) {
                        		this.refillTimer++;
                        		// refillTimer counts loop frames. With frames of at least 50 ms, an
                        		// interval of 200 gives a refill at most every 10 s.
                        		if (this.refillTimer >= refillInterval) {
                        			refillTimer = 0;
                        			GameState.refill(slot);
                        			// Cells 54–59 are row 9, the last row of the 6×10 grid (index
                        			// = col + row * 6). A block there after a refill clears
                        			// canShoot, which the loop turns into a loss.
                        			for (int i = 59; i >= 54; i--) {
                        				if (GameState.grid[i] > 0) {
                        					this.canShoot = false;
                        				}
                        			}
                        		}
                        	}
                        } catch (Exception e) {};

                        // Extra pauses before phases 4 and 5 slow the clearing steps: 100 ms
                        // before counting and 200 ms before the refill step.
                        try {
                        	if (phase == 4) {
                        		Thread.sleep(100L);
                        	} else if (phase == 5) {
                        		Thread.sleep(200L);
                        	}
                        } catch (Exception e) {};
                        // Up to two GameState.step(3) calls per frame: 0 ends the flight and moves
                        // to phase 3, 1 keeps phase 2 for the next frame, and 2 or more tries once
                        // more after a yield. Two results of 2 or more also leave phase 2 for the
                        // next frame.
                        if (phase == 2) {
                            int attempts = 0;
                            while (attempts < 2) {
                                int code;
                                if ((code = GameState.step(3)) < 2) {
                                    if (code == 0) {
                                        phase = 3;
                                    }
                                    break;
                                }

                                ++attempts;
                                Thread.yield();
                            }
                        } else if (phase == 3) {
                            // A positive removeChain result is saved for phase 4 and added to
                            // progress, and the loop pauses 400 ms before phase 4; zero skips
                            // straight to phase 5.
                            int value = GameState.removeChain();
                            if (value > 0) {
                                pendingScore = value;
                                progress += value;
                                Thread.sleep(400L);
                                phase = 4;
                            } else {
                                phase = 5;
                            }
                        } else if (phase == 4) {
                        	// Example: pendingScore 4 and countClearable 3 give roundScore 7; with
                        	// pendingPenalty at 9 it reaches 16, drops to 4, and leftFlash starts
                        	// at 5.
                        	int value = GameState.countClearable();
                            roundScore = pendingScore + value;
                            pendingScore = 0;
                            
                            pendingPenalty += roundScore;
                            if (pendingPenalty >= 12) {
                            	pendingPenalty -= 12;
                            	leftFlash = 5;
                            }
                            dataChanged = true;

                            if (value > 0) {
                                progress += value;
                                if (value > 12) value = 12;
                            }

                            phase = 5;
                        } else if (phase == 5) {
                            // A refill comes after the slot's two pattern bits plus 3 shots; bits
                            // of value 2 refill on the 5th shot and reset the count.
                            if (shotCount >= (pattern >> slot * 2 & 3) + 3) {
                            	shotCount = 0;
                                GameState.refill(slot);
                            }

                            // Every 47 points of progress advance slot once, and only while
                            // shotCount is 0. The surplus carries over.
                            if (progress >= 47 && shotCount == 0) {
                                ++linesCleared;
                                ++slot;
                                if (slot > 9) {
                                    // slot follows linesCleared modulo 10; when linesCleared
                                    // reaches 10, slot goes from 9 to 10 and wraps to 0.
                                    slot = linesCleared - linesCleared / 10 * 10;
                                }

                                progress -= 47;
                            }
                            
                            phase = 6;

                        } else if (phase == 6) {
                        	// 重新判断致命
                            for (int i = 59; i >= 54; i--) {
                                // Row 9 is checked again after any refill in phase 5, then
                                // GameState.advance runs before phase 1 enables FIRE again.
                                if (GameState.grid[i] > 0) {
                                    this.canShoot = false;
                                }
                            }
                            GameState.advance();
                            phase = 1;
                        }

                        // While a shot is in progress, board draws are requested at most once per
                        // flushIntervalMs.
                        if (this.phase > 0) {
                        	if (System.currentTimeMillis() - lastFlushTime > flushIntervalMs) {
                                boardDrawRow = 0;
                                lastFlushTime = System.currentTimeMillis();
                            }
                        }

                        repaint();
                        serviceRepaints();

                        // After 10 quiet frames the blink cycle moves on: danger holds mode 3 and
                        // resets the count after 30; otherwise stage 0 sets mode 1, stage 1 sets
                        // mode 2, and stage 2 keeps mode 2 for 30 more ticks before going back to
                        // stage 0.
                        if (idleTicks >= 10) {
                            this.fullyDrawn = true;
                            if (this.danger) {
                                blinkMode = 3;
                                if (this.idleTicks >= 30) {
                                    this.idleTicks = 0;
                                } else {
                                    ++this.idleTicks;
                                }
                            } else if (idleFrame == 1) {
                                idleFrame = 2;
                                blinkMode = 2;
                                this.idleTicks = 0;
                            } else if (idleFrame == 2) {
                                if (this.idleTicks >= 30) {
                                    idleFrame = 0;
                                    this.idleTicks = 0;
                                } else {
                                    blinkMode = 2;
                                    ++this.idleTicks;
                                }
                            } else {
                                idleFrame = 1;
                                blinkMode = 1;
                                this.idleTicks = 0;
                            }
                        } else {
                            ++this.idleTicks;
                            if (idleFrame == 2) {
                                blinkMode = 2;
                            }
                        }

                        System.gc();
                        // Sleeps for what is left of 50 ms; a frame that ran longer goes on at
                        // once.
                        long elapsed = System.currentTimeMillis() - frameStart;
                        long sleepMs = 50L - elapsed;
                        if (sleepMs > 0L) {
                            Thread.sleep(sleepMs);
                        }
                    }
                }

                // Outside play the screen is repainted every 500 ms until GameManager.alive,
                // stopFlag or running ends the loop.
                repaint();
                serviceRepaints();

                try {
                    System.gc();
                    Thread.sleep(500L);
                } catch (Exception sleepError) {}
            }
        } catch (Exception loopError) {}
    }

    /**
     * 处理游戏逻辑 / 同步事件
     */
    public void handleItem(int sCode, String msg) {
        // Messages are dropped while disconnected or before startThread or after finish.
        if (isStopped()) return;

        switch (sCode) {
        case 2002: // 消
        	if (state != 1) return;
        	// n is how many cells the opponent cleared and l the row used for the arrow; a missing
        	// or non-numeric value throws from parseInt.
        	int removeCount = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "n"));
        	arrowRow = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "l"));

        	eliminations[rivalIndex]++;
        	clearCounts[rivalIndex] += removeCount;

        	// Example: incomingPenalty 10 plus 5 gives 15, which drops to 3 after one refill.
        	this.incomingPenalty += removeCount;
        	
        	// Every 12 cleared by the opponent adds a refill to this board, then row 9 (cells
        	// 54–59) is checked. A cell there clears canShoot, which ends the round on the next
        	// loop frame.
        	if (incomingPenalty >= 12) {
        		incomingPenalty -= 12;
        		GameState.refill(slot);
        		for (int i = 59; i >= 54; i--) {
        			if (GameState.grid[i] > 0) {
                        this.canShoot = false;
                    }
        			rightFlash = 5;
        		}
        	}
        	// A full redraw shows the new marks and the refilled board.
        	fullyDrawn = false;
        	dataChanged = true;
        	repaint();
        	serviceRepaints();
            break;
        case 2010: // 开始
        	// The s value becomes the new state through setState; a missing value gives 0, the
        	// player panel.
        	String strSeed = RecordStoreUtil.getQueryParam(msg, "s");
        	if (strSeed == null || strSeed.equals("")) strSeed = "0";
        	setState(strSeed);
        	// w1 and w2 replace both win counts, index 0 for seat 1.
        	wins[0] = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "w1"));
        	wins[1] = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "w2"));
        	dataChanged = true;
            break;
        case 2011:
        	scoreDelta[0] = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "d1"));
        	scoreDelta[1] = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "d2"));
        	coinCounts[0] = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "c1"));
        	coinCounts[1] = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "c2"));
        	break;
        case 2006: // 结束
        	// p is the losing seat number, 1-based. Only loseIndex 0 makes seat index 1 the
        	// winner; every other value gives index 0.
        	int loseIndex = Integer.parseInt(RecordStoreUtil.getQueryParam(msg, "p")) - 1;
            int winIndex = 0;
            if (loseIndex == 0) winIndex = 1;
            wins[winIndex] += 1;
        	dataChanged = true;
            
        	state = 3;
        	roundWon[winIndex] = true;
        	roundWon[loseIndex] = false;
        	// 104 asks for the end-of-game data on a timer thread.
        	scheduleRequest(104);
        	repaint();
        	serviceRepaints();
            break;
        }
    }

    /**
     * 初始化游戏数据
     */
    public void initGame() {
        // Resets shot and slot counters, recentres the aim, and clears the blink and danger flags
        // before GameState starts a new game.
        this.phase = 0;
        this.linesCleared = 0;
        this.slot = 0;
        this.progress = 0;
        this.shotCount = 0;
        this.animTick = 0;
        this.pattern = 768865;
        aimIndex = 21;
        this.blinkMode = 0;
        this.idleTicks = 0;
        this.paused = false;
        this.danger = false;
        this.cellSize = 15;

        // One advance after startGame, the same call phase 6 makes after each shot; boardDrawRow 0
        // then queues a board draw.
        GameState.startGame();

        GameState.advance();
        boardDrawRow = 0;
        // Setting canShoot to true both enables FIRE and keeps the play loop running.
        this.canShoot = true;

        // The positions depend on cellSize, which must be set above before these loops run.
        for (int i = 0; i < 6; i++) {
            columnX[i] = i * this.cellSize + 11;
        }

        for (int j = 0; j <= 9; j++) {
            rowY[j] = j * this.cellSize + 28;
        }
    }

    /**
     * 绘制对战射击模式的界面
     */
    private final void drawBoard(Graphics g, int clearCount) {
        // The clearCount parameter is used only in phase -1, as the first row drawn grey.
        int blinkState = animTick & 0xFF;
        int animOffset = 0;

        int speedLevel = pattern >> slot * 2 & 3;
        int flashDuration = incomingPenalty / 3;
        int blink = blinkState & 0xFF;
        boolean flashVisible = false;

        // The flash rate comes from incomingPenalty / 3 measured against the slot's bits, or else
        // from shotCount. Example: bits 1 and incomingPenalty 6 give 2, equal to bits + 1, so
        // cells shift down by 1 px on one frame in four; a higher count shifts them every other
        // frame.
        if (flashDuration >= speedLevel + 1) {
            if (flashDuration == speedLevel + 1) {
                flashVisible = (blink & 3) == 3;
            } else {
                flashVisible = (blink & 1) == 1;
            }

            // animTick counts only while flashing and goes back to 0 at 240.
            if ((blink & 255) >= 240) {
            	this.animTick = 0;
            } else {
            	this.animTick += 1;
            }
        } else {
            flashDuration = shotCount;
            int tick = animTick & 0xFF;

            if (flashDuration >= speedLevel + 2) {
                if (flashDuration == speedLevel + 2) {
                    flashVisible = (tick & 3) == 3;
                } else {
                    flashVisible = (tick & 1) == 1;
                }

                if ((tick & 255) >= 240) {
                	this.animTick = 0;
                } else {
                	this.animTick += 1;
                }
            }
        }

        if (flashVisible) animOffset=1;
        else animOffset=0;

        // The board area is wiped with sprite 900 in a 101×191 clip before anything is drawn.
        g.setClip(0, 0, 101, 191);
        SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

        drawPlayerMarker(g);

        // Cleared here and set again below, so it reflects only the latest board draw.
        this.danger = false;

        for (int row = 9; row >= 0; --row) {
            int shift = 0;
            // A row whose last cell holds -1 is drawn 7 px to the right.
            if (GameState.grid[5 + row * 6] == -1) shift = 7;

            for (int col = 0; col < 6; ++col) {
                int idx = col + row * 6;
                int cellVal = GameState.grid[idx];
                if (cellVal > 0) {
                    // Cells with bit 16 set are drawn once, with sprite 929 moved 4 px up and left
                    // in phase 4 or with sprite 909 7 px lower otherwise, and then cleared in the
                    // grid, so they appear in one board draw only.
                    if ((cellVal & 16) == 16) {
                        if (phase == 4) {
                        	SpriteCache.drawSprite(g, 929, cellVal & 15, columnX[col] + shift - 4, rowY[row] - 4, Graphics.TOP | Graphics.LEFT);
                        } else {
                        	SpriteCache.drawSprite(g, 909, cellVal & 15, columnX[col] + shift, rowY[row] + 7, Graphics.LEFT | Graphics.TOP);
                        }
                        GameState.clearCell(idx);
                    } else {
                        int colorVal = cellVal & 15;
                        if (phase == -1) {
                            if (row >= clearCount) {
                            	SpriteCache.drawSprite(g, 909, 8, columnX[col] + shift, rowY[row], Graphics.LEFT | Graphics.TOP);
                            } else {
                            	SpriteCache.drawSprite(g, 909, colorVal, columnX[col] + shift, rowY[row], Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                        	SpriteCache.drawSprite(g, 909, colorVal, columnX[col] + shift, rowY[row] + animOffset, Graphics.LEFT | Graphics.TOP);
                            if (row > 5) {
                                this.danger = true;
                            }
                        }
                    }
                }
            }
        }

        // The strips left of, right of and above the cell area are wiped with sprite 900 after the
        // cells, covering anything shifted past the board's edges.
        g.setClip(0, 0, 11, 10 * this.cellSize + 28);
        SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

        g.setClip(102, 0, 10, 10 * this.cellSize + 28);
        SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, 102, 28);
        SpriteCache.drawSprite(g, 900, -1, 0, 0, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, 176, 220);
    }

    /**
     * Draws the next piece at (86, 176). The current piece is drawn 7 px up and left of posX and
     * posY while shooting is allowed before phase 3, and always in phase 0.
     */
    public final void drawPlayerMarker(Graphics g) {
    	SpriteCache.drawSprite(g, 909, GameState.nextBubble, 90 - this.cellSize + 11, 163 - this.cellSize + 28, Graphics.LEFT | Graphics.TOP);

        if (this.canShoot && phase < 3) {
        	SpriteCache.drawSprite(g, 909, GameState.currentBubble, GameState.posX - 7, GameState.posY - 7, Graphics.LEFT | Graphics.TOP);
        } else if (phase == 0) {
        	SpriteCache.drawSprite(g, 909, GameState.currentBubble, GameState.posX - 7, GameState.posY - 7, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the long line between the two point tables and two short lines to the offset tables.
     * Example: aimIndex 0 ends the first short line at (56 - 6 - 8, 175 + 5 - 8) = (42, 172).
     */
    public static final void drawAimLines(Graphics g) {
        int x1 = GameState.pointX[aimIndex];
        int y1 = GameState.pointY[aimIndex];
        int x2 = GameState.pointXMirror[aimIndex];
        int y2 = GameState.pointYMirror[aimIndex];
        g.setColor(255, 255, 0);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1, originX + aimOffsetsA[aimIndex][0] - 8, originY + aimOffsetsA[aimIndex][1] - 8);
        g.drawLine(x1, y1, originX + aimOffsetsB[aimIndex][0] - 8, originY + aimOffsetsB[aimIndex][1] - 8);
    }

    public void setStatus(String statusMsg, boolean auto) {}

    protected void hideNotify() {
    }

    /**
     * All four commands are removed first, so repeated calls do not add duplicates; mode 6 gets no
     * Start command.
     */
    public void setCommands() {
        removeCommand(exitCmd);
        removeCommand(startCmd);
        removeCommand(statusCmd);
        removeCommand(chatCmd);
        if (GameManager.gameMode == 6) {
        	addCommand(exitCmd);
            addCommand(statusCmd);
            addCommand(chatCmd);
        } else {
        	addCommand(startCmd);
            addCommand(exitCmd);
            addCommand(statusCmd);
            addCommand(chatCmd);
        }
    }

    /**
     * Showing the canvas again always gives a full redraw.
     */
    protected void showNotify() {
        redrawAll();
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Moves the wait and result states to the player panel; other states are left unchanged.
     */
    public void showMenu() {
        if (state == -1 ||
        		state == -2 ||
        		state == 3) state = 0;
    }

    public void commandAction(Command c, Displayable d) {
        // Exit is ignored while waiting (-1 or -2). Between rounds, or in mode 6, it queues the
        // leave request and calls finish; during a round it asks for confirmation first.
        if (c == this.exitCmd && !isWaiting()) {
            if (isEnding() || GameManager.gameMode == 6) {
            	Main.messageBox.showMessage("..正在退出游戏..");
            	scheduleRequest(103);
            	finish();
            } else {
            	midlet.showDialog("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是", "否", "leavegame", false, 10);
            }
        }

        if (c == this.startCmd) {
            // Start asks for a new round only from the panel or result state with no restart
            // pending; otherwise it just repaints.
            if (isBusy()) {
                // Code 105 leads to awaitOpponent, which queues 101 and sets state -2.
                scheduleRequest(105);
            } else {
                redrawAll();
                repaint();
                serviceRepaints();
            }
        }
        if (c == this.statusCmd) {
        	Main.panelMode = 0;
            this.midlet.showStatus();
        }
        if (c == this.chatCmd) {
        	Main.panelMode = 1;
            this.midlet.showChat();
            this.midlet.refreshChat();
        }
    }

    /**
     * Held keys move the aim two steps at a time, clamped to 0..42; aimIndex 1 with Left gives -1,
     * then 0. Mode 6 ignores it.
     */
    public void adjustCursor(int keyIdx) {
        if (GameManager.gameMode == 6) return;
        switch (keyIdx) {
            case LEFT:
                if (aimIndex > 0) aimIndex -= 2;
                if (aimIndex < 0) aimIndex = 0;
                break;
            case RIGHT:
                if (aimIndex < 42) aimIndex += 2;
                if (aimIndex > 42) aimIndex = 42;
                break;
        }

        repaint();
        serviceRepaints();
    }

    protected void keyRepeated(int keyCode) {
    	synchronized(this.dataLock) {
    		// Only devices that report repeat events move the aim on a held key.
    		if (hasRepeatEvents()) {
    			adjustCursor(getGameAction(keyCode));
    		}    		
    	}
    }

    protected void keyReleased(int keyCode) {
    	ticker.release(getGameAction(keyCode));
    }

    /**
     * True in the two waiting states, where Exit is ignored.
     */
    public boolean isWaiting() {
        return this.state == -1 || this.state == -2;
    }

    public boolean isBusy() {
        return (this.state == 0 || this.state == 3) && !this.restartPending;
    }

    public boolean isEnding() {
        return this.state == 0 || this.state == 3 || this.restartPending;
    }

    /**
     * 101 is queued first and sent 1 ms later on a timer thread; state -2 then shows the waiting
     * label on a full redraw.
     */
    public void awaitOpponent() {
    	scheduleRequest(101);
        state = -2;
        fullyDrawn = false;
        redrawAll();
        repaint();
        serviceRepaints();
    }

    public void playerSat(int index) {
    	fullyDrawn = false;
        this.restartPending = false;
        repaint();
    }

    /**
     * resetRound prepares the board, then state -1 shows the wait label while the init data is
     * requested.
     */
    public void enterGame() {
    	resetRound();
        requestInitData();
    }

    public void startPlay() {
        // Ignored while waiting for init data or in states 1 and 2. Otherwise it resets the round
        // and sets state 1, which, with canShoot set by initGame, lets run enter the play loop.
        if (state == -1 || state == 1 || state == 2) return;
        resetRound();
        state = 1;
        fullyDrawn = false;
        redrawAll();
        repaint();
        serviceRepaints();
    }

    /**
     * Like enterGame, but also sets restartPending, which changes what Start and Exit do until
     * playerSat clears it.
     */
    public void opponentLeft() {
    	this.restartPending = true;
        resetRound();
        requestInitData();
    }

    public void redrawAll() {
        fullyDrawn = false;
    }

    public void refresh() {
        redrawAll();
        repaint();
    }

    public void stopLoop() {
    	stopFlag = true;
    }

    public void sizeChanged(int w, int h) {
    	this.width = w;
        this.height = h;
    }

    /**
     * Clearing canShoot sends the play loop into its end branch, and clearing running keeps that
     * branch from booking a loss, ends run, and stops paint.
     */
    public void finish() {
        this.running = false;
        this.canShoot = false;
    }

    public void requestInitData() {
        state = -1;
        GameManager.requestPage("gameinidata", null, null);
    }

    public void handle(int type, String param, Hashtable data) {
        // Only request calls are handled; param is the decimal code given to scheduleRequest.
        if (type == DelayedCall.TYPE_REQUEST) {
            int code = Integer.parseInt(param);

            synchronized (this.msgLock) {
            	// Codes below 100 are clear counts and are sent only while playing; 101 sends
            	// ready, 102 sends the loss and asks for the end data, 103 leaves the table, 104
            	// asks for the end data, and 105 calls awaitOpponent.
            	if (code < 100) {
            		if (state == 1) {
            			sendScore(code);
            		}
            	} else if (code == 101) {
            		GameManager.sendReady();
            	} else if (code == 102) {
            		GameManager.sendLoss();
            		GameManager.requestPage("gameenddata", null, null);
            	} else if (code == 103) {
                    GameManager.leaveTable(true);
            	} else if (code == 104) {
            		GameManager.requestPage("gameenddata", null, null);
            	} else if (code == 105) {
                    awaitOpponent();
            	}
            }
        }
    }
    
    public void scheduleRequest(int code) {
        // Runs handle() on a timer thread after 1 ms, so requests are made off the game loop and
        // event thread. msgLock lets only one run at a time. The timer is cancelled once its one
        // call has run, which ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new DelayedCall(this, DelayedCall.TYPE_REQUEST, code + "", null) {
            public void run() {
                super.run();
                timer.cancel();
            }
        }, 1L);
    }

    public boolean isStopped() {
        // True when disconnected or while running is false; paint and handleItem then do nothing.
        return !GameManager.connected || !this.running;
    }

    public void sendScore(int count) {
        // Uses the same n and l keys that case 2002 of handleItem reads, with l taken from
        // GameState.lastRow.
        GameManager.sendRequest("2002?n=" + count + "&l=" + GameState.lastRow + "\n", 9999);
    }

}
