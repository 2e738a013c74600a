/*
 * Runs the game's frame loop on a full-screen canvas: each pass applies any pending screen or mode
 * change, latches key and pointer input, updates the current Scene, repaints synchronously and
 * sleeps out the rest of GameUtils.frameMillis milliseconds. Screen changes happen in two phases.
 * requestScreen or requestOverlay starts a closing transition, and updateScreen applies the change
 * only once no transition is running. It then starts an opening transition that paint animates and
 * ends. All state is static and shared with scenes through static accessors for saved stats, flags
 * and input bits, while a second thread animates the loading logo as a GameScreen is built.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Scene, Runnable {
	/**
	 * セーブデータ。
	 */
	private static int[] progress = new int[6];
	private static short[] levelData = new short[0];
	/**
	 * セーブデータ(フラグ)。
	 */
	private static byte[] options = new byte[3];
	/**
	 * 名前の一覧。
	 */
	private static String[] names = new String[0];
    /**
     * 押されているキー。
     */
    private static int heldKeys = 0;
    /**
     * 押されたキー。
     */
    private static int pressedKeys = 0;
    /**
     * 離されたキー。
     */
    private static int releasedKeys = 0;
	/**
	 * ドラッグ中かどうか。
	 */
	private static boolean pointerMoved = false;
	/**
	 * ポインタのX座標。
	 */
	private static int pointerX;
	/**
	 * ポインタのY座標。
	 */
	private static int pointerY;
    /**
     * このフレームで押されているキー。
     */
    private static int lastHeldKeys = 0;
    /**
     * このフレームで押されたキー。
     */
    private static int lastPressedKeys = 0;
    /**
     * このフレームで離されたキー。
     */
    private static int lastReleasedKeys = 0;
	/**
	 * Set by init; startLoading uses it both as the Runnable for the loading thread and as the
	 * canvas to repaint.
	 */
	public static GameEngine instance;
	/**
	 * 現在の画面。
	 */
	private static Scene screen = null;
	/**
	 * Incremented once per pass of the update loop; scenes read it through getFrame to time
	 * blinking effects.
	 */
	private static int frameCount = 0;
	/**
	 * 起動時の処理を済ませたかどうか。
	 */
	private static boolean started = false;
	/**
	 * 画面を描画するかどうか。
	 */
	public static boolean drawScreen = true;
    /**
     * 遷移の種類ごとのフレーム数。
     */
    private static final byte[] transitionTimes = {8, 10, 10, 8, 8, 16, 16};
	/**
	 * 画面の切り替えが予約されているかどうか。
	 */
	private static boolean screenPending = false;
	/**
	 * モードの切り替えが予約されているかどうか。
	 */
	private static boolean overlayPending = false;
	/**
	 * 予約された画面番号です。
	 */
	private static int pendingScreen = 0;
	/**
	 * 変更予約されている引数です。
	 */
	private static int pendingArg = 0;
	/**
	 * 遷移の種類をランダムにするかどうか。
	 */
	private static boolean randomTransition = false;
	/**
	 * 遷移中かどうか。
	 */
	private static boolean transitioning = false;
	/**
	 * 遷移の種類です。
	 */
    private static int transitionType = 5;
	/**
	 * 遷移の方向です。0で開き、1で閉じます。
	 */
    private static int transitionDirection;
	/**
	 * 遷移のフレーム数です。
	 */
	private static int transitionLength = 16;
	/**
	 * 1フレームごとに進める量です。
	 */
	private static int transitionStep = 1;
	/**
	 * 遷移の色です。
	 */
    private static int transitionColor = 0xFF000000;
	/**
	 * 遷移の進み具合です。
	 */
    private static int transitionProgress;
	/**
	 * ロード画面を表示中かどうか。
	 */
	private static boolean loading = false;
	/**
	 * ロード進捗率です。
	 */
	private static int loadProgress = 0;
	/**
	 * ロード画面のロゴ。
	 */
	private static Image logo = GameUtils.loadImage("/menu.pak", 18);
	/**
	 * Filled by loadImages the first time screen 2 is entered, together with texts; both stay null
	 * until then.
	 */
	public static Image[] images;
	public static byte[][] texts;

	/**
	 * Reset stats to default.
	 */
	private static void resetStats() {
		for (int i = 0; i < 6; i++) {
			progress[i] = 0;
		}
		for (int i = 0; i < 3; i++) {
			options[i] = 0;
		}
	}

	/**
	 * Loads stats from the saved record.
	 *
	 * @return true if successful
	 */
	private static boolean loadStats() {
		byte[] temp;

		// A null record means nothing was saved yet; loadOrReset then writes the defaults.
		if ((temp = GameUtils.loadSavedRecord()) == null) {
			return false;
		}
		DataInputStream inputStream;

		try {
			inputStream = new DataInputStream(new ByteArrayInputStream(temp));
			// A record shorter than 27 bytes makes a read throw EOFException, an IOException, so
			// the method returns false with some stats already overwritten; loadOrReset then
			// resets them all.
			for (int i = 0; i < 6; i++) {
				progress[i] = inputStream.readInt();
			}
			for (int i = 0; i < 3; i++) {
				options[i] = inputStream.readByte();
			}
			inputStream.close();
			return true;
		} catch (IOException ex) {
		}

		return false;
	}

	/**
	 * Saves stats.
	 */
	public static void saveStats() {
		byte[] temp;
		// Builds a 27-byte big-endian image, six ints then three bytes, and hands it to
		// GameUtils.saveRecord; a write failure is swallowed, so callers never learn of it.
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(outstream);

		try {
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeInt(progress[i]);
			}
			for (int i = 0; i < 3; i++) {
				dataOutputStream.writeByte(options[i]);
			}
			// Closing the data stream flushes it before toByteArray copies the bytes out.
			dataOutputStream.close();
			temp = outstream.toByteArray();
			outstream.close();
			GameUtils.saveRecord(temp);
		} catch (IOException ex) {
		}
	}

	private static void loadOrReset() {
		// no save data -- do new game
		if (!loadStats()) {
			// Writing the defaults back at once means the next start finds a record.
			resetStats();
			saveStats();
		}
	}

	private static void finish() {
		// Save
		saveStats();
	}

	/**
	 * 状態の値を取得します。
	 * @param index インデックスです。
	 * @return 状態の値です。
	 */
	public static int getStat(int index) {
		// No bounds check: index must be 0 to 5 or the array access throws; getFlag and setFlag
		// likewise take 0 to 2.
		return progress[index];
	}

	/**
	 * 状態をセットします。
	 * @param index 番号です。
	 * @param value 値です。
	 */
	public static void setStat(int index, int value) {
		progress[index] = value;
	}

	/**
	 * オプションの状態を取得します。
	 * @param index 番号です。
	 * @return 値です。
	 */
	public static byte getFlag(int index) {
		return options[index];
	}

	/**
	 * オプションの状態を設定します。
	 * @param index オプションの固有のIDです。
	 * @param value 設定する値です。
	 */
	public static void setFlag(int index, int value) {
		// The value is narrowed to a byte, keeping only the low 8 bits: 300 is stored as 44.
		options[index] = (byte) value;
	}

	/**
	 * 名前を取得します。
	 * @param index 番号です。
	 * @return 文字列です。
	 */
	public static String getName(int index) {
		return names[index];
	}

	/**
	 * 名前をセットします。
	 *
	 * @param index 番号です。
	 * @param name 名前です。
	 */
	public static void setName(int index, String name) {
		names[index] = name;
	}

	/**
	 * キーコードを入力ビットに変換します。
	 *
	 * @param key キーコードです。
	 * @return 入力ビットです。
	 */
    private static final int keyToBit(int key) {
        // Gives each recognised key code its own power-of-two bit so several keys fit in one int:
        // digits take bits 0 to 9, pound and star bits 10 and 11, the negative codes bits 12 to
        // 22. Anything else maps to 0 and leaves the key state unchanged, and bit 23 stays free
        // for the pointer.
        switch (key) {
			case -50:
				return 4194304;
			case -11:
				return 1048576;
			case -10:
				return 524288;
			case -8:
				return 2097152;
			case -7:
				return 131072;
			case -6:
				return 65536;
			case -5:
				return 262144;
			case -4:
				return 32768;
			case -3:
				return 16384;
			case -2:
				return 8192;
			case -1:
				return 4096;
			case Canvas.KEY_POUND /*'#'*/:
				return 1024;
			case Canvas.KEY_STAR /*'*'*/:
				return 2048;
			case Canvas.KEY_NUM0 /*'0'*/:
				return 1;
			case Canvas.KEY_NUM1 /*'1'*/:
				return 2;
			case Canvas.KEY_NUM2 /*'2'*/:
				return 4;
			case Canvas.KEY_NUM3 /*'3'*/:
				return 8;
			case Canvas.KEY_NUM4 /*'4'*/:
				return 16;
			case Canvas.KEY_NUM5 /*'5'*/:
				return 32;
			case Canvas.KEY_NUM6 /*'6'*/:
				return 64;
			case Canvas.KEY_NUM7 /*'7'*/:
				return 128;
			case Canvas.KEY_NUM8 /*'8'*/:
				return 256;
			case Canvas.KEY_NUM9 /*'9'*/:
				return 512;
			default:
				return 0;
        }
    }

    	public final synchronized void keyPressed(int key) {
        // Runs on the UI thread between frames; OR-ing into both accumulators keeps a press until
        // latchInput copies it, even if the key is released first.
        int k= keyToBit(key);

        pressedKeys |= k;
        heldKeys |= k;
    }

    	public final synchronized void keyReleased(int key) {
        int k = keyToBit(key);

		// The released bit survives until the next latch while the held bit is cleared at once, so
		// a tap within one frame reads as pressed and released but not held.
		releasedKeys |= k;
		heldKeys &= ~k;
	}

	public final synchronized void pointerPressed(int x, int y) {
		// The pointer shares the key masks through bit 23 (0x00800000), above every bit keyToBit
		// returns, so isPressed(0x00800000) reports a touch.
		pressedKeys |= 0x00800000;
        heldKeys |= 0x00800000;
        pointerMoved = false;
        pointerX = x;
        pointerY = y;
	}

    public final synchronized void pointerReleased(int x, int y) {
		releasedKeys |= 0x00800000;
		heldKeys &= ~0x00800000;
		pointerMoved = false;
		pointerX = x;
		pointerY = y;
	}

	public final void pointerDragged(int x, int y) {
        // Dragging updates the position without touching the button bits.
        pointerMoved = true;
        pointerX = x;
        pointerY = y;
	}

    /**
     * Called once per frame by update: snapshots the accumulated bits for the is* queries, then
     * clears the one-shot pressed and released bits; heldKeys is kept because those keys are still
     * down.
     */
    private static final void latchInput() {
        lastPressedKeys = pressedKeys;
        lastHeldKeys = heldKeys;
        lastReleasedKeys = releasedKeys;

		pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Drops all input, held keys included, so a key still down after a transition or showNotify
     * counts only once it is pressed again.
     */
    private static final void clearInput() {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        pointerMoved = false;
        lastPressedKeys = 0;
        lastHeldKeys = 0;
        lastReleasedKeys = 0;
    }

	public static final boolean isPressed(int key) {
        return (lastPressedKeys & key) != 0;
	}

	public static final boolean isReleased(int key) {
        return (lastReleasedKeys & key) != 0;
	}

	public static final boolean isHeld(int key) {
        return (lastHeldKeys & key) != 0;
	}

	public static final boolean isDown(int key) {
        // Also true for a key pressed and released in the same frame, which isHeld misses because
        // keyReleased already cleared its held bit.
        return ((lastPressedKeys | lastHeldKeys) & key) != 0;
	}

    /**
     * Fills the background with a color.
     *
     * @param g graphics context
     * @param color color
     */
	public static final void fillBackground(Graphics g, int color) {
        // Covers only the 176-pixel game column at the cursor offset, not the whole canvas.
        g.setColor(color);
		g.fillRect(GameUtils.cursorX, GameUtils.cursorY,
                    176, GameUtils.maxHeight);
	}

    private static void setClipToScreen(Graphics g) {
		// Clips to the same 176 by maxHeight column that fillBackground fills.
		g.setClip(GameUtils.cursorX, GameUtils.cursorY,
                    176, GameUtils.maxHeight);
	}

	public static final int getFrame() {
        return frameCount;
	}

	public GameEngine() {
        super();
        init();
	}

	/**
	 * Init one time at startup.
	 */
	private static void initOnce() {
        // The started flag makes the save load, the increment of stat 0 and the save happen once
        // per run, on the first change to any screen other than 1.
        if(!started) {
		started = true;
		loadOrReset();
		// Increment
		setStat(0, getStat(0) + 1);
		saveStats();
	    }
	}

	private static synchronized void updateScreenSize(int width, int height) {
		// Offsets only ever grow. maxHeight is set to offsetY just before cursorY is computed, so
		// cursorY is always 0, while cursorX centres the 176-pixel column: with offsetX 240 it is
		// (240 - 176) >> 1 = 32.
		GameUtils.offsetX = Math.max(GameUtils.offsetX, width);
		GameUtils.offsetY = Math.max(GameUtils.offsetY, height);
		GameUtils.maxHeight = GameUtils.offsetY;
		GameUtils.cursorX = (GameUtils.offsetX - 176) >> 1;
		GameUtils.cursorY = (GameUtils.offsetY - GameUtils.maxHeight) >> 1;
	}

	public final void setMode(int mode) {
	}

    public final void init() {
		// At construction screen is still null, so requestScreen skips the closing transition and
		// the first updateScreen creates screen 1 directly.
		instance = this;
		requestScreen(1);
    }

    public final void update() {
        // The canvas is shown and sized before the loop, so scenes built later see the final
        // offsets and maxHeight.
        Display.getDisplay(GameUtils.midlet).setCurrent(this);
		updateScreenSize(176, 208);

		try {
		while (!GameUtils.quitRequested) {
			long startTime = System.currentTimeMillis();
			// Applying pending changes first lets a screen created here get its update call this
			// same pass, with input cleared because its opening transition has begun.
			updateScreen();
			// input
        if(!transitioning) {
			// Input is only latched outside transitions; during one every press is discarded so
			// nothing typed while the screen changes reaches a scene.
			synchronized (this) {
				latchInput();
			}
        } else {
			clearInput();
		}

		// 閉じる遷移の間は画面を更新しない。
		if(!transitioning || transitionDirection != 1) {
			// update
			screen.update();
        }

        // render
        if(drawScreen || transitioning) {
        // serviceRepaints blocks until paint has run, so the frame, including the transition step
        // paint advances, is drawn before it is counted and timed.
        repaint();
			serviceRepaints();
        }
		frameCount++;

		// sleep
	        long sleepTime;

	        // Sleeps out the rest of the frame budget: with frameMillis 50 and a 20 ms frame it
	        // sleeps 30 ms, and a frame that overruns still sleeps 1 ms to yield to other threads.
	        if((sleepTime = (System.currentTimeMillis()
                    - startTime)) < GameUtils.frameMillis) {
	            Thread.sleep(GameUtils.frameMillis - sleepTime);
	            continue;
            }
                Thread.sleep(1L);
		}
	} catch(Exception ex) {
        // Any exception, whether an InterruptedException from sleep or a RuntimeException from a
        // scene, ends the loop for good.
        ex.printStackTrace();
	}
    }


    public static final boolean isTransitioning() {
        return transitioning;
    }

		public static final void setTransitionType(int type) {
        // -2 picks a random type at every startTransition; -1 keeps the previous length and makes
        // paint end the transition at once; 0 to 6 index transitionTimes.
        randomTransition = type == -2;
        transitionType = type;
    }

	public static final void setTransitionSpeed(int speed) {
        // Progress moves by this many units per painted frame: a step of 3 on a 16-frame type
        // draws 7 frames (0, 3, ... 15, 16) instead of 17.
        transitionStep = Math.max(1, speed);
	}

	private static final void updateScreen() {
        // nothing changes while transitioning
		if (!transitioning) {
			// change screen
			if (screenPending) {
				// Reached only once no transition runs, so a requested change waits for its
				// closing transition to finish.
				screenPending = false;

				screen = null;
				// Every new screen starts with a 50 ms frame budget and drawing on again, undoing
				// the drawScreen = false set when closing began.
				GameUtils.frameMillis = 50;
				drawScreen = true;

                if(pendingScreen != 1) {
                    initOnce();
                }
                switch(pendingScreen) {
                case 1:
                    screen = new SplashScreen();
                    break;

                case 2:
                    if(images == null) {
                        // lazy-load images
						loadImages();
                    }
                    screen = new MenuScreen();
                    break;

                case 4:
                    screen = new HighScoreScreen();
                    break;

                case 6:
					// Loading starts before GameScreen is constructed so the logo animates while
					// the constructor works; startLoading sets loadTarget to 0, which is raised to
					// 5 right after.
					startLoading();
					GameUtils.loadTarget = 5;
	            screen = new GameScreen();
                    break;
                default:
				// Any id without a case ends the game: stats are saved, quitRequested stops the loop,
				// and transitioning makes this last pass discard input and, while the closing
				// direction is still set, skip update on the now-null screen.
				finish();
				GameUtils.quitRequested = true;
				transitioning = true;
				return;
            }
            // Returning here leaves any pending overlay change for a later frame, after this
            // opening transition ends.
            startTransition(0);
            return;
        }

			// change overlay
			if (overlayPending) {
				overlayPending = false;
				GameUtils.frameMillis = 50;
				drawScreen = true;
				// An overlay change keeps the same Scene object: setMode runs before init so the
				// rebuild sees the new mode.
				screen.setMode(pendingArg);
				screen.init();
				startTransition(0);
            }
        }
	}

	public static final void requestScreen(int screenId) {
        screenPending = true;
        // A later request overwrites this id, so only the last screen asked for before the change
        // applies is used.
        pendingScreen = screenId;
		// close the current screen first
		if (screen != null) {
			// updateScreen applies the change only after this transition reaches its full length.
			startTransition(1);
        }
	}

	/**
	 * モードの切り替えを予約します。
	 * @param arg 引数です。
	 */
    public static final void requestOverlay(int arg) {
        // updateScreen will call setMode and init on the current screen, so one must exist when
        // this change applies.
        overlayPending = true;
        pendingArg = arg;
		startTransition(1);
	}

	/**
	 * 遷移を開始します。
	 * @param direction 0で開き、1で閉じます。
	 */
	private static final void startTransition(int direction) {
		if(direction == 1) {
			// While closing, paint skips the scene so the transition is drawn over the last frame;
			// updateScreen turns drawing back on when the change applies.
			drawScreen = false;
        }

		transitionDirection = direction;
		transitioning = true;
		transitionProgress = 0;

        if(randomTransition) {
            transitionType = GameUtils.randomInRange(0, 6);
		}
		if (transitionType != -1) {
			// Type -1 keeps whatever length the previous transition had; types 0 to 6 take their
			// frame count from transitionTimes, for example 16 for either blinds type.
			transitionLength = transitionTimes[transitionType];
        }
	}

	private static void startLoading() {
		GameUtils.loadTarget = 0;
		loadProgress = 0;
		loading = true;
		// The thread runs run(), which keeps animating until paint clears loading.
		new Thread(instance).start();
		// force at least one repaint() so we don't have a blank loading screen
	    instance.repaint();
		instance.serviceRepaints();
		// sleep so the repaint can occur.
		try {
		Thread.sleep(1L);
		} catch (Exception ex) {
		}
	}

	private static void drawLoading(Graphics g) {
		// fill background
		fillBackground(g, 0xFF000000);

	    // draw the revealed part of the logo at the center of the screen
        GameUtils.drawImageClipped(g, logo, 100 - loadProgress, 0,
                logo.getWidth() - 100 + loadProgress, logo.getHeight(),
                GameUtils.cursorX + ((176 - logo.getWidth()) >> 1),
                GameUtils.cursorY + ((GameUtils.maxHeight - logo.getHeight()) >> 1));
    }

    /**
     * Eases loadProgress toward GameUtils.loadTarget by a quarter of the gap per tick, at least 1 and never
     * past it: from 60 toward 100 it steps 10, 7, 5, 4; from 0 toward 5 it steps 1. It only stops
     * when paint sees progress reach 100, so loadTarget must be raised to 100 for loading to end.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();
		while (loading) {
				// move the progress toward the target
				loadProgress += Math.max(1, (GameUtils.loadTarget - loadProgress) >> 2);
				if (loadProgress > GameUtils.loadTarget) {
					loadProgress = GameUtils.loadTarget;
					}
				// trigger screen repaint, then sleep
					repaint();
					serviceRepaints();
			        try {
			            long delta = System.currentTimeMillis() - startTime;
						// Sleeps the rest of frameMillis measured from the previous tick, at least 1
						// ms.
						Thread.sleep(Math.max(1L, GameUtils.frameMillis - delta));
			        } catch (InterruptedException ex) {
			        }
					startTime = System.currentTimeMillis();
			}
    }

	public final void paint(Graphics g) {
        setClipToScreen(g);
        // While loading, only the loading screen is drawn; transitions are neither drawn nor
        // advanced.
        if(loading) {
            drawLoading(g);
			if (loadProgress >= 100) {
		// Cleared on the paint after progress reaches 100, which also ends the loop in run().
		loading = false;
            }
			return;
        }
		if (screen != null && drawScreen) {
				screen.paint(g);
        }

        if(transitioning) {
            // draw transition
            switch(transitionType) {
            case 0: // box zoom
				// Each 16-pixel cell holds a centred square that grows from 0 to 16 when closing
				// and shrinks back when opening: length 8, progress 2, closing gives a 4-pixel
				// square inset by 6. The loops include one cell past offsetX / 16 and offsetY / 16
				// to cover a partial last cell.
				int gridBoxSize;
				if (transitionDirection == 0) {
					gridBoxSize = (16 * (transitionLength - transitionProgress)) / transitionLength;
                } else {
					gridBoxSize = (16 * transitionProgress) / transitionLength;
                }
				for (int y = GameUtils.offsetY / 16; y >= 0; y--) {
					for (int x = GameUtils.offsetX / 16; x >= 0; x--) {
						GameUtils.fillColorRect(g, (x * 16)
                                + ((16 - gridBoxSize) / 2),
                                (y * 16) + ((16 - gridBoxSize) / 2),
                                gridBoxSize, gridBoxSize, transitionColor);
					}
				}
		break;
            case 1: // top and bottom bars
				// Each bar reaches half the height at full progress, so together they cover the
				// screen: offsetY 208, length 10, progress 5 closing gives two 52-pixel bars.
				int y2;
				if (transitionDirection == 0) {
					y2 = GameUtils.offsetY * (transitionLength - transitionProgress)
                            / (transitionLength << 1);
                } else {
					y2 = (GameUtils.offsetY * transitionProgress)
                            / (transitionLength << 1);
                }
		GameUtils.fillColorRect(g, 0, 0, GameUtils.offsetX, y2, transitionColor);
				GameUtils.fillColorRect(g, 0, GameUtils.offsetY - y2, GameUtils.offsetX,
                        y2, transitionColor);
		break;
            case 2: // left and right bars
				// Same as the top and bottom bars, using widths of up to half offsetX.
				int x2;
				if (transitionDirection == 0) {
					x2 = GameUtils.offsetX * (transitionLength - transitionProgress)
                            / (transitionLength << 1);
                } else {
					x2 = (GameUtils.offsetX * transitionProgress)
                            / (transitionLength << 1);
                }

				GameUtils.fillColorRect(g, 0, 0, x2, GameUtils.offsetY, transitionColor);
				GameUtils.fillColorRect(g, GameUtils.offsetX - x2, 0, x2,
                        GameUtils.offsetY, transitionColor);
		break;
            case 3: // fade
				// Alpha runs 255 to 0 when opening and 0 to 255 when closing and replaces the top
				// byte of transitionColor: length 8, progress 2, opening gives 191.
				int alpha;

				if (transitionDirection == 0) {
					alpha = (255 * (transitionLength - transitionProgress))
                            / transitionLength;
                } else {
					alpha = (255 * transitionProgress) / transitionLength;
                }
				GameUtils.fillColorRect(g, 0, 0, GameUtils.offsetX, GameUtils.offsetY,
                        (alpha << 24) | (transitionColor & 0xFFFFFF));
		break;
            case 4: // oval center
				// At full progress the ellipse is 1.5 times the screen in each axis; an ellipse
				// needs a factor of about 1.414 or more to reach the corners of its box, so the
				// screen ends fully covered.
				int width, height;
                if (transitionDirection == 0) {
					width = (GameUtils.offsetX * 3 * (transitionLength - transitionProgress))
                            / (transitionLength << 1);
                    height = (GameUtils.offsetY * 3 * (transitionLength - transitionProgress))
                            / (transitionLength << 1);
                } else {
					width = (GameUtils.offsetX * 3 * transitionProgress)
                            / (transitionLength << 1);
                    height = (GameUtils.offsetY * 3 * transitionProgress)
                            / (transitionLength << 1);
                }
		g.setColor(transitionColor);
				g.fillArc((GameUtils.offsetX - width) >> 1,
                        (GameUtils.offsetY - height) >> 1, width, height, 0, 360);
		break;
            case 5: // horizontal blinds
				// Rows are staggered: row i starts i units later and is full at progress i +
				// (length - numBoxes), so the last row fills exactly at length. With offsetY 208,
				// boxSize is 20, 200 < 208 adds an 11th row and length 16 divides by 5; at
				// progress 8 row 3 is full and row 8 is at 0. The length must exceed numBoxes or
				// the division fails.
				int numBoxes = 10;

				int boxSize = GameUtils.offsetY / numBoxes;
				if ((boxSize * numBoxes) < GameUtils.offsetY) {
					numBoxes++;
                }

				for (int i = 0; i <= numBoxes; i++) {
					int sizeAdjust = (boxSize * (transitionProgress - i))
                            / (transitionLength - numBoxes);

			if (transitionDirection == 0) {
				GameUtils.fillColorRect(g, 0, ((i * boxSize) + sizeAdjust),
                            GameUtils.offsetX,
                            boxSize - sizeAdjust, transitionColor);
			} else {
				GameUtils.fillColorRect(g, 0, i * boxSize, GameUtils.offsetX, sizeAdjust,
                            transitionColor);
			}
			        }
		break;
            case 6: // vertical blinds
				// Same staggering by columns: offsetX 176 gives barWidth 17, 170 < 176 makes 11
				// bars, and a 16-frame length divides by 5.
				int numBars = 10;

				int barWidth = GameUtils.offsetX / numBars;
				if ((barWidth * numBars) < GameUtils.offsetX) {
					numBars++;
                }

				for (int i = 0; i <= numBars; i++) {
					int sizeAdjust = (barWidth * (transitionProgress - i))
                            / (transitionLength - numBars);

			if (transitionDirection == 0) {
				GameUtils.fillColorRect(g, ((i * barWidth) + sizeAdjust), 0,
                            barWidth
                            - sizeAdjust, GameUtils.offsetY, transitionColor);
			} else {
				GameUtils.fillColorRect(g, i * barWidth, 0, sizeAdjust, GameUtils.offsetY,
                            transitionColor);
			}
			        }
		break;

            default:
				// complete the transition now...
				transitionProgress = transitionLength;
				break;
            }

            // check if the transition is over.
            if(transitionProgress >= transitionLength) {
                // The frame drawn at full progress is the last one; with transitioning false the
                // next updateScreen can apply a pending change.
                transitioning = false;
			return;
		}
			// otherwise, prepare the transition state for the next frame.
            transitionProgress = Math.min(transitionProgress + transitionStep, transitionLength);
        }
	}

	public final void hideNotify() {
		if (screen != null) {
			screen.hideNotify();
        }
	}

	public final void showNotify() {
        // Clearing input first keeps no key state from before the canvas was hidden.
        clearInput();
		if (screen != null) {
			screen.showNotify();
        }
	}

	// load the image and text resources
    private static final void loadImages() {
        // Each table is loaded, read and cleared before the next, so getImage and copyResource
        // read from the table loaded just before them.
        images = new Image[32];

            GameUtils.loadResourceTable("/else.pak");
			for (int i = 0; i < images.length; i++) {
                images[i] = GameUtils.getImage(i);
            }
			GameUtils.clearResources();

            GameUtils.loadResourceTable("/talk.pak");
            texts = new byte[7][];
			for (int i = 0; i < texts.length; i++) {
                texts[i] = GameUtils.copyResource(i);
            }
			GameUtils.clearResources();
	}
}
