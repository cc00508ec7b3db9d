/*
 * Handles two jobs. GET serves static files from the bundle's "content" folder. POST reads a
 * workspace data file and streams it to the browser as JSON. The POST's "requestType" parameter
 * picks the branch, and "dataFile" names the file. An "options" JSON parameter is parsed into
 * export options. The file's extension then chooses the HDF5 or CSV converter, which writes
 * straight into the response stream.
 */
package com.zalrito.motionstudio.servlets;

import com.zalrito.common.hdf.util.ApdmHDFtoJson;
import com.zalrito.common.jvm.util.HdfExportOptions;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.csv.ApdmCSVtoJson;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;

public class StaticServlet extends BaseServlet {

    private static final long serialVersionUID = -4321590764147757250L;

    @Override
    protected void doGet( HttpServletRequest aRequest,  HttpServletResponse aResponse) throws ServletException, IOException {

        // Request paths are rooted in the bundle's "content" folder, so path info "/js/app.js"
        // looks up "content/js/app.js".
        String urlPath = "content" + aRequest.getPathInfo();
        Bundle bundle = Activator.getBundleContext().getBundle();
        URL url = bundle.getEntry( urlPath );

        if ( url == null) {           
            Console.writeToDebugConsole("StaticServlet: Could not find file at URL " + urlPath);
            return;
        }
        serveUrl(aResponse, url );
    }

    @Override
    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) {

        String requestType = aRequest.getParameter("requestType");

        // "mobilitylab" and "motionstudio" share the data-file export. "mobilityclinic" only
        // prints a line, and any other value is reported as invalid. In every case besides the
        // export, nothing is written to the response.
        if ( requestType.equals("mobilitylab") || requestType.equals("motionstudio")) {

            serveDataFile( aRequest, aResponse );

        } else if ( requestType.equals("mobilityclinic") ) {

            System.out.println("Serving Mobility Clinic request");

        } else {

            System.out.println("StaticServlet: Invalid request type " + requestType);
        }
    }   

    //
    // This method will send the requested data file, which must lie in the workspace, to the
    // browser in json format.
    //
    private void serveDataFile(HttpServletRequest aRequest, HttpServletResponse aResponse) {

        String dataFile = aRequest.getParameter( "dataFile" );
        ObjectMapper mapper = new ObjectMapper();
        HdfExportOptions options = null;
        
        
        // Lets the options text use keys written without quotes.
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        try
        {
            // If the parameter is missing or cannot be parsed, the exception is logged, options
            // stays null, and that null is passed on to the converter.
            options = mapper.readValue(aRequest.getParameter( "options" ), HdfExportOptions.class);
        }
        catch (Exception ex)
        {
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
        }
        
        
        // Set before the converter gets the output stream, since headers cannot change once the
        // body starts being written.
        aResponse.setContentType("application/json");

        // Takes the text after the last dot, so "walk.h5" gives "h5". The comparisons below are
        // case-sensitive, so "walk.H5" falls into the unknown-extension branch.
        String ext = FilenameUtils.getExtension( dataFile );
        try {
            // Reuses TempServlet's canonical-path prefix check, so a path that resolves outside
            // the workspace directory, for example through "..", is refused before any conversion.
            if ( !TempServlet.isWithinFolder( WorkspaceUtil.getWorkspaceDirectoryAsFile(), new File( dataFile ) ) ) {

                System.out.println("StaticServlet: Could not export data, file outside the workspace: " + dataFile );

            } else if ( ext.equals("h5") ) {

                ApdmHDFtoJson.exportToJson( dataFile, aResponse.getOutputStream(), options);

            } else if ( ext.equals("csv")) {                

                ApdmCSVtoJson.exportToJson( dataFile, aResponse.getOutputStream(), options);

            } else {

                System.out.println("StaticServlet: Could not export data, unknown file extension, " + ext + ", on file: " + dataFile );

            }
        } catch (IOException ex) {
            // Covers failures of both the containment check and the export. They are only logged,
            // and the response is left as far as it got.
            LoggingUtil.logEntry( IStatus.ERROR, "com.zalrito.motionstudio", "", ex );
        }   
    }
}
