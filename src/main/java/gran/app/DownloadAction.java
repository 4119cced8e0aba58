/*
 * Streams a stored upload to the client: caching is switched off, the AppClass kept in the HTTP
 * session is fetched or created, and when it has no session context a logon is tried with the
 * GRANPM-LGN and GRANPM-PWD cookies, redirecting to the login page on any failure. The ID
 * parameter is then checked against the ACL and also names the upload subfolder, and the whole
 * file is read into memory and written with a MIME type and disposition chosen by the servlet
 * context. POST requests go through the same path.
 */
package gran.app;

import gran.exception.GranException;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.RequestWrapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used to download attachments from the specified folder
 */

public class DownloadAction extends HttpServlet {

    /**
     * Sends the requested attachment to the client, logging in from cookies if needed
     * @param request  the Servlet request
     * @param response  the Servlet response
     * @throws javax.servlet.ServletException  Throws a ServletException if an operation has failed
     * @throws java.io.IOException  an IO Exception
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only GranException is converted here; IOException from reading the file or writing the
        // response leaves the method as declared.
        try {
            String contextPath = request.getContextPath();
            Logger log = new Logger("JSP");

            //Disable caching
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);

            // The AppClass stored under "App" carries the application session id between requests;
            // a newly created one has no session id yet.
            AppClass app = (AppClass) request.getSession().getAttribute("App");
            if (app == null) {
                log.debug("app == null, initialize");
                app = new AppClass();
                request.getSession().setAttribute("App", app);
            }
            if (app.getSessionContext() == null) {
                log.debug("loggedUser = null, try to login");
                String login = null;
                String password = null;
                // getCookies returns null when the request has no cookies; if a cookie name
                // repeats, the last value read wins.
                if (request.getCookies() != null) {
                    List cooks = Arrays.asList(request.getCookies());
                    ListIterator it = cooks.listIterator();
                    while (it.hasNext()) {
                        Cookie c = (Cookie) it.next();

                        if (c.getName().equals("GRANPM-LGN"))
                            login = c.getValue();
                        if (c.getName().equals("GRANPM-PWD"))
                            password = c.getValue();
                    }
                }
                try {
                    // Missing or empty values are thrown so they share the redirect path with a
                    // failed logon, since every exception in this block is caught.
                    if (login == null || password == null || login.length() == 0 || password.length() == 0)
                        throw new GranException("login or password is null");
                    app.logon(login, password);
                } catch (Exception e) {
                    log.debug("invalid cookies, redirect to Login.jsp");
                    // last_path holds the full request URL plus any query string, URL-encoded, so
                    // the login page can send the user back here.
                    response.sendRedirect(contextPath + "/jsp/login/Login.jsp?last_path=" + URLEncoder.encode(request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : "")));
                    return;
                }
            }

            RequestWrapper req = new RequestWrapper(request, Config.getInstance().getEncoding());
            // The ACL check comes before any file access; when it is false nothing is written and
            // the response has no body.
            boolean allowedByACL = app.getSessionContext().allowedByACL(req.getParameter("ID"));

            log.debug("DownloadAction.jsp");

            if (allowedByACL) {
                String fileName = BaseWrapper.decodeString(req.getParameter("DFILENAME"));
                // keep only the last path part so the file stays inside the task's upload folder
                if (fileName != null)
                    fileName = new File(fileName).getName();
                // With ID=42 and a decoded name of "a/b.txt", the file read is uploadDir/42/b.txt.
                File f = new File(Config.getInstance().getUploadDir() + "/" + req.getParameter("ID") + "/" + fileName);
                FileInputStream fis = new FileInputStream(f);

                log.debug("file found");
                // The buffer is sized from the file length cast to int, and readFully fills it
                // completely or throws.
                byte[] bytes = new byte[(int) f.length()];
                new DataInputStream(fis).readFully(bytes);
                fis.close();

                // The undecoded request parameter is the name placed in the response headers.
                String fn = request.getParameter("DFILENAME");
                log.debug("Filename=" + fn);
                String MIME = getServletContext().getMimeType(Config.getInstance().getUploadDir() + "/" + req.getParameter("ID") + "/" + req.getParameter("DFILENAME"));
                log.debug("mime=" + MIME);
                // application/octet-stream is used when the servlet context has no MIME mapping
                // for the name.
                response.setContentType((MIME != null ? MIME : "application/octet-stream") + ";name=\"" + fn + "\"");
                response.setContentLength(bytes.length);
                log.debug("Length=" + bytes.length);

                // An unknown type gets an attachment disposition so the browser saves the file; a
                // known type omits it so the browser may display it.
                if (MIME == null)
                    response.setHeader("Content-disposition", "attachment; filename=\"" + fn + "\"");
                else
                    response.setHeader("Content-disposition", "filename=\"" + fn + "\"");


                ServletOutputStream ouputStream = response.getOutputStream();
                ouputStream.write(bytes, 0, bytes.length);
                ouputStream.flush();
                ouputStream.close();
            }

        } catch (GranException e) {
            // Failures from getSessionContext or allowedByACL reach the container as
            // ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * @param request the Servlet request
     * @param response the Servlet response
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST takes exactly the same path as GET.
        doGet(request, response);
    }

}
