/*
 * Seeds this thread's status store with pass, fail and skip counts and calls
 * ReportCake.createReport. It then checks that a freshly written chart image exists, decodes and
 * is 250 by 250 pixels.
 */
package co.draroren.fw.extentreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.draroren.fw.store.Store;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ReportCakeTest {

    @Test
    void writesAPieChartOfTheThreadsCounts() throws IOException {
        // Stores are per thread, so the counts are seen only by a report built on this thread.
        Store status = StoreManager.getStore("STATUS " + StoreType.LOCAL_THREAD);
        status.putValueInStore("passed", 7);
        status.putValueInStore("failed", 2);
        status.putValueInStore("skipped", 1);
        // One second of slack for coarse file timestamps, so this run's image passes the filter
        // while images from older runs do not.
        long start = System.currentTimeMillis() - 1000;

        ReportCake.createReport();

        // listFiles gives null when the directory is missing, and the next assertion turns that
        // into a clear failure.
        File[] reports = new File("target/Report-Cake").listFiles(file ->
                file.getName().matches("ReportCake-\\d{8}_\\d{6}\\.jpg") && file.lastModified() >= start);
        assertNotNull(reports);
        assertTrue(reports.length > 0);
        BufferedImage image = ImageIO.read(reports[0]);
        assertNotNull(image, "not a decodable image");
        assertEquals(250, image.getWidth());
        assertEquals(250, image.getHeight());
    }
}
