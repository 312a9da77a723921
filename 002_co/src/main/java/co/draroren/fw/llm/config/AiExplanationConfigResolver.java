/*
 * Builds the effective AI explanation config on demand from a properties file, environment
 * variables and an optional runtime override held on a shared instance. resolve() builds one
 * config from each of the first two sources, folds them through merge in low-to-high order, then
 * folds the override on top, rebuilding everything on each call. Text and provider values go by
 * first non-blank or non-null, numbers by range checks, and flags by OR except collectOnFailure,
 * which uses AND. isEnabled reads its own flag separately and ignores the override.
 */
package co.draroren.fw.llm.config;

import co.draroren.fw.utils.Property;

import java.util.Locale;

import lombok.Setter;

/**
 * Resolves the effective {@link AiExplanationConfig} by merging three layers in priority order:
 * <ol>
 *   <li><b>Properties file</b> ({@code ai-config.properties}) — lowest priority</li>
 *   <li><b>Environment variables</b> ({@code LLM_*}) — medium priority</li>
 *   <li><b>Runtime override</b> — highest priority</li>
 * </ol>
 * Resolution is <em>not</em> cached: each call to {@link #resolve()} queries the properties and
 * environment variables again and merges the current runtime override on top.
 *
 * <p>The resolver is exposed as a single shared instance ({@link #getInstance()}).
 */
public class AiExplanationConfigResolver {

    /**
     * Created when the class initializes; getInstance always returns this object, so every caller
     * of getInstance shares the same runtime override.
     */
    private static final AiExplanationConfigResolver INSTANCE = new AiExplanationConfigResolver();

    /**
     * Single source for every llm.* and context.* property lookup in this class; readProperty is
     * its only reader.
     */
    private static final Property LLM_PROPERTIES = new Property("ai-config.properties");

    /**
     * Volatile so an override set on one thread is seen by resolve() on another; null means the
     * top layer is skipped. Lombok generates setRuntimeOverride, which withRuntimeOverride calls.
     */
    @Setter
    private volatile AiExplanationConfig runtimeOverride;

    /** The single shared resolver instance. */
    public static AiExplanationConfigResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Fluent helper for overriding the runtime layer of this resolver instance.
     */
    public AiExplanationConfigResolver withRuntimeOverride(AiExplanationConfig override) {
        // Mutates this instance rather than returning a new one, so on the shared instance the
        // override applies to every later resolve() call until cleared.
        setRuntimeOverride(override);
        return this;
    }

    /** Clears any values contributed by {@link #setRuntimeOverride(AiExplanationConfig)}. */
    public void clearRuntimeOverride() {
        // After this, resolve() returns only the merge of the properties and environment layers.
        this.runtimeOverride = null;
    }

    /**
     * Resolves the effective config by reading the {@code ai-config.properties} values and the
     * environment variables on every call. Not cached.
     *
     * @return the resolved config; never {@code null} (fields that are absent from every layer
     *         are left at their builder defaults)
     */
    public AiExplanationConfig resolve() {
        // Reading order here does not decide priority; the argument order passed to merge below
        // does.
        AiExplanationConfig fromProperties = fromProperties();
        AiExplanationConfig fromEnv = fromEnvironment();

        AiExplanationConfig merged = merge(fromProperties, fromEnv);
        // A null override makes merge return the already merged layer unchanged.
        return merge(merged, runtimeOverride);
    }

    /**
     * Resolves the effective enabled flag from env vars and properties (runtime override excluded).
     * Environment variable {@code LLM_ENABLED} takes precedence over the {@code ai-config.properties} value.
     */
    public boolean isEnabled() {
        // Neither fromProperties nor fromEnvironment reads this flag, so it is read here directly.
        // Boolean.TRUE.equals turns the absent case into false; for example LLM_ENABLED=false wins
        // over llm.enabled=true.
        return Boolean.TRUE.equals(firstNonNull(
                readBooleanEnv("LLM_ENABLED"),
                readBooleanProperty("llm.enabled")));
    }

    private AiExplanationConfig fromProperties() {
        // Text fields are passed through even when null, so an absent key leaves null for merge to
        // skip. baseUrl has no property or environment source, so only the runtime override can
        // supply it.
        AiExplanationConfig.AiExplanationConfigBuilder builder = AiExplanationConfig.builder()
                .provider(parseProvider(readProperty("llm.provider")))
                .model(readProperty("llm.model"))
                .apiKey(readProperty("llm.openai.api-key"))
                .region(readProperty("llm.bedrock.region"))
                .responseLanguage(readProperty("llm.response.language"))
                .responseRole(readProperty("llm.response.role"));

        // Scalar fields are set only when a value parses, so an absent or malformed entry such as
        // llm.timeout-ms=5s keeps the builder default, which merge then judges by its own range
        // rule.
        Long timeoutMs = readLongProperty("llm.timeout-ms");
        if (timeoutMs != null) {
            builder.timeoutMs(timeoutMs);
        }
        Integer maxRetries = readIntegerProperty("llm.max-retries");
        if (maxRetries != null) {
            builder.maxRetries(maxRetries);
        }
        // Any text other than a case-insensitive true parses as false, so a value like yes yields
        // false rather than being ignored.
        Boolean collectBefore = readBooleanProperty("context.collect.before");
        if (collectBefore != null) {
            builder.collectBefore(collectBefore);
        }
        Boolean collectOnSuccess = readBooleanProperty("context.collect.on.success");
        if (collectOnSuccess != null) {
            builder.collectOnSuccess(collectOnSuccess);
        }
        Boolean collectOnFailure = readBooleanProperty("context.collect.on.failure");
        if (collectOnFailure != null) {
            builder.collectOnFailure(collectOnFailure);
        }
        Boolean collectOnSkip = readBooleanProperty("context.collect.on.skip");
        if (collectOnSkip != null) {
            builder.collectOnSkip(collectOnSkip);
        }
        Boolean exportBefore = readBooleanProperty("context.export.before");
        if (exportBefore != null) {
            builder.exportBefore(exportBefore);
        }
        String outputDirectory = readProperty("context.output.directory");
        if (outputDirectory != null) {
            builder.outputDirectory(outputDirectory);
        }
        return builder.build();
    }

    private AiExplanationConfig fromEnvironment() {
        // Mirrors fromProperties with environment names; the API key and region come from
        // OPENAI_API_KEY and AWS_REGION rather than LLM_-prefixed names.
        AiExplanationConfig.AiExplanationConfigBuilder builder = AiExplanationConfig.builder()
                .provider(parseProvider(readEnv("LLM_PROVIDER")))
                .model(readEnv("LLM_MODEL"))
                .apiKey(readEnv("OPENAI_API_KEY"))
                .region(readEnv("AWS_REGION"))
                .responseLanguage(readEnv("LLM_RESPONSE_LANGUAGE"))
                .responseRole(readEnv("LLM_RESPONSE_ROLE"));

        Long timeoutMs = readLongEnv("LLM_TIMEOUT_MS");
        if (timeoutMs != null) {
            builder.timeoutMs(timeoutMs);
        }
        Integer maxRetries = readIntegerEnv("LLM_MAX_RETRIES");
        if (maxRetries != null) {
            builder.maxRetries(maxRetries);
        }
        Boolean collectBefore = readBooleanEnv("AI_CONTEXT_COLLECT_BEFORE");
        if (collectBefore != null) {
            builder.collectBefore(collectBefore);
        }
        Boolean collectOnSuccess = readBooleanEnv("AI_CONTEXT_COLLECT_ON_SUCCESS");
        if (collectOnSuccess != null) {
            builder.collectOnSuccess(collectOnSuccess);
        }
        // Because collectOnFailure is merged with AND, false here turns failure collection off
        // even when the properties file and the override say true.
        Boolean collectOnFailure = readBooleanEnv("AI_CONTEXT_COLLECT_ON_FAILURE");
        if (collectOnFailure != null) {
            builder.collectOnFailure(collectOnFailure);
        }
        Boolean collectOnSkip = readBooleanEnv("AI_CONTEXT_COLLECT_ON_SKIP");
        if (collectOnSkip != null) {
            builder.collectOnSkip(collectOnSkip);
        }
        Boolean exportBefore = readBooleanEnv("AI_CONTEXT_EXPORT_BEFORE");
        if (exportBefore != null) {
            builder.exportBefore(exportBefore);
        }
        String outputDirectory = readEnv("AI_CONTEXT_OUTPUT_DIRECTORY");
        if (outputDirectory != null) {
            builder.outputDirectory(outputDirectory);
        }
        return builder.build();
    }

    /**
     * Merges two config layers, with {@code highPriority} winning over {@code lowPriority} field-by-field.
     * Boolean flags are merged with OR so that any layer may enable a trigger, except {@code collectOnFailure},
     * which is merged with AND so that any layer may disable it.
     */
    private AiExplanationConfig merge(AiExplanationConfig lowPriority, AiExplanationConfig highPriority) {
        // A null layer is returned as is; in resolve() only the runtime override can be null.
        if (lowPriority == null) {
            return highPriority;
        }
        if (highPriority == null) {
            return lowPriority;
        }

        // A higher layer cannot turn a flag off except collectOnFailure: with collectBefore=true
        // in the properties file, an override with false still yields true. timeoutMs from the
        // higher layer counts only when positive, so 0 falls back to the lower value, while
        // maxRetries counts from 0 upward, so an explicit 0 replaces a lower layer's 3. Blank text
        // in the higher layer also falls back.
        return AiExplanationConfig.builder()
                .provider(firstNonNull(highPriority.getProvider(), lowPriority.getProvider()))
                .model(firstNonBlank(highPriority.getModel(), lowPriority.getModel()))
                .apiKey(firstNonBlank(highPriority.getApiKey(), lowPriority.getApiKey()))
                .region(firstNonBlank(highPriority.getRegion(), lowPriority.getRegion()))
                .baseUrl(firstNonBlank(highPriority.getBaseUrl(), lowPriority.getBaseUrl()))
                .responseLanguage(firstNonBlank(highPriority.getResponseLanguage(), lowPriority.getResponseLanguage()))
                .responseRole(firstNonBlank(highPriority.getResponseRole(), lowPriority.getResponseRole()))
                .timeoutMs(highPriority.getTimeoutMs() > 0 ? highPriority.getTimeoutMs() : lowPriority.getTimeoutMs())
                .maxRetries(highPriority.getMaxRetries() >= 0 ? highPriority.getMaxRetries() : lowPriority.getMaxRetries())
                .collectBefore(highPriority.isCollectBefore() || lowPriority.isCollectBefore())
                .collectOnSuccess(highPriority.isCollectOnSuccess() || lowPriority.isCollectOnSuccess())
                .collectOnFailure(highPriority.isCollectOnFailure() && lowPriority.isCollectOnFailure())
                .collectOnSkip(highPriority.isCollectOnSkip() || lowPriority.isCollectOnSkip())
                .exportBefore(highPriority.isExportBefore() || lowPriority.isExportBefore())
                .outputDirectory(firstNonBlank(highPriority.getOutputDirectory(), lowPriority.getOutputDirectory()))
                .build();
    }

    /**
     * Blank or unknown names resolve to null instead of failing, so a typo such as
     * LLM_PROVIDER=openia silently lets the lower layer's provider apply.
     */
    private static Provider parseProvider(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so "openai" maps
            // to OPENAI on every JVM.
            return Provider.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static String readProperty(String key) {
        String value = LLM_PROPERTIES.getProperty(key);
        // Whitespace-only values count as absent and returned values are trimmed, so " 30 " parses
        // as 30 in the numeric readers.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static Boolean readBooleanProperty(String key) {
        String value = readProperty(key);
        return value == null ? null : Boolean.parseBoolean(value);
    }

    private static Integer readIntegerProperty(String key) {
        String value = readProperty(key);
        if (value == null) {
            return null;
        }
        try {
            // Out-of-range numbers also throw NumberFormatException and are treated as absent.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Long readLongProperty(String key) {
        String value = readProperty(key);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String readEnv(String key) {
        String value = System.getenv(key);
        // Same blank-to-null and trimming rule as readProperty, so an exported but empty variable
        // does not mask the properties file.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static Boolean readBooleanEnv(String key) {
        String value = readEnv(key);
        return value == null ? null : Boolean.parseBoolean(value);
    }

    private static Integer readIntegerEnv(String key) {
        String value = readEnv(key);
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Long readLongEnv(String key) {
        String value = readEnv(key);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static <T> T firstNonNull(T preferred, T fallback) {
        return preferred != null ? preferred : fallback;
    }

    private static String firstNonBlank(String preferred, String fallback) {
        // A blank preferred value falls back even when the fallback is also blank or null; a
        // non-blank preferred value is returned untrimmed.
        return (preferred != null && !preferred.trim().isEmpty()) ? preferred : fallback;
    }
}
