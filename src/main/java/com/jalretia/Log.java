/*
 * Collects log messages and forwards them into the app's WebView as calls to a page-side webLogger
 * function. Until flushBuffer runs, every message is queued in memory with a sequence number;
 * flushBuffer then turns queuing off, asks the page whether webLogger exists and, if it does,
 * replays and empties the queue on the UI thread. Info, warn and error also go to the Android
 * system log, while trace and debug take only the WebView path. Access to the queue is
 * synchronized on the Log class.
 */
package com.jalretia;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Logging stuff
 */
public class Log 
{		
	public static class LogMsg
	{
		String level;
		String message;
		LogMsg(String level,String message)
		{
			this.level = level;
			this.message = message;
		}
	}
	
	private static boolean buffering = true;
	private static List<LogMsg> buffer = new ArrayList<LogMsg>();
	/**
	 * Incremented only for buffered messages; messages sent after buffering stops carry no number.
	 */
	private static int sequence = 1;  //--numbers the buffered messages
	/**
	 * Prevents a second drain from starting while one is pending; it is reset when a drain
	 * finishes or the page reports no webLogger.
	 */
	public static boolean flushing = false;

	public static void init(Context context)
	{
	}
	
	static List<LogMsg> getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Used by the drain to resend queued text, whose level and sequence number were fixed when it
	 * was buffered.
	 */
	static void logPlain(String level, String msg)
	{
		dispatch(level, msg);
	}
	
	public static void trace(final String tag, final String msg) 
	{
		traceThrowable(tag, msg, null);
	}

	public static void debug(final String tag, final String msg) 
	{
		debugThrowable(tag, msg, null);
	}
	
	public static void info(final String tag, final String msg) 
	{
		infoThrowable(tag, msg, null);
	}
	
	public static void warn(final String tag, final String msg) 
	{
		warnThrowable(tag, msg, null);
	}
	
	public static void error(final String tag, final String msg) 
	{
		errorThrowable(tag, msg, null);
	}

	public static void traceThrowable(final String tag, final String msg, final Throwable exception)
	{
		dispatch("trace", msg);
	}

	public static void debugThrowable(final String tag, final String msg, final Throwable exception) 
	{
		dispatch("debug", msg);
	}
	
	public static void infoThrowable(final String tag, final String msg, final Throwable exception) 
	{
		android.util.Log.i(tag, msg, exception);
		dispatch("info", msg);
	}
	
	public static void warnThrowable(final String tag, final String msg, final Throwable exception) 
	{
		android.util.Log.w(tag, msg, exception);
		dispatch("warn", msg);
	}

	public static void errorThrowable(final String tag, final String msg, final Throwable exception) 
	{
		android.util.Log.e(tag, msg, exception);
		dispatch("error", msg);
	}

    private static void dispatch(String level,final String msg) 
    {
    	synchronized(Log.class)
    	{
    	// Nothing in this class sets this back to true, so once it is cleared every later message
    	// skips the queue.
    	if (buffering)  //-- buffering is turned off by flushBuffer
    	{
    		buffer.add(new LogMsg(level,sequence++ + " " + msg));
    		return;
    	}
    	}
    	
    	// Without a WebView the message is written only to the system log and then dropped.
    	WebViewA3 webView = BankingApplication.getWebView (); 
    	if (webView==null)
    	{
    		android.util.Log.e("Logging failed to get webView", msg);
    		return;
    	}
    	
    	// escape the message for use inside a single-quoted script string
    	final String script = "if (window.webLogger !== undefined) {webLogger('" + level + "', '" + ((msg!=null)?msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"):"")  + "');}";
    	final WebViewA3 webViewRef = webView;
		// The window.webLogger check in the script makes the call do nothing when the page has not
		// defined the function.
		webView.post(new Runnable(){
			@Override
			public void run()
		    {
		    	webViewRef.evaluateJavascript(script, null);
		    }			
		});
    }
    
    public static void flushBuffer() 
    {
    	synchronized(Log.class)  
    	{
	    	buffering = false;
	    	if (!flushing)
	    	{
		    	flushing = true;
		    	final WebViewA3 webView = BankingApplication.getWebView (); 
				webView.post(new Runnable(){
						@Override
						public void run()
						{
							// The page returns the string "true" only when webLogger is a
							// function, and that result decides whether the queue is drained.
							webView.evaluateJavascript( "typeof webLogger === 'function' \n", s -> drainBuffer(s));							
						}
						private static void drainBuffer(String s)
						{
					    	// If the page is not ready, the queued messages stay in place, and a
					    	// later flushBuffer call repeats the check and can drain them.
					    	if (s==null || !s.equals("true")) 
					    	{
					    		flushing = false;
					    		return;
					    	}
					    	synchronized(Log.class)
					    	{
					    	// The count is taken once; each pass sends the oldest message and then
					    	// removes it, so output keeps arrival order, and dispatch does not
					    	// queue again because buffering is already off.
					    	for (int ctr = getBuffer().size(); ctr>0; ctr--)  //-- empties the buffer while dispatching
					    	{
					    		LogMsg item = getBuffer().get(0);
					    		logPlain(item.level, item.message);
					    		getBuffer().remove(0);
					    	}
					    	}
					    	
					    	flushing = false;
						}
					});
	    	}
	    	else info("LOG", "RAM2- inLogging == true, skipping");
    	}
    }
}
