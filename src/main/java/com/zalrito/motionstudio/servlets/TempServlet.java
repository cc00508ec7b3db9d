/*
 * Serves files from the "temp" folder of the working data directory, addressed by the request's
 * path info. The requested path is joined onto that folder, then canonicalized and checked to
 * still lie inside it. A file that fails this check or does not exist gets only a console message.
 * Otherwise a MIME type is chosen from the file name and the file is streamed by the inherited
 * serveFile.
 */
package com.zalrito.motionstudio.servlets;

import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.IOException;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IPath;

/**
 * 
 * Serves files out of the temp folder of the working data directory.
 *
 */
public class TempServlet extends BaseServlet { 

    private static final long serialVersionUID = -4321590764147757250L;

    @Override
    protected void doGet( HttpServletRequest aRequest,  HttpServletResponse aResponse) throws ServletException, IOException {

        String urlPath = aRequest.getPathInfo();
        IPath workingIPath = WorkspaceUtil.getWorkingDataDirectory();
        String workingFolder = WorkspaceUtil.getFilePathFromWorkspacePath(workingIPath);
        File tempFolder = new File( workingFolder + File.separator + "temp" );
        // Path info is appended raw, so "/clips/a.mp4" maps to "<working>/temp/clips/a.mp4". Any
        // ".." in it is resolved later by the canonical check.
        String fullPath = workingFolder + File.separator + "temp" + urlPath;
        File file = new File( fullPath );

        // Containment is tested before existence, so a path escaping the folder is refused even
        // when its target exists.
        if ( !isWithinFolder( tempFolder, file ) || !file.exists() ) {           
            System.out.println("TempServlet: Could not find file at URL " + fullPath);
            return;
        }
        String mimeType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType( file );
        // Any name ending in "mp4" is forced to "video/mp4", whatever the default type map gave.
        if ( file.getName().endsWith("mp4") ) {
            mimeType = "video/mp4";
        }
        aResponse.setContentType(mimeType);
        serveFile(aResponse, file );
    }

    /**
     * Compares canonical paths, with the folder path given a trailing separator. With folder
     * "/w/temp", the file "/w/temp/a.mp4" passes. "/w/tempX/a.mp4" fails because it lacks
     * "/w/temp/", and so does the folder itself.
     */
    static boolean isWithinFolder( File folder, File file ) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // A root folder's canonical path already ends with the separator, so it is not doubled.
        if ( !folderPath.endsWith( File.separator ) ) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith( folderPath );
    }
}
