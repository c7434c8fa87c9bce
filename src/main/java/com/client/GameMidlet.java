package com.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the instance and builds the canvas before startApp, so resource
 * loaders using GameMidlet.instance can run from then on.
 */
public class GameMidlet extends MIDlet {
    public static GameCanvas canvas;
    public static GameMidlet instance;
    private boolean started;
    
    public GameMidlet() {
        instance = this;
        canvas = new GameCanvas();
    }

    public void startApp() {
         // startApp runs again after every resume; the flag keeps the canvas from being set
         // current more than once.
         if(!started){
           started = true;
           Display.getDisplay(this).setCurrent(canvas);
         }
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        canvas.running = false;
    }
}
