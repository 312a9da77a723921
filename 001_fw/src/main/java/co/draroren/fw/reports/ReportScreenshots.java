package co.draroren.fw.reports;

import co.draroren.fw.report.observer.Report;
import co.draroren.fw.screenshots.TakeScreenshot;
import co.draroren.fw.selenium.drivers.DrarorenDriver;

/**
 * Takes screenshots of the driver's current page and attaches them to the report,
 * either as a single screenshot or as a series of screenshots while scrolling the page.
 */
public class ReportScreenshots {

    /**
     * Relative to the working directory and shared by every instance; the folder is created on the
     * first screenshot if absent.
     */
    static String SCREENSHOT_FOLDER = "target/screenshots/";

    private DrarorenDriver driver;

    private boolean isMultipleScreenShots = false;

    public ReportScreenshots(DrarorenDriver driver) {
        this.driver = driver;
    }

    public ReportScreenshots(DrarorenDriver driver, boolean isMultipleScreenShots) {
        this.driver = driver;
        this.isMultipleScreenShots = isMultipleScreenShots;
    }


    /**
     * Multiple mode attaches one screenshot per scrolled viewport; otherwise one screenshot is
     * attached, which is null if capturing failed.
     */
    public void screenshots(String msg) {
        if(isMultipleScreenShots) {
            TakeScreenshot.takeMultipleScreenShotsAndAttachToReport(driver, msg, SCREENSHOT_FOLDER);
        } else {
            Report.info(msg, TakeScreenshot.takeScreenshotAndAttachedToReport(driver,SCREENSHOT_FOLDER));
        }

    }

    public void setDriver(DrarorenDriver driver) {
        this.driver =driver;
    }
}
