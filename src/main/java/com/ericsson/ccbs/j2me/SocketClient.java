package com.ericsson.ccbs.j2me;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Connects to a TCP server on port 30000 and exchanges
 * line based commands with it.
 */
public class SocketClient implements Runnable {
    
	/*
	 * Needed to implement connection logic
	 */
	private boolean running = false;
	private Timer scheduler;
	private ConnectionListener listener;
	/*
	 * Keeps track of the round trip time for keep-alive messages.
	 */
	private Date lastPingSent;
	private Date connectedAt;
	private KeepAliveTask keepAliveTask;
	
    /*
     * Our midlet's menu, display and connection
     */
    private ICMMenu menu;
    private Display display;
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    
    /** Creates the client */
    public SocketClient(ICMMenu menu, ConnectionListener l) {
    	this.menu = menu;
    	this.listener = l;
        scheduler = new Timer();
        display = Display.getDisplay(this.menu);
    }

    /**
     * Open a connection to the host at port 30000. We have a greeting
     * that we need to send to the host in order to get things started.
     * @param host the IP address of the host 
     * @param greet the greeting sent right after connecting
     */
    public void connect(String host, String greet) {
    	ConnectTask connTask = new ConnectTask(this, host, greet);
    	// All tasks share one Timer thread, so connect, writes, keep-alives and close run one at a
    	// time in the order they come due.
    	scheduler.schedule(connTask, 0L);
    }
    
    public void disconnect()
    {
    	// Cancelling here stops any later keep-alive runs. The close itself runs on the scheduler
    	// thread after writes that were queued earlier.
    	if(keepAliveTask != null) keepAliveTask.cancel();
    	keepAliveTask = null;
    	
    	CloseTask closeTask = new CloseTask(this);
    	scheduler.schedule(closeTask, 0L);
    	
    }
    
    public boolean isRunning() {
    	return running;
    }
    
    public void send(String msg) {
    	WriteTask wt = new WriteTask(this, msg);
    	scheduler.schedule(wt, 0L);
    }
    
    /**
     * Main communication loop.
     */
    public void run() {
    	
        try {

            String cmd = "";
        	while (running == true) {
            	StringBuffer sb = new StringBuffer();
            	int ch;
            	// Reads one byte at a time up to a newline or end of stream. Each byte is cast
            	// straight to a char, with no charset decoding.
            	while ( (ch=input.read()) != '\n' && ch != -1) {
            		sb.append((char)ch);
            	}
            	// Assert that EOF didn't occur in middle of command string.
            	if(ch != -1) {
            		// clean the command of all newlines and whitespaces at end.
                	cmd = sb.toString().replace('\r', ' ').replace('\n', ' ').trim();
                	System.out.println("Receiving command >" + cmd + "<");
                	if(cmd.equals("KEEPALIVE-RESP")) {
                		
                		// A response with no outstanding ping is ignored. Clearing lastPingSent
                		// lets the next keep-alive start a new measurement.
                		if(lastPingSent != null) {
                			Date now = new Date();
                			listener.onPing(true,
                					(now.getTime() - connectedAt.getTime()),
                					(now.getTime() - lastPingSent.getTime()), true);
                			lastPingSent = null;
                		}
                	} else if(cmd.equals("DISCONNECT")) {
                		System.out.println("Calling party disconnected!");
                		menu.scheduleIdle(10L);
                		
                	} else if(cmd.equals("ICM1")) {
                		System.out.println("Dispaying ICM1");
                		menu.setMode("ICM1");
                		menu.showList("ICM Demo", menu.callOptions);
                		menu.scheduleTimeout(menu.ringTimeout);
                		menu.startAlerts("ICM1");
                	} else if(cmd.equals("ICM2")) {
                		System.out.println("Dispaying ICM2");
                		menu.setMode("ICM2");
                		menu.showList("ICM Demo", menu.interceptOptions);
                		menu.scheduleTimeout(menu.ringTimeout);
                		menu.startAlerts("ICM2");
                		
                	} else if(cmd.startsWith("ICM12")) {

                		// The rest of the command is a comma separated list of numbers.
                		String numberList = cmd.substring("ICM12".length());
                		// A trailing comma makes the last number end like the others. For example
                		// "12,,34" becomes "12,,34,", which gives "12" and "34", because the empty
                		// entry is skipped.
                		numberList += ",";
                		Vector nr = new Vector();
                		while(numberList.indexOf(",") > -1 ){
		                	String number = numberList.substring(0,numberList.indexOf(","));
		                	if(number.length() > 0) nr.addElement(number);
		                	numberList = numberList.substring(number.length()+1);
		
                		}
                		// This entry always comes last in the list, after the parsed numbers.
                		nr.addElement("New number...");
                		String[] entries = new String[nr.size()];
	
                		for (int i = 0; i < nr.size(); i++) {
	
                			entries[i] = (String)nr.elementAt(i);
	
                		}
                		menu.setMode("ICM12");
                		menu.showList("Transfer to", entries);
                	}
            	} else {
            		// End of stream ends the loop, and any partial line read before it is dropped.
            		running = false;
            	}
        	}
        } catch (Throwable t) {
        	// If we are running, this is an unexpected error. In case
        	// we're not running, someone did disconnect() and we get an
        	// expected exception here...
        	if(running) {
	            // This alert is only shown when the read fails while running. disconnect() clears
	            // running first, so the read failure caused by closing the streams shows no alert.
	            Alert al = new Alert("TimeClient",
	                    "Cannot connect to server. Ping the server to make sure it is running...", null,
	                    AlertType.ERROR);
	            display.setCurrent(al);
        	}
        }
        // Reached both on a normal end of stream and after an exception. The keep-alive is stopped
        // and the last ping cleared before listeners hear of the disconnect.
        running = false;
    	if(keepAliveTask != null) keepAliveTask.cancel();
    	keepAliveTask = null;
        listener.onPing(false, 0L, 0L, false); // deregister last ping.
        listener.onDisconnected();
   }

    
    public static interface ConnectionListener {
    	
    	public void onConnected(boolean success);
    	
    	public void onPing(boolean running, long since, long roundTrip, boolean answered);
    	
    	public void onDisconnected();
    	
    }
    /**
     * Periodically sends a keep-alive request and reports the latest
     * ping status so that the user can be informed about the
     * connection latency.
     */
    public static class KeepAliveTask extends TimerTask {
    	private final SocketClient outer;
    	
    	public KeepAliveTask(SocketClient outer)
    	{
    		this.outer = outer;
    	}
    	
    	public void run() {
    		if(outer.running) {

    			// A ping is still outstanding from an earlier tick, so its elapsed time so far is
    			// reported before sending another.
    			if(outer.lastPingSent!=null) {

    				Date now = new Date();
    				outer.listener.onPing(true,
    						(now.getTime() - outer.connectedAt.getTime()),
    						(now.getTime() - outer.lastPingSent.getTime()), false);
    			}
    			try {
    				String cmd = "KEEPALIVE\r\n";
    				if(outer.output != null) {

    					outer.output.write(cmd.getBytes());

    					outer.output.flush();

    				}
    			} catch (Exception e) {
    				System.out.println("Can't write to socket!");
    			}
    			// Only set when no ping is outstanding, so the round trip is measured from the
    			// oldest unanswered keep-alive.
    			if(outer.lastPingSent==null) outer.lastPingSent = new Date();
    		}
    	}
    }
    
    public static class WriteTask extends TimerTask {
    	private final SocketClient outer;
    	String text;
    	WriteTask(SocketClient outer, String s) {
    		this.outer = outer;
    		this.text = s;
    	}
    	public void run() {
    		// Writes are dropped silently when the client isn't running.
    		if(outer.running) {
    			try {
    				text = text + "\r\n";
    				outer.output.write(text.getBytes());
    				outer.output.flush();
    			} catch (Exception e) {
    				System.out.println("Can't write to socket!");
    			}
    		}
    	}
    }
    
    public static class CloseTask extends TimerTask {
    	private final SocketClient outer;
    	
    	CloseTask(SocketClient outer)
    	{
    		this.outer = outer;
    	}
    	
    	public void run() {
    		// Each stream is closed in its own try so that a failure on one still lets the others
    		// close.
    		outer.running = false;
	    	try {
	    		if(outer.input != null) outer.input.close();
	    		outer.input = null;
	    	} catch (Exception e) {}
	    	
	    	try {
	    		if(outer.output != null) outer.output.close();
	    		outer.output = null;
	    	} catch (Exception e) {}
	    	
	    	try {
	    		if(outer.socket!=null) outer.socket.close();
	    		outer.socket = null;
	    	} catch (Exception e) {}
    	}
    }
    
    public static class ConnectTask extends TimerTask {
    	private String host;
    	private String greeting;
    	private final SocketClient outer;
    	ConnectTask(SocketClient outer, String host, String greeting) {
    		this.outer = outer;
    		this.host = host;
    		this.greeting = greeting;
    	}
        public void run() {
			boolean success = false;
			try {
				outer.socket = (SocketConnection)Connector.open("socket://" + host + ":30000");
				// On close, the socket lingers up to 5 seconds to send pending data.
				outer.socket.setSocketOption(SocketConnection.LINGER, 5);
				outer.input = outer.socket.openInputStream();
				outer.output = outer.socket.openOutputStream();
				System.out.println("My ip-address: " + outer.socket.getLocalAddress());
	
				outer.running = true;
				// The read loop tests running on entry, so it must be set to true before this
				// thread starts or the loop would end at once.
				new Thread(outer).start();
				
				// Default is to say we're successful in connecting...
				success = true;
				// The date on which the connection was established.
				outer.connectedAt = new Date();
		    	// The first thing we need to do is identify with a
		    	// greet message.
		        WriteTask greetTask = new WriteTask(outer, greeting);
		        // This task itself runs on the scheduler thread, so the greeting is only written
		        // after this task returns, which is after onConnected has been called.
		        outer.scheduler.schedule(greetTask, 0L);
		        
		        // Create the keep alive task
		        outer.keepAliveTask = new KeepAliveTask(outer);
		        // The first keep-alive goes out 50 seconds after connecting, then every 60 seconds
		        // at a fixed rate.
		        outer.scheduler.scheduleAtFixedRate(outer.keepAliveTask, 50000L, 60000L);
		        
			} catch (Throwable t) {
	            Alert al = new Alert("TimeClient",
                        "Cannot connect to server. Ping the server to make sure it is running...", null,
	                    AlertType.ERROR);
	            al.setTimeout(Alert.FOREVER);
	            outer.display.setCurrent(al);
			}
			// Called whether or not the connection succeeded.
			outer.listener.onConnected(success);
        }
    }
}
