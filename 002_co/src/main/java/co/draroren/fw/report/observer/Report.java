package co.draroren.fw.report.observer;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes report entries to the test log through slf4j.
 */
@Slf4j
public class Report {

    public static void info(String message) {
        log.info(message);
    }

    /**
     * A null file, as left by a failed capture, is reported as missing.
     */
    public static void info(String message, File file) {
        log.info("{} [attachment: {}]", message, file != null ? file.getPath() : "none");
    }
}
