/*
 * Parses registerDevice and registerDeviceByFirebase replies. The registerDevice element supplies
 * the uid and, through CorporateClientSettings.parseSettings, the user's settings.
 */
package app.server;

import org.w3c.dom.Element;

import app.core.CorporateClientSettings;
import app.util.XmlUtils;

public class RegisterDeviceResponse extends ServerResponse {
    public CorporateClientSettings user;
    public String uid;

    @Override
    void parseBody(Element body) throws Exception {
        Element e = XmlUtils.getElement(body, "registerDevice");
        uid = XmlUtils.getString(e, "uid");
        user = CorporateClientSettings.parseSettings(e);
    }
}
