/*
 * Runs a call-handling menu as a MIDlet that talks to a server through SocketClient. startApp
 * builds the idle screen and loads ConfigStore. Without a stored MSISDN it opens the settings;
 * otherwise it connects. commandAction picks an action from the pressed command and the icmMode
 * string, sends short text messages with client.send, and usually returns to idle through
 * scheduleIdle. A single timeoutTask field is shared, and each scheduling call cancels the one
 * before it. The ConfigStore and SocketClient callbacks update the status shown in the ticker, and
 * that ticker is shared by every screen.
 */
package com.ericsson.ccbs.j2me;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ICMMenu extends MIDlet implements CommandListener, ConfigStore.ConfigListener, SocketClient.ConnectionListener {
	private static Display display;
	private Command pendingCommand;
	private Command extraCommand;
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private static final Command okCommand = new Command("Ok", Command.OK, 1);
	private static final Command configCommand = new Command("Config", Command.BACK, 1);
	private static final Command backgroundCommand = new Command("Background", Command.OK, 2);
	private List choiceList;

	private SocketClient client;
	/**
	 * "ICM1" (call options) and "ICM2" (intercept options) are the top menus. Longer values such
	 * as "ICM12" mark a submenu or a pending confirmation, and "" means no call is being handled.
	 */
	private String icmMode = "MSISDN";
	/**
	 * The delay is in milliseconds and leaves an info alert on screen before the idle form
	 * returns.
	 */
	private final int messageDelay = 4000;
	public final int ringTimeout = 60000; 
	private TextField numberField = null;
	private Timer timer;
	private TimeoutTask timeoutTask;
	private Form idleForm;
	private Form transferForm;
	private InputStream soundStream = null;
	private Player player = null;
	private ConfigStore config;
	private String status = "Offline";
	/**
	 * This flag is set when Config is pressed while connected, so that onDisconnected opens the
	 * settings instead of going back to idle.
	 */
	private boolean offlineForConfig = false;
	private Ticker ticker;
	String[] callOptions = {"Accept call", "Reject call", "Transfer to...", "Send SMS", "Deliver voice message", "Hold-on call"};
	String[] interceptOptions = {"Intercept call", "Ignore", "Hold-on call", "Add to blacklist"};
	String[] smsReplies = {"I am in a meeting", "I call back later","Call at my office"};
	String[] voiceReplies = {"I am in a meeting", "I call back later","Call at my office"};

	public ICMMenu() {
		display = Display.getDisplay(this);
	}

	/**
	 * The null check on config limits the one-time setup to the first start, so a later call to
	 * startApp reuses the existing client, timer and forms. transferForm has its own check.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (config == null)
		{
			client = new SocketClient(this, this);
			timer = new Timer();
			idleForm = new Form("IDLE");
			ticker = new Ticker("Offline");
			try
			{
				// Image initialization
				Image image = Image.createImage("/com/ericsson/ccbs/graphics/logo.jpg");
				ImageItem imageItem = new ImageItem("",  
						image, ImageItem.LAYOUT_CENTER, "Example Operator"); 
				idleForm.append(new Spacer(idleForm.getWidth(),10));
				idleForm.append(imageItem);
			} catch(Exception e) {
			}
			idleForm.setTicker(ticker);
			idleForm.addCommand(configCommand);
			idleForm.addCommand(backgroundCommand);
			idleForm.setCommandListener(this);
			config = new ConfigStore(this, null);
		}
		if (transferForm == null)
		{
			transferForm = new Form("");
			transferForm.setTicker(ticker);
			numberField = new TextField("MSISDN", "", 15, TextField.PHONENUMBER);
			transferForm.append(numberField);
			transferForm.addCommand(okCommand);
			transferForm.setCommandListener(this);
		}
		display.setCurrent(idleForm);
		// With no MSISDN the settings are shown, and the connection starts only after Ok, through
		// onConfigResult.
		if (config.msisdn.length() == 0)
		{
			config.showSettings(display, ticker);
		}
		else
		{
			idleForm.setTitle("IDLE (" + config.msisdn + ")");
			goOnline();
		}
	}

	private void setStatus(String newStatus) {
		status = newStatus;
		ticker.setString(status);
	}

	private void goOnline()
	{
		// Connecting only when the client is not running keeps repeated calls, such as a second Ok
		// in the settings, from opening another connection.
		if (!client.isRunning())
		{
			setStatus("Going online to " + config.serverAddress);
			client.connect(config.serverAddress, config.msisdn);
		}
	}

	public void setMode(String newMode) {
		icmMode = newMode;
	}

	public void showList(String title, String[]options){

		// If choiceList has already been used then empty it before
		// building the new one.
		if (choiceList != null) choiceList.deleteAll(); 
		choiceList = new List(title, List.IMPLICIT, options, null ); // No images for the options
		choiceList.setTicker(ticker);
		choiceList.addCommand( okCommand );
		choiceList.addCommand( cancelCommand );
		choiceList.setCommandListener( this );

		choiceList.setSelectedIndex(0, true );
		display.setCurrent( choiceList );
	}

	/**
	 * A task built with true rejects the call when it fires. Cancelling the earlier task first
	 * keeps at most one timeout pending.
	 */
	public void scheduleTimeout(long time) {
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
		}
		timeoutTask = new TimeoutTask(this, display, true);
		timer.schedule(timeoutTask, time);
	}

	/**
	 * A task built with false only resets the mode and shows the idle form when it fires.
	 */
	public void scheduleIdle(long time) {
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
		}
		timeoutTask = new TimeoutTask(this, display, false);
		timer.schedule(timeoutTask, time);
	}

	public void showInfoAlert(String title, String message)
	{
		// show an information alert
		Alert alert = new Alert(title, message, null, AlertType.INFO);
		display.setCurrent(alert);
	}

	public void showConfirm(String title, String message)
	{
		// show a confirmation alert with Ok and Cancel
		Alert alert = new Alert(title, message, null, AlertType.CONFIRMATION);
		alert.addCommand(okCommand);
		alert.addCommand(cancelCommand);
		alert.setCommandListener( this );
		display.setCurrent(alert);
	}

	private void showTransferInput(String title, String label)
	{
		// Set up the number input form
		numberField.setLabel(label);
		transferForm.setTitle(title);
		display.setCurrent(transferForm);
	}
	
	

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
	
	/**
	 * The player and its stream are closed and dropped, so the next startAlerts builds a fresh
	 * player. A duration of zero stops any vibration or backlight flashing that is still running.
	 */
	private void stopAlerts()
	{
		if (player != null)
		{
			try {
				player.stop();
				player.close();
			} catch(Exception e) {}
			player = null;
			try {
				soundStream.close();
			} catch(Exception e) {}
			soundStream = null;
		}
		// 0 means full stop
		display.vibrate(0);
		// 0 means full stop
		display.flashBacklight(0);
	}

	/**
	 * The MIDI tune is created once and loops without end (count -1). If a player exists but is
	 * CLOSED, the method waits one second and then calls start on it again.
	 */
	public void startAlerts(String title) {
		if (player == null)
		{
			try {
				soundStream = this.getClass().getResourceAsStream("/com/ericsson/ccbs/sound/Simple.mid");
				player = Manager.createPlayer(soundStream, "audio/midi");
				player.setLoopCount(-1);
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			if (player.getState() == Player.CLOSED)
			{
				try {
					Thread.sleep(1000);
					player.start();
				} catch(Exception e) {}
			}
		}
		
		// 60 seconds
		display.vibrate(ringTimeout);
		
		// Flash the backlight for 5 seconds
		display.flashBacklight(5000);
	}

	/**
	 * Every command first cancels the pending timeout and stops ringing, so any key press ends
	 * both the alerts and the automatic reject.
	 */
	public void commandAction(Command c, Displayable s) 
	{
		// Clear the timer
		System.out.println("ICM mode: " + icmMode);
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
			timeoutTask = null;
		}

		stopAlerts();

		if( c == configCommand ) {
			// When connected, the settings are not shown here; onDisconnected shows them after the
			// disconnect, because offlineForConfig is set.
			if (client.isRunning())
			{
				offlineForConfig = true;
				setStatus("Going offline for configuration");
				client.disconnect();
			}
			else
			{
				config.showSettings(display, ticker);
			}
		}
		else if( c == backgroundCommand ) {
			// Passing null to setCurrent asks the device to move this MIDlet to the background.
			display.setCurrent(null);
		}
		else if (c == cancelCommand)
		{
			// Cancel: step back or reject depending on the current mode
			if (icmMode.startsWith("ICM1"))
			{
				if (icmMode.equals("ICM1"))
				{
					client.send("REJECT"); //If cancel is pressed
					scheduleIdle(10);
				}
				else if (icmMode.equals("ICM12")) 
				{
					// In the submenus ICM12, ICM120, ICM13 and ICM14, Cancel sends nothing and
					// shows the call options again.
					icmMode = "ICM1";
					showList("ICM Demo", callOptions); 
				}
				else if (icmMode.equals("ICM120")) 
				{
					icmMode = "ICM1";
					showList("ICM Demo", callOptions);
				}
				else if (icmMode.equals("ICM13")) 
				{
					icmMode = "ICM1";	
					showList("ICM Demo", callOptions);
				}
				else if (icmMode.equals("ICM14")) 
				{
					icmMode = "ICM1";
					showList("ICM Demo", callOptions);
				}
				else if (icmMode.equals("ICM15")) 
				{
					client.send("ICM11"); //If cancel is pressed thus the call is not "on hold"
					scheduleIdle(10);
				}
			}
			else if (icmMode.startsWith("ICM2"))
			{
				if (icmMode.equals("ICM2"))
				{
					client.send("REJECT"); //If cancel is pressed
					scheduleIdle(10);
				}
				else if (icmMode.equals("ICM22")) 
				{
					client.send("ICM11");	//If cancel is pressed thus the call is not "on hold"
					scheduleIdle(10);
				}
				else if (icmMode.equals("ICM23")) {
					client.send("REJECT");  //If cancel is pressed the add to blacklist is not considered, 
											//and the call is rejected
					scheduleIdle(10);
				}
			}
		}
		else if (c == okCommand || c == List.SELECT_COMMAND) 
		{
			// Ok or selection: act on the chosen option for the current mode
			if (icmMode.startsWith("ICM1"))
			{
				if (icmMode.equals("ICM1"))
				{
					int selection = ((List) s).getSelectedIndex();
					if (selection == 0) {
						// The list index is appended to the mode, so Accept sends "ICM10" and
						// Reject sends "ICM11".
						client.send(icmMode+selection); //If Accept call is pressed
						scheduleIdle(10);
					}
					else if (selection == 1) {
						client.send(icmMode+selection);  //If Reject is pressed
						showInfoAlert("Reject", "Calling party is transferred to your voice mail");
						scheduleIdle(messageDelay);
					}
					else if (selection == 2) {
						// No screen is shown here. The ICM12 branch below expects a List whose
						// entries are either numbers or "New number...".
						icmMode = "ICM12";
						client.send(icmMode); //If Transfer to (Menu) is pressed
					}
					else if (selection == 3) {
						icmMode = "ICM13";
						showList("Send SMS", smsReplies);// If Send SMS is pressed
					}
					else if (selection == 4) {
						icmMode = "ICM14";
						showList("Send voicemessage", voiceReplies); //If Delivery voice message is pressed			
					}
					else if (selection == 5) {
						icmMode = "ICM15";
						client.send(icmMode); //If Hold-on call is pressed
						showConfirm("Hold-on", "Calling party holds-on\nResume the call?"); 
					}
				}
				else if (icmMode.equals("ICM12"))
				{
					if (((List) s).getString(((List) s).getSelectedIndex()).equals("New number..."))
					{
						icmMode = "ICM120";
						numberField.setString("");
						showTransferInput("Transfer to", "Transfer call to:");
					}
					else
					{
						// The message is "ICM12" + "0" + the chosen entry; an entry of 5551234
						// sends "ICM1205551234". That is the same prefix the typed number gets in
						// the ICM120 branch.
						client.send(icmMode+"0"+((List) s).getString(((List) s).getSelectedIndex()));//If one of the listed numbers is pressed
						icmMode = "";
						showInfoAlert("Transfer to", "Calling party is transferred to "+((List) s).getString(((List) s).getSelectedIndex()));
						scheduleIdle(messageDelay);
					}
				}
				else if (icmMode.equals("ICM120")) {
						client.send("ICM120"+numberField.getString()); //Send ICM120 followed by the entered number
						icmMode = "";
						showInfoAlert("Transfer to", "Calling party is transferred to "+numberField.getString());
						scheduleIdle(messageDelay);
				}
				else if (icmMode.equals("ICM13")) {
						// The chosen reply index follows the "0", so the third SMS reply sends
						// "ICM1302". The mode is not cleared here, but the idle task clears it
						// through setMode("") when it runs.
						client.send(icmMode+"0"+((List) s).getSelectedIndex()); //In case a valid option is pressed
						showInfoAlert("Send SMS", "Calling party is transferred to voicemail and your SMS is sent");
						scheduleIdle(messageDelay);
				}
				else if (icmMode.equals("ICM14")) {
						client.send(icmMode+"0"+((List) s).getSelectedIndex());//In case a valid option is pressed
						icmMode = "";
						showInfoAlert("Send voicemessage", "Voice message is sent to calling party");
						scheduleIdle(messageDelay);
				}
				else if (icmMode.equals("ICM15")) {
						// Ok on the hold-on confirm resumes the call with "ICM150".
						icmMode = "ICM1";
						client.send("ICM150");
						scheduleIdle(10);
				}
			}
			else if (icmMode.startsWith("ICM2"))
			{
				if (icmMode.equals("ICM2"))
				{
					int selection = ((List) s).getSelectedIndex();
					if (selection == 0) {
						// Intercept sends "ICM20" and Ignore sends "ICM21".
						client.send(icmMode+selection);//If intercept call is pressed
						scheduleIdle(10);
						icmMode = "";
					}
					else if (selection == 1) {
						client.send(icmMode+selection);
						scheduleIdle(10);
						icmMode = "";
					}
					else if (selection == 2) {
						icmMode = "ICM22";
						client.send(icmMode); //If Hold on call
						showConfirm("Hold-on", "Calling party holds-on\nResume the call?");
					}
					else if (selection == 3) {
						icmMode = "ICM23";
						// "ICM21" is sent before the confirm is shown. Ok then sends "ICM230", and
						// Cancel sends "REJECT".
						client.send("ICM21"); //If Add to blacklist is pressed
						showConfirm("Add2Blacklist", "Do you confirm adding this number in your black list?");
					}
				}
				else if (icmMode.equals("ICM22")) {
					icmMode = "ICM2";
					client.send("ICM220"); //If Ok is pressed thus returning to the interception mode
					scheduleIdle(10);
				}
				else if (icmMode.equals("ICM23")) {
					icmMode = "";
					client.send("ICM230");
					scheduleIdle(10);
				}
			}
		}
	}

	/**
	 * The listener reacts only to the "ICMConfig" name. scheduleIdle(0) brings back the idle form
	 * at once on the timer thread, and a connection is attempted only when the settings were
	 * saved.
	 */
	public void onConfigResult(String configName, boolean success)
	{
		if (configName.equals("ICMConfig"))
		{
			scheduleIdle(0);
			if (success)
			{
				goOnline();
			}
		}
	}

	/**
	 * On success the idle form comes back at once. After a failure the "Offline" status stays up
	 * for messageDelay first.
	 */
	public void onConnected(boolean success)
	{
		System.out.println("Has started: " + success);
		if (success)
		{
			setStatus("Online");
			scheduleIdle(0);
		}
		else
		{
			setStatus("Offline");
			scheduleIdle(messageDelay);
		}
	}

	/**
	 * After a disconnect asked for by Config, the settings open at once. Any other disconnect
	 * returns to idle after messageDelay.
	 */
	public void onDisconnected()
	{
		System.out.println("Has stopped");
		setStatus("Offline");
		if (offlineForConfig)
		{
			offlineForConfig = false;
			config.showSettings(display, ticker);
		}
		else
		{
			scheduleIdle(messageDelay);
		}
	}

	/**
	 * Builds the ticker text from roundTrip. For example, 5230 ms with answered true gives "[online:
	 * 5.23 s]".
	 */
	public void onPing(boolean running, long since, long roundTrip, boolean answered)
	{
		StringBuffer text = new StringBuffer();
		long secs, hundredths;
		if (running)
		{
			if (answered)
			{
				text.append("online:");
			}
			else
			{
				text.append("onhold:");
			}
			secs = roundTrip / 1000;
			// This is hundredths of a second: 5030 ms gives secs 5 and hundredths 3, which prints as
			// ".03".
			hundredths = (roundTrip - (1000 * secs))/10;
			text.append(" "+secs);
			// From 10 s upward only whole seconds are shown, so 12345 ms prints " 12".
			if (secs < 10)
			{
				if (hundredths < 10)
				{
					text.append(".0"+hundredths);
				}
				else
				{
					text.append("."+hundredths);
				}
			}
			// status is set here and then passed to setStatus, which stores the same text again
			// and pushes it to the ticker.
			status = "["+text+" s]";
		}
		else
		{
			status = "Offline";
		}
		setStatus(status);
	}
	
	/**
	 * Runs once on the Timer thread and always clears the mode first. The reject variant stops the
	 * alerts, sends "REJECT", shows a warning and then schedules an idle task 2 s later that
	 * replaces itself in timeoutTask. The idle variant writes the stored status back into the
	 * ticker and shows the idle form.
	 */
	public static class TimeoutTask extends TimerTask
	{
		private Display display;
		boolean rejectOnExpiry;
		private final ICMMenu menu;

		public TimeoutTask(final ICMMenu menu, Display d, boolean autoReject)
		{
			this.menu = menu;
			display = d;
			rejectOnExpiry = autoReject;
		}

		public void run()
		{
			menu.setMode("");
			if (rejectOnExpiry)
			{
				menu.stopAlerts();
				menu.client.send("REJECT"); //stops ringing and tells the server that the call has been cancelled
				menu.showInfoAlert("Warning", "Timeout, Call has been cancelled");
				menu.scheduleIdle(2000);
			}
			else
			{
				menu.ticker.setString(menu.status);
				display.setCurrent(menu.idleForm);
			}
		}
	}
}
