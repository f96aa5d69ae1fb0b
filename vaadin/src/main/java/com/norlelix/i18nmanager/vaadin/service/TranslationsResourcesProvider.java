/*
 * Collects every messages_<locale>.properties file that a class loader can see, first under the
 * vaadin-i18n/ folder and then at the classpath root, and returns each one as a separate
 * Properties object in that order. Both scans use classpath*:, so a matching file from each jar or
 * directory is returned, not just the first. Any exception ends the remaining scan and is logged
 * as a warning, and the files loaded so far are still returned.
 */
package com.norlelix.i18nmanager.vaadin.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class TranslationsResourcesProvider {

    private static final Logger logger = LoggerFactory.getLogger(TranslationsResourcesProvider.class);

    private static final String TRANSLATION_FOLDER_PREFIX = "vaadin-i18n/";


    /**
     * The locale is inserted verbatim into the file name, so en_US matches only
     * messages_en_US.properties and never falls back to messages_en.properties. An empty list
     * means nothing matched or the first lookup failed.
     */
    public static List<Properties> findAllResources(ClassLoader classLoader, String locale) {
        List<Properties> allProperties = new ArrayList<>();

        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);

        try {
            // Scan for resources in the translation folder
            String locationPattern = "classpath*:" + TRANSLATION_FOLDER_PREFIX + "messages_" + locale + ".properties";
            Resource[] resources = resolver.getResources(locationPattern);

            for (Resource resource : resources) {
                if (resource.exists()) {
                    // Log the found resource for debugging
                    logger.info("Scanning: " + resource.getURL());

                    Properties prop = new Properties();

                    // Load the properties file
                    try (InputStream input = resource.getInputStream()) {
                        prop.load(input);
                        // A file is added only after it loads completely, so one that fails
                        // mid-read is left out but still stops the whole scan.
                        allProperties.add(prop);
                    }
                }
            }

            // Scan for resources in the classpath root
            String rootPattern = "classpath*:" + "messages_" + locale + ".properties";
            // These root-level files come after the folder files in the list, which matters to
            // callers that merge the list in order.
            Resource[] rootResources = resolver.getResources(rootPattern);

            for (Resource resource : rootResources) {
                if (resource.exists()) {
                    // Log the found resource for debugging
                    logger.info("Scanning: " + resource.getURL());

                    Properties prop = new Properties();

                    // Load the properties file
                    try (InputStream input = resource.getInputStream()) {
                        prop.load(input);
                        allProperties.add(prop);
                    }
                }
            }

        } catch (Exception e) {
            // Handle the exception for loading resource bundle
            logger.warn("Problem loading resource bundle: ", e);
        }
        return allProperties;
    }
}
