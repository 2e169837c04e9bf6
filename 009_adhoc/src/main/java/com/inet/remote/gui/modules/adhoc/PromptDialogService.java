/*
 * Echo2 service that receives prompt values posted by the client. Request parameters whose names
 * start with "prompt" are collected into a Properties object, stored in the session as
 * "promptProperties", and the preview render state is advanced to promptsSet. If no such
 * parameters arrive, it instead writes the prompts page held in the session under "ahPromptsPage",
 * encoded as UTF-8.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

public class PromptDialogService implements Service{

    /**
     * The One-and-Only instance of this Service.
     */
    public static final PromptDialogService instance = new PromptDialogService();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        // Identifier under which requests are addressed to this service.
        return "adhoc.promptdialog";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVersion() {
        return 0;
    }

    @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save" ) 
    @Override
    public void service(Connection conn) throws IOException {
        HttpServletRequest httpRequest = conn.getRequest();
        HttpSession httpSession = conn.getUserInstance().getSession();
        if (BaseUtils.isInfo()) {
            BaseUtils.info("PromptDialogService called...");
        }
        Properties attributes = new Properties();
        Enumeration<?> paramNames = httpRequest.getParameterNames();
        while (paramNames.hasMoreElements()) {
            Object elem = paramNames.nextElement();
            if (elem instanceof String) {
                String value = httpRequest.getParameter(elem.toString());
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Recieved Prompt-Service Value: " + elem + "=" + value);
                }
                // Only prompt parameters are kept: "prompt0=5" is stored, while any other name is
                // only logged.
                if (elem.toString().startsWith("prompt")) {
                    attributes.put(elem, value);
                }
            } else if (BaseUtils.isInfo()) {
                BaseUtils.info("Recieved Prompt-Service Value: " + elem);
            }
        }
        // An empty set means the request carried no prompt values, so it is treated as a request
        // for the prompts page.
        if (attributes.size() > 0) {
            httpSession.setAttribute("promptProperties", attributes);
            // The properties are stored first, so code reacting to promptsSet can already read
            // them from the session.
            AdHocPreviewService.setRenderState(httpSession, AdHocPreviewService.RenderState.promptsSet);
        } else {
            Object prompts = httpSession.getAttribute("ahPromptsPage");
            // If no page was stored, or it is not a String, nothing is written and the response
            // stays empty.
            if (prompts instanceof String) {
                byte[] output = ((String)prompts).getBytes(StandardCharsets.UTF_8);
                conn.getOutputStream().write(output);
            }
        }
    }

}
