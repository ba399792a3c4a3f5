/*
 * Builds the canvas worker, runs its thread and waits on it, then shows it at first start; state
 * goes 1, then 2 once shown, then 0 when destroyed.
 */
package app.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import Z.MainCanvas;

public class MainMidlet extends MIDlet
{
	/************************************************
	**  Declaration des variables spécifiques locales
	************************************************/
	public Display      display;
	public MainCanvas   worker;
	/**
	 * Volatile so the constructor's spin loop sees another thread reset it to 0.
	 */
	public volatile byte busy;
	public byte         state;
	
	/*******************
	**  Constructeur
	*******************/
	public MainMidlet()
	{		
		state = 1;		// init
		display = Display.getDisplay(this);
		if (state == 1)
		{
			worker = new MainCanvas(this);
			// Set before the thread starts so the wait loop below cannot pass early.
			busy = 1;
			worker.init();
			new Thread(worker).start();
			// attente jusqu'a ce que le thread remette busy a 0
			while (busy != 0);
		}
	}
	
	/***********************
	**  Methodes internes
	***********************/
	public void startApp()
	{
		// Later calls, such as resuming after a pause, leave the display unchanged.
		if (state == 1)
		{
			display.setCurrent(worker);
			state = 2;
		}
	} 
 	
	public void pauseApp () 
	{

	}

	public void destroyApp (boolean unconditional) 
	{
		state = 0;
	}
}
