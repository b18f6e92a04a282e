/*
 * Checks the reboot flow over HTTP against a booted station. The first reboot request must reach
 * the platform service exactly once. After that, a second reboot request, the upload page and an
 * upload post must each get the in-progress or rejected answer.
 */
package com.belvanor.service;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.BSystemPlatformService;
import java.io.File;
import javax.baja.naming.BOrd;
import org.junit.jupiter.api.Test;

class RebootTest extends StationTestBase {

    @Test
    void rebootAsksThePlatformOnceThenLocksOutRebootsAndUploads() throws Exception {
        // The stub platform service counts reboot calls instead of rebooting, so this count shows
        // how many requests reached it.
        BSystemPlatformService platform =
                (BSystemPlatformService) BOrd.make("service:platform:SystemPlatformService").get();

        assertTrue(get("/smupgrade/reboot-request.html").body().contains("Wait for system to reboot"));
        assertEquals(1, platform.getRebootRequests());

        assertTrue(get("/smupgrade/reboot-request.html").body().contains("Upgrade in progress"));
        // Still 1: a repeated request must not call reboot again.
        assertEquals(1, platform.getRebootRequests());
        assertTrue(get("/smupgrade/upgrade.html").body().contains("Upgrade in progress"));

        assertTrue(post("locked.zip", zip("images/sunshine.png", "png")).contains("Post Rejected"));
        // HxOp.getFile copies an upload into the station home, so a missing file shows the
        // rejected upload was not kept there.
        assertFalse(new File(stationHome, "locked.zip").exists());
    }
}
