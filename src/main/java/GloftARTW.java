/*
 * MIDlet entry point that holds one shared Game, builds it on first start and forwards the pause
 * and destroy lifecycle calls to Game's static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftARTW extends MIDlet {

   public static Game game;
   public static GloftARTW midletInstance;

   public GloftARTW() {
      midletInstance = this;

   }

   public final void startApp() {
      // startApp runs again after every resume, so the Game and its thread are created only once;
      // later calls just resume it.
      if(game == null) {
         game = new Game(this, Display.getDisplay(this));
         game.startThread();
      }

      game.resumeGame();
   }

   public final void pauseApp() {
      Game.pauseGame();
   }

   public final void destroyApp(boolean unconditional) {
      if(game != null) {
         Game.stopGame();
      }

   }
}
