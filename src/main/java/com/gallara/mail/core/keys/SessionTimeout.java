package com.gallara.mail.core.keys;

import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.core.tasks.CronTask;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.view.SessionActivity;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/** 
 * A task which invalidates the current session if no activity has occurred.
 */
public class SessionTimeout extends CronTask {

	private static final String logTag = LogTags.tagFor(SessionTimeout.class);
	private final long timeoutMillis;
	private long lastActivity;
	
	
	/**
	 * Creates a session timeout task using the specified minutes of session validity and
	 * initialize last activity to system time.
	 * 
	 * @param timeoutMinutes minutes of session validity
	 */
	public SessionTimeout (int timeoutMinutes) {
		
		super(10L, TimeUnit.SECONDS, "session-timeout");
		lastActivity = System.currentTimeMillis();
		timeoutMillis = TimeUnit.MINUTES.toMillis(timeoutMinutes);
	}
	
	
	@Override
	public final void execute() {
		
		long sessionExpiration = lastActivity + timeoutMillis;
		long now = System.currentTimeMillis();
		if (now > sessionExpiration && SessionActivity.getActiveCount() == 0) {
			
			Logger.logInfo("Session has expired");
			((KeyService) ServiceRegistry.getService("security")).logout();
			for (SessionActivity instance : (Set<SessionActivity>) SessionActivity.getAllActivities()) {
				instance.finish();
			}
			
			CronPool.getInstance().cancel("session-timeout");
			lastActivity = now;
		}
	}
}
