/*
 * Checks ReportScreenshots against a real headless Chromium. Before all tests it launches
 * chromedriver on a free port and polls its /status endpoint for up to about ten seconds. Then it
 * opens a session through DrarorenDriver with a fixed window size. Each test writes a local HTML
 * page of a chosen number of viewport heights and notes the PNGs already in the screenshot folder.
 * It then takes screenshots and checks that the new files are readable images, each logged with
 * its path.
 */
package co.draroren.fw.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.draroren.fw.selenium.drivers.DrarorenDriver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Takes screenshots of pages in headless Chromium, driven through /usr/bin/chromedriver.
 */
class ReportScreenshotsTest {
    private static final Path SCREENSHOTS = Paths.get(ReportScreenshots.SCREENSHOT_FOLDER);
    private static Process chromedriver;
    private static DrarorenDriver driver;

    @BeforeAll
    static void startBrowser() throws Exception {
        int port;
        // The socket is opened on port 0 only to learn a free port and is closed at once, so
        // chromedriver can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/chromedriver.log")).start();
        URL url = new URL("http://localhost:" + port);
        // Up to 100 polls 100 ms apart. If chromedriver never answers, the loop just ends, and
        // creating the driver below is what fails.
        for (int i = 0; i < 100 && !isUp(new URL(url, "/status")); i++) {
            Thread.sleep(100);
        }
        // The fixed 800x600 window keeps innerHeight stable, so page heights computed from it line
        // up with what the screenshot code sees.
        ChromeOptions options = new ChromeOptions()
                .setBinary("/usr/bin/chromium")
                .addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                        "--window-size=800,600", "--disable-background-networking", "--force-device-scale-factor=1.5");
        driver = new DrarorenDriver(url, options);
    }

    @AfterAll
    static void stopBrowser() {
        // driver stays null when startup failed before the session was created, but chromedriver
        // was started by then and is always destroyed.
        if (driver != null) {
            driver.quit();
        }
        chromedriver.destroy();
    }

    @Test
    void singleModeSavesAndReportsOnePng() throws IOException {
        open(1);
        Set<Path> before = screenshots();

        new ReportScreenshots(driver).screenshots("single shot");

        List<Path> taken = taken(before);
        assertEquals(1, taken.size());
        assertReported("single shot", taken);
    }

    @Test
    void multipleModeTakesAtMostTenViewportsAndScrollsBack() throws IOException {
        open(20);
        ((org.openqa.selenium.JavascriptExecutor) driver).executeScript("window.scrollTo(0, 150.5);");
        Set<Path> before = screenshots();

        new ReportScreenshots(driver, true).screenshots("long page");

        List<Path> taken = taken(before);
        // The page is 20 viewports tall, so ten files means the capture stopped at its limit
        // rather than covering the whole page.
        assertEquals(10, taken.size());
        assertReported("long page", taken);
        assertEquals(150L, ((Number) driver.executeScript("return window.scrollY")).longValue());
    }

    @Test
    void multipleModeTakesOnePngOfAPageNoTallerThanTheWindow() throws IOException {
        // Half a viewport: the page fits in the window, so even multiple mode should take a single
        // shot.
        open(0.5);
        Set<Path> before = screenshots();

        new ReportScreenshots(driver, true).screenshots("short page");

        assertEquals(1, taken(before).size());
    }

    /** Opens a page of the given number of viewports' height. */
    private static void open(double viewports) throws IOException {
        // The height is in CSS pixels; for example, 20 viewports at an innerHeight of 500 gives a
        // 10000px div, and margin 0 makes the page exactly that tall.
        long viewport = ((Number) driver.executeScript("return window.innerHeight")).longValue();
        // The name uses the double as written, such as page-20.0.html or page-0.5.html, so each
        // height gets its own file.
        Path page = Paths.get("target/pages/page-" + viewports + ".html").toAbsolutePath();
        Files.createDirectories(page.getParent());
        Files.writeString(page, "<html><body style=\"margin:0\"><div style=\"height:" + (long) (viewports * viewport)
                + "px;background:linear-gradient(#fff,#09c)\">page</div></body></html>");
        driver.get(page.toUri().toString());
    }

    private static Set<Path> screenshots() throws IOException {
        // A folder that does not exist yet counts as empty, so the first test still sees its shots
        // as new.
        if (!Files.exists(SCREENSHOTS)) {
            return new HashSet<>();
        }
        try (Stream<Path> files = Files.list(SCREENSHOTS)) {
            return files.collect(Collectors.toSet());
        }
    }

    /** The new screenshots, each checked to be a readable PNG. */
    private static List<Path> taken(Set<Path> before) throws IOException {
        // New shots are those listed now but not before, which relies on each screenshot getting a
        // new file name.
        List<Path> taken = screenshots().stream().filter(path -> !before.contains(path)).collect(Collectors.toList());
        for (Path path : taken) {
            assertTrue(path.toString().endsWith(".png"));
            assertNotNull(ImageIO.read(path.toFile()), path + " is not an image");
        }
        return taken;
    }

    private static void assertReported(String message, List<Path> taken) throws IOException {
        String log = Files.readString(Paths.get("target/logs/logs-info.log"));
        for (Path path : taken) {
            // Each file must appear in the info log as the message followed by " [attachment:
            // <path>]".
            assertTrue(log.contains(message + " [attachment: " + path + "]"), path + " was not reported");
        }
    }

    private static boolean isUp(URL status) {
        try {
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
