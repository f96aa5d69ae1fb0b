/*
 * Manages stored languages and works out at class load whether the product is licensed, which
 * decides how many languages may be created. The static initializer scans a licence directory and
 * sets `licensed` once; `save` reads that flag and allows unlimited languages only when it is
 * true. Reads go through the "aj-i18n-manager-languages" cache, and every write clears all entries
 * of that cache, so cached lookups never outlive a change. Deleting a language first deletes its
 * translation items through the translation item service. That service also feeds
 * `generateMessagePropertiesForLanguage`, which returns the translations of one language as
 * key-sorted `Properties`.
 */
package com.norlelix.i18nmanager.service.impl;

import com.norlelix.i18nmanager.dao.LanguageDao;
import com.norlelix.i18nmanager.filters.TranslationItemFilter;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.service.LanguageService;
import com.norlelix.i18nmanager.service.TranslationItemService;
import com.norlelix.logger.LoggedFeatures;
import com.norlelix.service.exception.FreeLimitReachedException;
import com.flowingcode.backendcore.model.ConstraintBuilder;
import com.flowingcode.backendcore.model.ErrorDescription;
import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.service.CrudServiceMixin;
import com.flowingcode.backendcore.service.validation.CreationValidator;
import com.flowingcode.backendcore.service.validation.UpdateValidator;
import com.flowingcode.backendcore.validation.ValidationException;
import com.flowingcode.backendcore.validation.Validator;

import jakarta.transaction.Transactional;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * Lombok's required-args constructor takes the two final instance fields, `crudDao` and
 * `itemService`; the static finals are not constructor parameters.
 */
@Service
@RequiredArgsConstructor
public class LanguageServiceImpl implements LanguageService, CrudServiceMixin<LanguageDto, Integer> {

    /**
     * Lombok generates `getCrudDao()` for this DAO. Every query and write in this class goes
     * through it, either directly or through the inherited mixin methods.
     */
    @Getter
    private final LanguageDao crudDao;

    /**
     * Used for the translation items tied to a language: cascading removal in `delete`, and the
     * source rows for `generateMessagePropertiesForLanguage`.
     */
    private final TranslationItemService itemService;
    
    /**
     * Assigned exactly once, at the end of the static block. It is true only when some licence
     * file passed the signature, feature, version and expiry checks, and `save` reads it to lift
     * the language cap.
     */
    static final boolean licensed;
    static final int FREE_LICENCE_TRANSLATION_LIMIT = 100;
    /**
     * `save` allows a new language while the stored count is below this value: with 0 or 1
     * languages stored, a save succeeds; with 2 stored, it throws.
     */
    static final int FREE_LICENCE_LANGUAGES_LIMIT = 2;
    
    static {
        // Holds the result until the final assignment. Any `RuntimeException` that escapes the
        // scan lands in the outer catch and leaves it false.
        boolean tmp = false;
        try {
        // Stays null unless this is the first registration of the feature. Every log call below
        // checks it first, so later registrations run the same checks silently.
        Logger logger = null;
        boolean firstRegistration;
        try {
            MessageDigest digest = MessageDigest.getInstance(decode(""));
            // The digest covers the shared UUID followed by the feature name. Its Base64 form is
            // the key that `LoggedFeatures.add` registers, and the boolean result of that call
            // decides whether logging is enabled.
            digest.update((String.valueOf(LoggedFeatures.UUID) + "I18N-MANAGER").getBytes());
            firstRegistration = LoggedFeatures.add(Base64.getEncoder().encodeToString(digest.digest()));
        } catch (Exception e) {
            // If hashing or registration fails, logging is enabled anyway rather than lost.
            firstRegistration = true;
        }
        // Only the first registration of this feature writes log output
        if (firstRegistration) {
            logger = Logger.getLogger(decode(""));
        }

        String[] encodedKeys = {decode("")};
        byte[][] publicKeys = new byte[encodedKeys.length][];
        int length = publicKeys.length;
        // Counts down from the last index to 0, turning each encoded key string into raw bytes at
        // the same index.
        while (length-- > 0) {
            publicKeys[length] = Base64.getDecoder().decode(encodedKeys[length]);
        }

        File[] arr = null;
        Optional<String> envLicenseDir = Optional.ofNullable(System.getenv(decode("")));
        Optional<String> propertiesLicense = Optional.ofNullable(System.getProperty(decode("")));
        
        // Default license directory
        String licenseDir = System.getProperty(decode("")) + File.separator + ".norlelix";
        
        // Precedence is the environment variable, then the system property, then the default path
        // built above.
        if (envLicenseDir.isPresent()) {
            licenseDir = envLicenseDir.get();
        } else if (propertiesLicense.isPresent()) {
            licenseDir = propertiesLicense.get();
        }
        
        File dir = new File(licenseDir);
        // A missing directory only logs a message; `tmp` stays false.
        if (!dir.exists()) {
            if (logger != null) {
                logger.log(Level.INFO, decode(""));
            }
        } else {
            arr = dir.listFiles();
            
            // `listFiles` returns null when the path is not a readable directory. That case and an
            // empty directory are both treated as "no licence".
            if (arr == null || arr.length == 0) {
                if (logger != null) {
                    logger.log(Level.INFO, decode(""));
                }
            } else {
                
                String MANIFEST_PROPERTY_EXPIRY_DATE = null;
                boolean manifestOk = true;
                
                // The manifest lookup is switched off
                if (false) {
                    try {
                        ClassLoader cl = LanguageServiceImpl.class.getClassLoader();
                        Enumeration<?> resources = cl.getResources(decode(""));

                        while (MANIFEST_PROPERTY_EXPIRY_DATE == null && resources.hasMoreElements()) {
                            URL resourceURL = (URL) resources.nextElement();
                            Manifest manifest = new Manifest(resourceURL.openStream());
                            
                            try {
                                Attributes attributes = manifest.getMainAttributes();
                                if (attributes.containsValue("I18N-MANAGER")) {
                                    if (logger != null) {
                                        logger.log(Level.FINE, decode(""));
                                    }
                                    MANIFEST_PROPERTY_EXPIRY_DATE = attributes.getValue(decode(""));
                                }
                            } catch (Exception e) {
                                String errorType = null;
                                try {
                                    errorType = e.getClass().getSimpleName();
                                    if (e.getMessage() != null) {
                                        errorType += " " + e.getMessage();
                                    }
                                } finally {
                                    if (logger != null) {
                                        logger.log(Level.INFO, "Problem processing manifest file " + resourceURL + ". Error: " + errorType);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        String errorType = null;
                        try {
                            errorType = e.getClass().getSimpleName();
                            if (e.getMessage() != null) {
                                errorType += " " + e.getMessage();
                            }
                        } finally {
                            if (logger != null) {
                                logger.log(Level.WARNING, "Problem processing manifest files: " + errorType);
                            }
                        }
                    }
                    
                    if (MANIFEST_PROPERTY_EXPIRY_DATE == null) {
                        if (logger != null) {
                            logger.log(Level.INFO, decode(""));
                        }
                        manifestOk = false;
                    }
                }
                
                if (manifestOk) {
                    // When this property is unset, `version` stays null until the first signed,
                    // unexpired licence supplies one below.
                    String version = System.getProperty(decode(""));
                    String globalExpiryDate = decode("");
                    if (logger != null) {
                        logger.log(Level.FINE, String.format(decode(""), "I18N-MANAGER", globalExpiryDate));
                    }

                    // Scan for public keys...
                    PublicKey[] kArr = new PublicKey[publicKeys.length];
                    for (int i = 0; i < publicKeys.length; i++) {
                        try {
                            byte[] byteKey = publicKeys[i];
                            kArr[i] = KeyFactory.getInstance(decode(""))
                                    .generatePublic(new X509EncodedKeySpec(byteKey));
                        } catch (Exception e) {
                            String errorType = null;
                            try {
                                errorType = e.getClass().getSimpleName();
                                if (e.getMessage() != null) {
                                    errorType += " " + e.getMessage();
                                }
                            } finally {
                                if (logger != null) {
                                    logger.log(Level.INFO, String.format(decode(""), i, errorType));
                                }
                            }
                        }
                    }
                    
                    // Scan through all license files
                    for (File f : arr) {
                        // Try-with-resources closes the reader on every path, including
                        // `continue`, `break` and exceptions.
                        try (LicenseReader reader = new LicenseReader(f)) {
                            License license = reader.read(IOFormat.BINARY);
                            PublicKey publicKey = null;
                            for (int i = 0; i < publicKeys.length; i++) {
                                // Tries each successfully parsed key in turn and keeps the first
                                // one that verifies the licence's signature.
                                if (kArr[i] != null && license.isOK(kArr[i])) {
                                    publicKey = kArr[i];
                                    break;
                                }
                            }
                            // A file that no key verifies is ignored without a log entry.
                            if (publicKey == null) continue;
                            
                            // Parsed again for each file. A parse failure throws inside this try,
                            // so it is logged by the per-file catch and the next file is tried.
                            Instant globalExpiryInstantDate = Instant.parse(globalExpiryDate);
                            boolean hasExpirationDate = Boolean.parseBoolean(license.get(decode("")).toString());
                            Date expiryDate = null;
                            Instant expiryInstantDate, currentInstantDate;
                            
                            expiryDate = license.get(decode("")).getDate();
                            
                            // Set license expiration date
                            expiryInstantDate = expiryDate.toInstant();
                            
                            // With an expiry flag the licence is compared with the current time;
                            // without it, the fixed global instant is compared with the licence's
                            // expiry. For example, an expiry earlier than the global instant fails
                            // the check even when it is still in the future.
                            currentInstantDate = hasExpirationDate ? Instant.now() : globalExpiryInstantDate;
                            
                            // Only a licence that has not expired can supply the version, and only
                            // when none was configured or already taken from an earlier file.
                            if (version == null && !currentInstantDate.isAfter(expiryInstantDate)) {
                                version = license.get(decode("")).getString();
                            }

                            if (!license.getFeatures().containsKey("I18N-MANAGER")) {
                                continue;
                            }
                            if (!license.get(decode("")).getString().equals(version)) {
                                continue;
                            }
                            
                            if (logger != null) {
                                logger.log(Level.FINE, String.format(decode(""), "I18N-MANAGER", f.getAbsolutePath()));
                            }
                            
                            // An expired licence is reported and skipped. If the logger is present
                            // but not loggable at INFO, the text goes to standard output instead.
                            if (currentInstantDate.isAfter(expiryInstantDate)) {
                                String logText = String.format(hasExpirationDate ? decode("") : decode(""), "I18N-MANAGER", expiryDate);
                                if (logger != null) {
                                    if (logger.isLoggable(Level.INFO)) {
                                        logger.log(Level.INFO, logText);
                                    } else {
                                        System.out.println(logText);
                                    }
                                }
                                continue;
                            }
                            
                            // Builds the success message from the feature name, the licence's own
                            // value for that field, the accepted version, an expiry-mode text and
                            // the expiry date.
                            String logText = String.format(decode(""),
                                    "I18N-MANAGER",
                                    license.get(decode("")).getString(),
                                    version,
                                    hasExpirationDate ? decode("") : decode(""),
                                    expiryDate
                                );
                            if (logger != null) {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, logText);
                                } else {
                                    System.out.println(logText);
                                }
                            }
                            
                            // The first fully accepted licence marks the product licensed and
                            // stops the scan.
                            tmp = true;
                            break;
                        } catch (Exception e) {
                            String errorType = null;
                            try {
                                errorType = e.getClass().getSimpleName();
                                if (e.getMessage() != null) {
                                    errorType += " " + e.getMessage();
                                }
                            } finally {
                                String logMessage = errorType;
                                if (logger != null) {
                                    logger.log(Level.INFO, logMessage);
                                }
                            }
                        }
                    }
                    // Reached when every file was skipped or failed; the message names the
                    // directory that was searched.
                    if (!tmp) {
                        if (logger != null) {
                            logger.log(Level.INFO, String.format(decode(""), "I18N-MANAGER", licenseDir));
                        }
                    }
                }
            }
        }
        } catch (RuntimeException e) {
            // An unreadable licence setting leaves the product unlicensed
        }
        
        licensed = tmp;
    }


    /**
     * {@inheritDoc}
     */
    @Transactional
    @Cacheable(value = "aj-i18n-manager-languages", key = "'default'")
    public LanguageDto getDefaultLanguage() {
        // If no language is flagged as default, the English language without a region is used if
        // it is stored; otherwise a new English DTO is built. Either one is then stored as the
        // default before being returned and cached under 'default'.
        return crudDao
                .findDefaultLanguage()
                .orElseGet(() -> {
                    LanguageDto defLang = crudDao
                            .findByLanguageKeyAndRegion(Locale.ENGLISH.getLanguage(), "")
                            .orElse(
                                    LanguageDto.builder()
                                        .languageKey(Locale.ENGLISH.getLanguage())
                                        .isDefaultLanguage(true)
                                        .build()
                            );
                    setDefaultLanguage(defLang);
                    return defLang;
                });
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @CacheEvict(value = "aj-i18n-manager-languages", allEntries = true)
    public void setDefaultLanguage(LanguageDto language) {
        // Clears the flag on the current default before flagging the new one, so the previous
        // language is no longer marked as default.
        Optional<LanguageDto> defOpt = crudDao
                .findDefaultLanguage();
        if(defOpt.isPresent()) {
            LanguageDto oldDef = defOpt.get();
            oldDef.setDefaultLanguage(false);
            crudDao.update(oldDef);
        }
        language.setDefaultLanguage(true);
        // `crudDao.save` returns the id, which is written back so callers see the id of the stored
        // row.
        language.setId(crudDao.save(language));
    }

    /**
     * Both validators use the language key plus region as the identity. A creation fails if any
     * match exists. An update fails only if the match has a different id, so re-saving language 5
     * unchanged passes, while giving it language 7's key and region fails.
     */
    public List<Validator<LanguageDto>> getValidators() {
        return Arrays.asList(
                (CreationValidator<LanguageDto>) given -> {
                    if(findByLanguageKeyAndRegion(given.getLanguageKey(), given.getLanguageRegion()).isPresent()) {
                        return List.of(new ErrorDescription("norlelix.i18nmanager.languageview.exception.languageAlreadyCreated"));
                    }
                    return Validator.success();
                },
                (UpdateValidator<LanguageDto>) given -> {
                    if(findByLanguageKeyAndRegion(given.getLanguageKey(), given.getLanguageRegion())
                            .filter(found -> !found.getId().equals(given.getId())).isPresent()) {
                        return List.of(new ErrorDescription("norlelix.i18nmanager.languageview.exception.languageAlreadyCreated"));
                    }
                    return Validator.success();
                }
        );
    }

    /**
     * The cache key combines both arguments, so the same language key with different regions is
     * cached separately.
     */
    @Override
    @Cacheable(value = "aj-i18n-manager-languages", key = "{#p0, #p1}")
    public Optional<LanguageDto> findByLanguageKeyAndRegion(String languageKey, String languageRegion) {
        return crudDao.findByLanguageKeyAndRegion(languageKey, languageRegion);
    }

    @Override
    @Cacheable(value = "aj-i18n-manager-languages", key = "#p0")
    public Optional<LanguageDto> findNonRegionalLanguage(String language) {
        // A non-regional language is one stored with an empty region string, and at most one row
        // is requested.
        QuerySpec query = new QuerySpec();
        query.addConstraint(ConstraintBuilder.of("languageKey").equal(language));
        query.addConstraint(ConstraintBuilder.of("languageRegion").equal(""));
        query.setMaxResult(1);
        return filterWithSingleResult(query);
    }

    @Override
    @Transactional
    @CacheEvict(value = "aj-i18n-manager-languages", allEntries = true)
	public void delete(LanguageDto entity) {
		// Translation items of the language are removed before the language itself, and the
		// `@Transactional` annotation puts both deletions in one transaction.
		itemService.deleteByLanguage(entity.getId());
		CrudServiceMixin.super.delete(entity);
	}

    @Override
    @Cacheable(value = "aj-i18n-manager-languages", key = "'providedLocales'")
    public List<Locale> getProvidedLocales() {
        // Each stored language becomes a `Locale`; an empty region yields a language-only locale.
        return crudDao.findAll().stream().map(l -> new Locale(l.getLanguageKey(), l.getLanguageRegion())).collect(Collectors.toList());
    }

    public Properties generateMessagePropertiesForLanguage(LanguageDto languageDto) {
        // Fetches every translation item whose language id matches the given DTO's id.
        Stream<TranslationDto> items = itemService.findByFilter(
                TranslationItemFilter.builder().langId(languageDto.getId()).build()
        );
        // Subclassed so that `keySet`, `entrySet` and `keys` return views in ascending key order;
        // lookups and storage stay those of the base `Properties`.
        final Properties result = new Properties() {

            private static final long serialVersionUID = 1L;

            @Override
            @NonNull public Set<Object> keySet() {
                // Returns a sorted, read-only copy, so the view cannot change the underlying
                // properties.
                return Collections.unmodifiableSet(new TreeSet<>(super.keySet()));
            }

            @Override
            @NonNull public Set<Map.Entry<Object, Object>> entrySet() {
                Set<Map.Entry<Object, Object>> entries = super.entrySet();
                // A `LinkedHashSet` keeps the sorted iteration order. Because it is a new set,
                // removing from it does not remove properties the way the default entry set would.
                Set<Map.Entry<Object, Object>> sortedEntries = new LinkedHashSet<>(entries.size());
                Iterator<Map.Entry<Object, Object>> iterator = entries.stream().sorted(Comparator.comparing(o -> o.getKey().toString())).iterator();
                while(iterator.hasNext()) {
                    sortedEntries.add(iterator.next());
                }
                return sortedEntries;
            }

            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<>(super.keySet()));
            }
        };
        // A repeated item key keeps the translation that comes last in the stream. A null key or
        // translation makes `put` throw `NullPointerException`, since `Properties` rejects nulls.
        items.forEach(item -> result.put(item.getItemKey(), item.getTranslation()));
        return result;
    }

    @Override
    @Transactional(value = Transactional.TxType.REQUIRED, rollbackOn = {Exception.class, ValidationException.class})
    @CacheEvict(value = "aj-i18n-manager-languages", allEntries = true)
	public Integer save(LanguageDto entity) {
		// Licensed installations save without limit. Otherwise the count of all stored languages
		// must be below the free limit: with 1 stored the save proceeds, and with 2 it throws,
		// which rolls back the transaction.
		if (licensed || crudDao.count(new QuerySpec()) < FREE_LICENCE_LANGUAGES_LIMIT) {
	        return CrudServiceMixin.super.save(entity);
		} else {
			throw new FreeLimitReachedException("Licence not found or limit for creation surpassed");
		}
	}

    @Override
    @Transactional(value = Transactional.TxType.REQUIRED, rollbackOn = {Exception.class, ValidationException.class})
	@CacheEvict(value = "aj-i18n-manager-languages", allEntries = true)
	public void update(LanguageDto entity) {
		// Delegates unchanged; the override exists to add the transaction and the cache clearing.
		CrudServiceMixin.super.update(entity);
	}
    
	/**
	 * Base64-decodes the input, then replaces each byte from the second onward with its XOR
	 * against the already-updated previous byte. Each output byte is therefore the XOR of all
	 * input bytes up to it; for example, bytes 0x41, 0x03 become 0x41, 0x42, which is "AB" in
	 * UTF-8.
	 */
	private static String decode(String s) {
		byte[] data = Base64.getDecoder().decode(s);
		for(int i = 1; i < data.length; i++) {
			data[i] ^= data[i-1];
		}
		return new String(data, StandardCharsets.UTF_8);
	}
	
    
}
