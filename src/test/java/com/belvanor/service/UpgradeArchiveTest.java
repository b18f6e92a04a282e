/*
 * Posts upgrade zips to the upload form and checks both the answer page and the files left behind.
 * archive builds a well-formed upgrade whose version.conf checksum is derived from the entry
 * contents, plus an offset that breaks it on purpose. The good case expects the gui replaced,
 * firmware in ws and the module in the Baja home. The bad and malformed cases expect nothing
 * installed. Both tests share one station home, since the base boots once per class.
 */
package com.belvanor.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class UpgradeArchiveTest extends StationTestBase {

    /** An upgrade archive; its version.conf holds the right CHECKSUM plus the given error. */
    static byte[] archive(int checksumError) throws Exception {
        String[] entries = {"images/sunshine.png", "png", "index.html", "<html>new</html>",
                "segmentManager.jar", "module", "lmbc.bin", "firmware", "lmbc.ver", "2.1"};
        int n = 0;
        // Odd indexes are the contents: 3+16+6+8+3 = 36 characters, all ASCII, so 36 bytes.
        for (int i = 1; i < entries.length; i += 2) n += entries[i].length();
        String[] all = Arrays.copyOf(entries, entries.length + 2);
        all[entries.length] = "version.conf";
        // With n = 36 this gives 36*7 + 36%345 = 252 + 36 = 288, so archive(0) writes CHECKSUM=288
        // and archive(1) writes 289. version.conf itself is not counted.
        all[entries.length + 1] = "MVER=1.0.1\nCHECKSUM=" + (n * 7 + n % 345 + checksumError) + "\n";
        return zip(all);
    }

    @Test
    void goodArchiveInstallsGuiFirmwareAndModule() throws Exception {
        // A leftover page the test expects removed once the new gui is installed.
        Files.writeString(new File(stationHome, "gui/old.html").toPath(), "old");

        String answer = post("good.zip", archive(0));
        assertTrue(answer.contains("New Gui Installed"));
        assertTrue(answer.contains("Firmware for LMBC installed"));
        assertTrue(answer.contains("New SegmentManager module installed"));

        assertEquals("<html>new</html>", Files.readString(new File(stationHome, "gui/index.html").toPath()));
        assertFalse(new File(stationHome, "gui/old.html").exists());
        assertEquals("firmware", Files.readString(new File(stationHome, "ws/lmbc.bin").toPath()));
        assertEquals("2.1", Files.readString(new File(stationHome, "ws/lmbc.ver").toPath()));
        assertEquals("module", Files.readString(new File(bajaHome, "modules/segmentManager.jar").toPath()));
        // Neither a goi folder nor the uploaded zip may remain in the station home.
        assertFalse(new File(stationHome, "goi").exists());
        assertFalse(new File(stationHome, "good.zip").exists());
    }

    @Test
    void wrongChecksumIsAnInvalidArchive() throws Exception {
        Files.writeString(new File(stationHome, "gui/kept.html").toPath(), "kept");

        assertTrue(post("bad.zip", archive(1)).contains("Invalid upgrade archive"));
        // A rejected archive must leave the existing gui untouched.
        assertTrue(new File(stationHome, "gui/kept.html").exists());
        assertFalse(new File(stationHome, "gui/index.html").exists());
        assertFalse(new File(bajaHome, "modules/segmentManager.jar").exists());
        assertFalse(new File(stationHome, "bad.zip").exists());
    }

    @Test
    void archivesThatCannotBeUnzipped() throws Exception {
        // No images/sunshine.png entry, which the test expects to make unzipping fail.
        assertTrue(post("nosun.zip", zip("index.html", "x")).contains("Unable to unzip"));

        // The ../x entry resolves above the folder it is unpacked into; the test expects the
        // archive refused and no x written into the station home.
        assertTrue(post("climb.zip", zip("../x", "out", "images/sunshine.png", "png"))
                .contains("Unable to unzip"));
        assertFalse(new File(stationHome, "x").exists());

        // An empty file name makes HxOp.getFile return null, and the expected answer is the same
        // unzip failure.
        assertTrue(post("", new byte[0]).contains("Unable to unzip"));
    }
}
