/*
 * Serves files packaged inside this plugin's bundle, looked up by the request's extra path, and
 * writes them out through the inherited serveUrl.
 */
package com.zalrito.motionstudio.servlets;

import com.zalrito.motionstudio.Activator;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

public class RootServlet extends BaseServlet {

    private static final long serialVersionUID = -4321590764147757250L;

    @Override
    protected void doGet( HttpServletRequest aRequest,  HttpServletResponse aResponse) throws ServletException, IOException {
        String urlPath = aRequest.getPathInfo();
        Bundle bundle = Activator.getBundleContext().getBundle();
        // The path info is used as the bundle entry path as is, so "/a/b.html" looks up entry
        // "/a/b.html". When nothing matches, only a console line is printed and no body is written
        // here.
        URL url = bundle.getEntry( urlPath );

        if ( url == null) {           
            System.out.println("RootServlet: Could not find file at URL " + urlPath);
            return;
        }
        serveUrl(aResponse, url );
    }
}
