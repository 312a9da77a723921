/*
 * Runs the categorizer and extractors on sample messages: a missing-element message, the priority
 * between categories, and a null message.
 */
package co.draroren.fw.llm.contextCollection.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import co.draroren.fw.llm.contextCollection.model.FailureCategory;

import org.junit.jupiter.api.Test;

class ErrorMessageProcessorTest {
    private final ErrorMessageProcessor processor = new ErrorMessageProcessor();

    @Test
    void uiFailuresGiveCategoryAndLocator() {
        String message = "no such element: Unable to locate element: By.id: login_button]";

        assertEquals(FailureCategory.ELEMENT_NOT_FOUND, processor.categorizeFailure(message));
        // For this message, the locator is the text after "Unable to locate element: " up to the
        // closing bracket.
        assertEquals("By.id: login_button", processor.extractFailedElementLocator(message));
        assertNull(processor.extractExpectedVsActual(message));
    }

    @Test
    void theFirstMatchingCategoryWins() {
        // This message names both HTTP 500 and a timeout, and TIMEOUT is expected, so timeout
        // matching comes first.
        assertEquals(FailureCategory.TIMEOUT, processor.categorizeFailure("HTTP 500 after a timeout"));
        assertEquals(FailureCategory.VALIDATION_ERROR, processor.categorizeFailure("expected not null"));
        // A null message must give UNKNOWN and not throw.
        assertEquals(FailureCategory.UNKNOWN, processor.categorizeFailure(null));
    }
}
