/*
 * Answers a GET with a small HTML page whose autoplaying video element loads "/file/" plus the
 * request's query string, with jQuery and player scripts included from the static folder.
 */
package com.zalrito.motionstudio.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowVideo extends HttpServlet{

    private static final long serialVersionUID = 1891406829272659079L;

    @Override
    protected void doGet( HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {

        // The query string is the raw text after "?". Escaping keeps it inside the double-quoted
        // src attribute, so "a&b.mp4" becomes "a&amp;b.mp4", which the browser reads back as
        // "a&b.mp4".
        String videoFile = escapeHtml( aRequest.getQueryString() );
        String html = "<!DOCTYPE html>" + 
                "<html> " + 
                "<head><script src=\"/static/javascript/3rdParty/jquery-1.9.0.js\"></script>" + 
                        "<script src=\"/static/javascript/3rdParty/video.js\"></script>" +
                        "</head>" + 
                "<body>" + 
                    "<video src=\"/file/" + videoFile + "\"" + " type=\"video/mp4\" width=\"1280\" height=\"720\" preload=\"auto\" autoplay controls " +
                    "id=\"fullscreen_video\">" + 
                    "</video>" + 
                    "<script src=\"/static/javascript/3rdParty/fullscreen.js\"></script>" + 
                "</body> " + 
                "</html>";
        aResponse.getWriter().println(html);
    }

    // Escapes characters that could break out of the HTML attribute the query string is placed in
    private static String escapeHtml( String text ) {
        // A request with no query part yields null here.
        if ( text == null ) {
            return null;
        }
        // The ampersand is replaced first so entities made by later replacements are not escaped
        // again; "<" becomes "&lt;", whereas escaping "&" last would turn that into "&amp;lt;".
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

}
