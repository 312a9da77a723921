/*
 * Serializes a test context model to indented JSON and writes it as a file into the output
 * directory of the AI explanation config. Both export overloads resolve the config on every call,
 * so a runtime override set before an export changes where its file lands. The directory is
 * created first if it is absent, and the path of the written file is returned to the caller.
 */
package co.draroren.fw.llm.contextCollection.exporter;

import co.draroren.fw.llm.config.AiExplanationConfigResolver;
import co.draroren.fw.llm.contextCollection.model.TestContextModel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Writes context models as JSON into the resolved config's output directory.
 */
public class JsonExporter {
    /**
     * Instants and other java.time values are written as ISO-8601 text rather than numeric
     * timestamps, and the output is pretty-printed. The mapper is built once and reused for every
     * model.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.INDENT_OUTPUT);

    public String toJson(TestContextModel model) {
        try {
            return objectMapper.writeValueAsString(model);
        } catch (JsonProcessingException e) {
            // Serialization errors are rethrown unchecked, so toJson needs no throws clause, while
            // export still declares IOException for file errors.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file is named after the phase and a random id, so exports never overwrite each other.
     */
    public Path export(TestContextModel model) throws IOException {
        return export(model, "test-context-" + model.getTestPhase() + "-" + UUID.randomUUID() + ".json");
    }

    public Path export(TestContextModel model, String fileName) throws IOException {
        // The directory is looked up at export time, not when the exporter is built.
        Path directory = Paths.get(AiExplanationConfigResolver.getInstance().resolve().getOutputDirectory());
        // This does nothing when the directory already exists, so repeated exports into it work.
        Files.createDirectories(directory);
        Path file = directory.resolve(fileName);
        // Writes UTF-8 and replaces any existing file of the same name.
        Files.writeString(file, toJson(model));
        return file;
    }
}
