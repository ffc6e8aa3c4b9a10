/*
 * Runs the game's MIDlet lifecycle. The first startApp shows a SplashCanvas, which later calls
 * recreateGame and then refreshGame; every later startApp goes straight to resumeGame.
 * recreateGame builds the GameCanvas, a Thread around it and the GameScreen, and resumeGame starts
 * the canvas if it is not running and makes the screen current. pauseApp and destroyApp pause or
 * stop the canvas and release sound. checkOrder uses the Display stored by resumeGame, so it needs
 * resumeGame to have run first.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import billing.order.core.OrderHelper;
import screen.GameScreen;

public class ProjectMain extends MIDlet{
	private static GameCanvas gameCanvas;
	private static Display display;
	private Thread loopThread;
	/**
	 * Only the branch in startApp changes this, moving it from 0 to 1 once, so no later start
	 * shows the splash again.
	 */
	public static int startCount = 0;
	// The first start shows the splash screen, later starts resume the game
	public void startApp() {
		if(startCount == 0) {
			new SplashCanvas(this).startLoop();
			startCount++;
		}else {
			resumeGame();
		}
	}

	public void pauseApp() {
		GameCanvas.pause(1);
	}

	public final void exitApp() {
		// Stopping the canvas and releasing the player come before notifyDestroyed, while the
		// MIDlet still owns those resources.
		destroyApp(true);
		notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional){			
		if(gameCanvas != null){
			gameCanvas.stop();
		}
		SoundPlayer.releasePlayer();
		// With the canvas cleared, a later resumeGame skips its whole body.
		gameCanvas = null;
	}
	public final boolean openPortal() throws ConnectionNotFoundException {		
		return platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
	}
	public static String moreGamesText = "更多精彩游戏";
	public static String channelText = "尽在游戏频道";	
	private static String description = "EA全新引擎打造最真实最激烈的足球大作，全面赶超实况，精品不容错过。12元正式版激活！一次激活永久使用。";
	public static String blankText = "";
	public static String orderUrl = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&channelId=1000";
	public final void checkOrder(){
		// If the game is not yet bought, the purchase screen opens over the game canvas. If it is
		// bought, the busy flag is cleared so the game can go on.
		if(!orderHelper.isOrdered()){
			orderHelper.openOrderScreen(display, gameCanvas, -6, -7, description, new PlaybackListener(this), orderUrl, false, 240, 320, -1, -2);
		}else{
			GameCanvas.busy = false;	
		}
	}
	public static OrderHelper orderHelper = new OrderHelper(1);

	public static GameScreen gameScreen;
	public void createGame(){
		gameCanvas = new GameCanvas(this);
		// The thread only wraps the canvas and is not started here. It is handed to GameScreen
		// with the canvas.
		loopThread = new Thread(gameCanvas);
		gameScreen = new GameScreen(this, gameCanvas, loopThread, -6, -7);
	}
	public void resumeGame(){
		display = Display.getDisplay(this);
		if(gameCanvas != null){
			// Only a stopped canvas is restarted and made current. A running one just gets
			// resume(1).
			if(!gameCanvas.running){
				gameCanvas.start();
				display.setCurrent(gameScreen);				
			}
			GameCanvas.resume(1);
		}
	}
	public void recreateGame(){
		createGame();
	}
	public void refreshGame(){
		resumeGame();
	}
}
