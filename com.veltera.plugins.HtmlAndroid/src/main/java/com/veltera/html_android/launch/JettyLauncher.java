/*
 * Runs an embedded Jetty server for one web application, reading the port from argument 0, the
 * webapp directory from argument 1 and the context path from argument 2; main blocks in join until
 * the server stops.
 */
package com.veltera.html_android.launch;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyLauncher {

	public static void main(String[] args) throws Exception {
		
		final Server server = new Server(Integer.parseInt(args[0]));
        
        String contextPath = args[2];
        String webappDir = args[1];
        final WebAppContext context = new WebAppContext(webappDir, contextPath);
        server.setHandler(context);
        
        // Start the server
        server.start();
        // Wait the server's end
        server.join();
        
        System.err.println("Stop Jetty Server");
	}

}
