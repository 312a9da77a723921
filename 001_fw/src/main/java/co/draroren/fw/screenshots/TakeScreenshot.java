package co.draroren.fw.screenshots;

import co.draroren.fw.report.observer.Report;
import co.draroren.fw.selenium.drivers.DrarorenDriver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.support.ui.WebDriverWait;

public class TakeScreenshot {

    /**
     * Returns the PNG moved into the folder, or null after logging the error to the report if any
     * step throws.
     */
    public static File takeScreenshotAndAttachedToReport(DrarorenDriver driver, String screenshotFolder) {
        try {
            File screenshot = driver.getScreenshotAs(OutputType.FILE);
            File dir = new File(screenshotFolder);
            LocalDateTime now = LocalDateTime.now();
            if (!dir.exists()) {
                Files.createDirectories(dir.toPath());
            }
            DateTimeFormatter fileNameFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
            // Millisecond precision keeps consecutive captures from sharing a name.
            String fileName = String.format("%s_%s.png", "softAssert_screenshots", fileNameFormatter.format(now));
            File file = new File(dir, fileName);
            // Commons IO moveFile refuses an existing destination, so a file with the same name is
            // removed first.
            FileUtils.deleteQuietly(file);
            FileUtils.moveFile(screenshot, file);
            return file;
        } catch (Exception e) {
            Report.info("Failed to take a screenshot: " + e.getMessage());
        }
        return null;
    }


    /**
     * Scrolls by whole viewports: a 2500 px page with an 800 px viewport gives shots at 0, 800,
     * 1600 and 2400.
     */
    public static void takeMultipleScreenShotsAndAttachToReport(DrarorenDriver driver, String msg,String screenshotFolder) {

        JavascriptExecutor js = driver;
        // Get the page height and the window height
        long pageHeight = (long) js.executeScript("return document.body.scrollHeight");
        long viewportHeight = (long) js.executeScript("return window.innerHeight");

        // If the page height is not larger than the window height, take a single screenshot
        if (pageHeight <= viewportHeight) {
            Report.info(msg,takeScreenshotAndAttachedToReport(driver,screenshotFolder));
            return;
        }

        // Scroll through the page and take screenshots
        long scrollPosition = 0;
        int currentScroll = 0;
        // Caps the series at ten screenshots, so longer pages are only partly captured.
        int maxScroll = 10;

        // Capture the original scroll position
        long originalScrollPosition = ((Number) js.executeScript("return window.scrollY")).longValue();

        // A WebDriverWait instance for waiting for the scroll to finish
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));

        // The original scroll position is restored after the loop.
        while (scrollPosition < pageHeight && currentScroll < maxScroll) {

            // Take a screenshot
            Report.info(msg,takeScreenshotAndAttachedToReport(driver,screenshotFolder));

            // Scroll to the next portion of the page
            scrollPosition += viewportHeight;
            js.executeScript("window.scrollTo(0," + scrollPosition + ");");
            currentScroll++;

            // Wait for the scroll to finish; the last one stops at the bottom of the page
            long finalScrollPosition = Math.min(scrollPosition, pageHeight - viewportHeight);
            wait.until(d -> Math.round(((Number) js.executeScript("return window.scrollY;")).doubleValue()) >= finalScrollPosition);

        }

        // Scroll back to the original position
        js.executeScript("window.scrollTo(0," + originalScrollPosition + ");");
    }
}
