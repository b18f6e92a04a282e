/*
 * Checks the upload page the servlet serves, how unknown paths are answered, and where the servlet
 * may be added. The second test relies on the stub BComponent.add calling the child's
 * isParentLegal before adding. It expects the servlet to refuse a plain component named WebService
 * and a BWebService under another name.
 */
package com.belvanor.service;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import javax.baja.sys.BComponent;
import javax.baja.web.BWebService;
import org.junit.jupiter.api.Test;

class UploadPageTest extends StationTestBase {

    @Test
    void uploadPageGivesTheFormWithNoCacheHeadersAndOtherPagesAre404() throws Exception {
        HttpResponse<String> page = get("/smupgrade/upgrade.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("action=\"/smupgrade/postgui.html\""));
        assertTrue(page.body().contains("name=\"upgradefile\""));
        assertFalse(page.body().contains("Upgrade in progress"));
        // The test expects headers that stop browsers caching the form.
        assertEquals("no-cache", page.headers().firstValue("Cache-Control").orElse(null));
        assertEquals("No-Cache", page.headers().firstValue("Pragma").orElse(null));
        assertTrue(page.headers().firstValue("Expires").isPresent());

        assertEquals(404, get("/smupgrade/unknown.html").statusCode());
        // A path outside /smupgrade/ matches no servlet, so the stub web service answers 404
        // itself.
        assertEquals(404, get("/other/upgrade.html").statusCode());
    }

    @Test
    void onceRunningTheServletIsOnlyPlacedUnderTheWebService() {
        // BStation.boot adds the servlet as the web service's only child, so index 0 finds it.
        BSMUpgradeServlet servlet = (BSMUpgradeServlet) web.getChildren().get(0);
        assertTrue(servlet.isRunning());
        assertTrue(servlet.isParentLegal(web));

        BComponent plain = new BComponent();
        // add sets the child's name, so each candidate parent is first added under a throwaway
        // root to get the name being tested.
        new BComponent().add("WebService", plain);
        assertThrows(IllegalArgumentException.class, () -> plain.add("servlet", servlet));

        BWebService otherName = new BWebService();
        new BComponent().add("OtherService", otherName);
        assertThrows(IllegalArgumentException.class, () -> otherName.add("servlet", servlet));
    }
}
