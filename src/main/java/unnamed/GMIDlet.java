/*
 * MIDlet entry point that sets the game up once and then drives a repaint loop with a fixed delay.
 * The first startApp hands control to a new BattleState and its game thread. Later startApp calls
 * only show the canvas again. initGame sets instance, builds the canvas and starts the thread that
 * executes run, so it must come before showCanvas and exitGame.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements Runnable {
   static int frameCount;
   static short frameDelay = (short) 40;
   GameCanvas canvas;
   static GMIDlet instance;
   static Runtime runtime = Runtime.getRuntime();
   Thread thread;
   public static int startCount = 0;

   public void openBrowser() {
      try {
         // The MIDlet is destroyed after the platform request is made.
         platformRequest(this.canvas.intro.sender.getUrl());
         exitGame();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void openUrl(int t) {
      try {
         // The property name is built from t plus one: t = 0 reads "Tj1Url".
         platformRequest(this.getAppProperty("Tj" + (t + 1) + "Url"));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void startApp() {
      if (startCount == 0) {
         BattleState state = new BattleState(this);
         state.startGameThread();
         startCount++;
      } else {
         this.showCanvas();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   public static void exitGame() {
      // instance is cleared afterwards, so exitGame works only once per initGame.
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public void run() {
      while (true) {
         // The frame counter still advances when the sleep or the repaint throws, because
         // exceptions are swallowed and the loop keeps running.
         ++frameCount;

         try {
            Thread current = this.thread;
            // frameDelay sets the frame period: at the default 40 ms that is about 25 repaints a
            // second.
            Thread.sleep((long) frameDelay);
            this.canvas.repaint();
         } catch (Exception e) {
         }
      }
   }

   public void initGame() {
      instance = this;
      this.canvas = new GameCanvas();
      this.thread = new Thread(this);
      this.thread.start();
   }

   public void showCanvas() {
      Display.getDisplay(this).setCurrent(this.canvas);
   }

   public void restart() {
      this.initGame();
   }

   public void resume() {
      this.showCanvas();
   }
}
