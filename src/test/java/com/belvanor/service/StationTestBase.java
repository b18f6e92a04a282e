/*
 * Boots one station per test class and gives the tests HTTP helpers against it. startStation runs
 * once before a class's tests and makes fresh temp folders for the Baja and station homes. It puts
 * those folders and port 0 into the system properties that Sys and BWebService read, then boots.
 * uri, get and post depend on the port the web service reports, so they work only after boot. zip
 * builds the archive bytes that post uploads.
 */
package com.belvanor.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.baja.sys.BStation;
import javax.baja.web.BWebService;
import org.junit.jupiter.api.BeforeAll;

/** Starts the station stand-in on a free port with its own homes, and talks to it over HTTP. */
abstract class StationTestBase {
    /**
     * Static, so all tests of one class share these homes and any files a test leaves in them.
     */
    static File bajaHome, stationHome;
    static BWebService web;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void startStation() throws Exception {
        bajaHome = Files.createTempDirectory("baja").toFile();
        stationHome = Files.createTempDirectory("station").toFile();
        // Must be set before boot, since BStation.boot creates the modules, gui and ws folders
        // under these homes through Sys.
        System.setProperty("baja.home", bajaHome.getPath());
        System.setProperty("station.home", stationHome.getPath());
        // Port 0 lets the server take a free port; getPort reads the one chosen after start.
        System.setProperty("web.port", "0");
        web = BStation.boot();
    }

    static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + web.getPort() + path);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the upload form as a browser does; an empty fileName is a post with no file chosen. */
    static String post(String fileName, byte[] content) throws Exception {
        // The boundary must not occur in the fields or the file bytes, or the body would be split
        // there.
        String b = "----upgradeboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts, the text field upgradefilename and the file part upgradefile, both carrying
        // fileName. With an empty name HxOp.getFile returns null, as when a browser posts with no
        // file picked.
        body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"upgradefilename\"\r\n\r\n"
                + fileName + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"upgradefile\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        // The closing delimiter is the boundary followed by two dashes.
        body.writeBytes(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri("/smupgrade/postgui.html"))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any other status, such as a 404 or the 500 from a servlet exception, fails the test here
        // instead of returning a body to check.
        if (response.statusCode() != 200) throw new AssertionError("HTTP " + response.statusCode());
        return response.body();
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are taken only after
        // the try ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs, entry name then content; an odd count throws
            // ArrayIndexOutOfBoundsException at the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
